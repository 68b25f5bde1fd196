/*
 * Lays out one square tile for each entry in the main state's items inside a lazy list, and
 * highlights the tile whose position equals currentIndex. The class is itself a function from
 * LazyListScope to Unit, so an instance can be passed where a lazy list expects its content block.
 * Calling invoke registers the tiles, and tapping a tile hands that tile's index to
 * onChannelClicked. The items and the selected index are fixed when the object is built, so
 * showing a new selection needs a new instance.
 */
package com.yourcompany.beautyservice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Usable directly as the content lambda of a lazy list.
 */
class ChannelRowContent(
    private val listState: PhoneMainViewModel.MainState,
    private val currentIndex: Int,
    private val onChannelClicked: (Int) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(receiver: LazyListScope) {
        // The count comes from items.size, so an empty list adds no tiles, and each tile looks up
        // its own entry by index.
        receiver.items(
            count = listState.items.size,
            itemContent = { index ->
                val item = listState.items[index]
                val isSelected = index == currentIndex

                val itemShape = RoundedCornerShape(12.dp)

                Column(
                    Modifier
                        .size(72.dp)
                        .clip(itemShape)
                        .background(if (isSelected) MaterialTheme.colors.primary else Color.Transparent)
                        .border(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) MaterialTheme.colors.primary else Color.Transparent,
                            shape = itemShape
                        )
                        .clickable { onChannelClicked(index) }
                        .padding(6.dp)
                    ,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon fills the 60dp inner area (72dp minus 6dp padding on each side), is
                    // cropped to a square with 8dp corners, and is given no content description.
                    AsyncImage(
                        modifier = Modifier
                            .fillMaxSize()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp)),
                        model = item.icon,
                        contentDescription = null,
                        contentScale = ContentScale.Crop
                    )
                }
            }
        )
    }
}

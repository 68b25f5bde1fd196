/*
 * Emits one clickable tile per channel into a lazy list. The tile whose position matches
 * currentIndex is styled as selected. Tapping any tile navigates to that channel's player route.
 * The caller supplies the list state, the selected index and the navigation controller, and invoke
 * must be run against a LazyListScope.
 */
package com.yourcompany.beautyservice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import coil.compose.AsyncImage

class RadioChannelsContent(
    private val listState: PhoneMainViewModel.MainState,
    private val currentIndex: Int,
    private val navController: NavController
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.items(listState.items.size) { index ->
            val ch = listState.items[index]
            // Only the tile whose position equals currentIndex is highlighted, so an index outside
            // the list highlights none.
            val isSelected = (index == currentIndex)

            val backgroundColor = if (isSelected) {
                MaterialTheme.colors.primary
            } else {
                Color.Transparent
            }
            // Unselected tiles still get a 1.dp border, but its color is transparent, so it does
            // not show.
            val borderWidth = if (isSelected) 2.dp else 1.dp
            val borderColor = if (isSelected) {
                MaterialTheme.colors.primary
            } else {
                Color.Transparent
            }

            val shape = RoundedCornerShape(12.dp)

            // Clipping comes before background and border, so the fill follows the rounded shape.
            // Padding comes after clickable, so it stays inside the tap area and the border.
            Column(
                modifier = Modifier
                    .size(72.dp)
                    .clip(shape)
                    .background(backgroundColor)
                    .border(borderWidth, borderColor, shape)
                    .clickable {
                        // The route carries the list position rather than a channel id. For
                        // example, the third tile opens destination.radio.player/2.
                        navController.navigate("destination.radio.player/$index")
                    }
                    .padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon fills the 72.dp tile less 6.dp of padding on each side, a 60.dp square,
                // and is cropped to fit.
                AsyncImage(
                    model = ch.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

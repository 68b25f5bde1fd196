package com.yourcompany.beautyservice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.dorsaren.core.models.Channel

@Composable
fun HomeScreen(
    onChannelsClick: () -> Unit,
    onRadioClick: () -> Unit
) {
    // The black background is applied before the safeDrawing padding, so it extends under the
    // system bars and cutouts while the icon and buttons stay inside the safe area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // App Icon
        AsyncImage(
            model = R.mipmap.ic_launcher,
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        
        Spacer(modifier = Modifier.height(32.dp))
        
        // Two buttons side by side
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onChannelsClick
            ) {
                Text("Channels")
            }
            
            // The gray background sets Radio apart from the default-coloured Channels button.
            Button(
                onClick = onRadioClick,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = androidx.compose.ui.graphics.Color.Gray
                )
            ) {
                Text("Radio")
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun RadioScreen(
    state: PhoneMainViewModel.MainState,
    navController: NavHostController
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Branch order matters here too: loading hides any error or items, and an error hides
        // items.
        if (state.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color.White
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Loading radio...",
                color = Color.White,
                fontSize = 18.sp
            )
        } else if (state.errorMessage != null) {
            Text(
                text = "Error",
                color = Color.Red,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = state.errorMessage,
                color = Color.White,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        } else if (state.items.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalArrangement = Arrangement.Top,
                maxItemsInEachRow = Int.MAX_VALUE
            ) {
                state.items.forEachIndexed { index, item ->
                    val interactionSource = remember { MutableInteractionSource() }
                    // Each card collects its own pressed state, so only the card being pressed
                    // shrinks.
                    val isPressed by interactionSource.collectIsPressedAsState()

                    // The card shrinks to 96% while pressed and springs back on release.
                    val scale by animateFloatAsState(
                        targetValue = if (isPressed) 0.96f else 1f,
                        label = "scaleAnimation"
                    )

                    // fillMaxWidth gives each radio card a full row of the FlowRow.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            }
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.DarkGray)
                            .border(2.dp, Color.Gray, RoundedCornerShape(16.dp))
                            .combinedClickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { navController.navigate("destination.radio.player/$index") }
                            )
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Channel logo
                        AsyncImage(
                            model = item.icon,
                            contentDescription = null,
                            modifier = Modifier
                                .size(60.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.Black),
                            contentScale = ContentScale.Crop
                        )

                        // Padding on an empty Spacer gives 16 dp per side, a 32 dp gap in total.
                        Spacer(Modifier.padding(horizontal = 16.dp))

                        // Channel title
                        Text(
                            text = item.title,
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .weight(1f)
                                .align(Alignment.CenterVertically)
                        )

                        // Play button
                        Button(onClick = { navController.navigate("destination.radio.player/$index") }) {
                            Text("Play")
                        }
                    }
                }
            }
        } else {
            // Shown only when loading has finished with no error and an empty list.
            Text(
                text = "No radio available",
                color = Color.White,
                fontSize = 18.sp
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun MainScreen(
    modifier: Modifier,
    state: PhoneMainViewModel.MainState,
    navController: NavHostController,
    targetUrl: String?,
    viewModel: PhoneMainViewModel
) {
    val configuration = LocalConfiguration.current

    // Calculate screen width in dp to determine layout
    val screenWidthDp = configuration.screenWidthDp
    // Widths above 840 dp count as tablet, so 840 itself is still phone. Reading
    // LocalConfiguration here re-evaluates this on rotation or resize.
    val isTablet = screenWidthDp > 840

    val buttonWidth = if (isTablet) {
        154.dp
    } else {
        90.dp
    }
    // A 24 sp title on tablet and 18 sp on phone. Only the channel cards use this; the radio cards
    // keep a fixed 18 sp.
    val titleFontSize=if(isTablet)24.sp else 18.sp


    if(state.items.size > 0) {
        // Keyed on Unit, so this runs once per entry into composition and ignores later changes to
        // targetUrl. It is only composed once items exist, so the deep-link jump waits for the
        // channel list to load.
        LaunchedEffect(Unit) {
            if(targetUrl!=null) {
                // Only the first hls entry of each channel is compared, and the first matching
                // channel wins. A URL that appears only as a later entry never matches.
                val channel= state.items.find { it.hls[0] == targetUrl.toString() }
                if(channel!=null) {
                    val channelIndex = state.items.indexOf(channel)
                    // The route carries a position in state.items, not an id, so the video
                    // destination must resolve it against the same list in the same order.
                    navController.navigate("destination.video/$channelIndex")
                }
            }
        }
    }
       // The background is drawn before the insets padding, so the black fills behind the system
       // bars while the content stays clear of them.
       Column(
           modifier = modifier
               .background(Color.Black)
               .fillMaxSize()
               .windowInsetsPadding(WindowInsets.safeDrawing)
               .verticalScroll(rememberScrollState()),
           verticalArrangement = Arrangement.Center,
           horizontalAlignment = Alignment.CenterHorizontally
       ) {
           // Branch order matters: loading wins over error, and error wins over items. Any items
           // already held stay hidden while a reload or an error is showing.
           if (state.isLoading) {
               CircularProgressIndicator(
                   modifier = Modifier.size(48.dp),
                   color = Color.White
               )
               Spacer(Modifier.height(16.dp))
               Text(
                   text = "Loading channels...",
                   color = Color.White,
                   fontSize = 18.sp
               )
               // The domain switch notice only appears while loading and disappears once loading
               // ends.
               if(state.domainSwitchInfo != null) {
                   Spacer(Modifier.height(8.dp))
                   Text(
                       text = state.domainSwitchInfo,
                       color = Color.Yellow,
                       fontSize = 14.sp,
                       textAlign = TextAlign.Center
                   )
               }
           } else if (state.errorMessage != null) {
               Text(
                   text = "Error",
                   color = Color.Red,
                   fontSize = 24.sp,
                   fontWeight = FontWeight.Bold
               )
               Spacer(Modifier.height(8.dp))
               Text(
                   text = state.errorMessage,
                   color = Color.White,
                   fontSize = 16.sp,
                   textAlign = TextAlign.Center,
                   modifier=Modifier.padding(horizontal = 32.dp)
               )
               Spacer(Modifier.height(16.dp))
               Row(
                   horizontalArrangement = Arrangement.spacedBy(16.dp),
                   verticalAlignment = Alignment.Top
               ) {
                   // Retry and Send Logs are only reachable from the error state.
                   Button(
                       onClick = {
                           android.util.Log.d("MainScreen", "Retry button clicked")
                           viewModel.retryApiCall()
                       }
                   ) {
                       Text("Retry")
                   }
                   
                   Button(
                       onClick = { 
                           android.util.Log.d("MainScreen", "Send Logs button clicked")
                           viewModel.sendDebugLogs()
                       },
                       colors = ButtonDefaults.buttonColors(
                           backgroundColor = androidx.compose.ui.graphics.Color.Gray
                       )
                   ) {
                       Text("Send Logs")
                   }
               }
           } else if (state.items.isNotEmpty()) {

               FlowRow(
                   modifier = Modifier.fillMaxWidth(),
                   horizontalArrangement = Arrangement.SpaceEvenly,
                   verticalArrangement = Arrangement.Top,
                   maxItemsInEachRow = Int.MAX_VALUE,
               ) {
                       // remember inside the loop is tied to the item's position. If the list is
                       // reordered, each interaction source follows the slot, not the channel.
                       state.items.forEachIndexed { index,item ->
                           val interactionSource = remember { MutableInteractionSource() }
                           val isPressed by interactionSource.collectIsPressedAsState()

                           // Pressing shrinks the card to 96% of its size. Because the scale is
                           // applied in graphicsLayer, layout is unaffected and neighbouring cards
                           // do not shift.
                           val scale by animateFloatAsState(
                               targetValue = if (isPressed) 0.96f else 1f, // Button becomes smaller when pressed
                               label = "scaleAnimation"
                           )
                           // fillMaxWidth makes every card take a full row of the FlowRow, so
                           // cards stack one per row whatever maxItemsInEachRow allows.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth()
                                   .padding(8.dp)
                                   .graphicsLayer {
                                       scaleX = scale
                                       scaleY = scale
                                   }
                                   .clip(RoundedCornerShape(16.dp))
                                   .background(Color.DarkGray)
                                   .border(2.dp, Color.Gray, RoundedCornerShape(16.dp))
                                   .combinedClickable(
                                       interactionSource = interactionSource,
                                       indication = null,
                                       onClick = {
                                                   navController.navigate("destination.video/$index")
                                         }
                                   )
                                   .padding(16.dp),
                               horizontalArrangement = Arrangement.Start,
                               verticalAlignment = Alignment.CenterVertically
                           ) {
                               // Channel logo
                               AsyncImage(
                                   model = item.icon,
                                   contentDescription = null,
                                   modifier = Modifier
                                       .size(60.dp)
                                       .clip(RoundedCornerShape(8.dp))
                                       .background(Color.Black),
                                   contentScale = ContentScale.Crop
                               )

                               // Padding on an empty Spacer adds 16 dp on each side, giving a 32
                               // dp gap between logo and title.
                               Spacer(Modifier.padding(horizontal = 16.dp))

                               // Channel title
                               Text(
                                   text = item.title,
                                   color = Color.White,
                                   fontSize = titleFontSize,
                                   fontWeight = FontWeight.Bold,
                                  modifier=Modifier.weight(1f).align(Alignment.CenterVertically)
                               )

                               // Play button
                               Button(onClick = {
                                   navController.navigate("destination.video/$index")
                               }) {
                                   Text("Play")
                               }
                           }
                       }


               }
           } else {
               // Shown only when loading has finished with no error and an empty list.
               Text(
                   text = "No channels available",
                   color = Color.White,
                   fontSize = 18.sp
               )
           }
       }
}

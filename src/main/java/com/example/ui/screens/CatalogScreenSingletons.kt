/*
 * Holds the catalog screen's fixed pieces of Compose UI as top-level lambda values: loading and
 * empty-result rows, skeleton placeholders, a bottom spacer, a page label, a teaser badge and the
 * hero banner. None of these lambdas capture any outside state, and each is created once when the
 * file is loaded, so every caller that passes one as a content slot gets the same instance. The
 * receiver type of each value sets where it can be used: LazyItemScope values go into lazy list
 * items, RowScope into Row-scoped slots, and ColumnScope into Column-scoped slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.NeonPink

/**
 * A single lazy-list item that shows SearchLoadingSection with a fixed Persian message, used while
 * results are being fetched.
 */
internal val catalogLoadingItem: @Composable LazyItemScope.() -> Unit = {
        SearchLoadingSection("در حال جستجو و دریافت اطلاعات...")
    }

/**
 * Renders the same content as emptyCategoryItem and emptyFeedItem, but each is a separate value,
 * so changing one leaves the others as they are.
 */
internal val emptySearchItem: @Composable LazyItemScope.() -> Unit = {
        EmptySearchResultsSection()
    }

internal val emptyCategoryItem: @Composable LazyItemScope.() -> Unit = {
        EmptySearchResultsSection()
    }

internal val emptyFeedItem: @Composable LazyItemScope.() -> Unit = {
        EmptySearchResultsSection()
    }

/**
 * Adds 80 dp of empty, scrollable space after the final list item, so the last real item can
 * scroll that far above the list's bottom edge.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(80.dp)
        )
    }

/**
 * Takes a RowScope receiver so it can be passed straight into a Row-scoped content slot. Its color
 * is read from LocalContentColor, so the label uses whatever content color the enclosing container
 * provides.
 */
internal val goToPageLabel: @Composable RowScope.() -> Unit = { 
        Text("برو به صفحه", color = LocalContentColor.current, fontWeight = FontWeight.Bold)
    }

/**
 * The Int parameter matches the itemContent shape of an indexed items call and is ignored, so
 * every index draws an identical placeholder card. How many cards appear is set by the caller's
 * item count.
 */
internal val exclusiveSkeletonItem: @Composable LazyItemScope.(Int) -> Unit = { _: Int ->
        ExclusiveSkeletonCard()
    }

/**
 * Same indexed shape as exclusiveSkeletonItem, drawing a ComingSoonSkeletonCard for each index.
 */
internal val comingSoonSkeletonItem: @Composable LazyItemScope.(Int) -> Unit = { _: Int ->
        ComingSoonSkeletonCard()
    }

// Small "teaser" badge with a play icon
internal val teaserBadge: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(
                    horizontal = 4.dp,
                    vertical = 2.dp
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // This icon is decorative and has a null contentDescription, because the text
                // beside it carries the badge's meaning.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(
                        size = 10.dp
                    ),
                    tint = Color.White
                )
                // Uses 8.5 sp so the label fits inside the small badge next to a 10 dp icon.
                Text("تیزر", color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
            }
        }

/**
 * Same indexed shape as the other skeleton items, drawing a BroadcastSkeletonCard for each index.
 */
internal val broadcastSkeletonItem: @Composable LazyItemScope.(Int) -> Unit = { _: Int ->
        BroadcastSkeletonCard()
    }

// Hero banner card content: image, dark gradient, caption and a centered play button
internal val heroBannerContent: @Composable ColumnScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // ContentScale.Crop scales the image until it fills the whole box and trims whatever
            // overflows, so no empty bands are left around it.
            Image(
                painter = painterResource(
                    id = R.drawable.img_hero_banner
                ),
                contentDescription = "Hero Banner",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Box children are drawn in order, so this overlay sits above the image. It fades from
            // transparent at the top to 90% black at the bottom, which darkens the area where the
            // white caption sits.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.9f)
                        )
                    )
                )
            )
            // Placed at the bottom-start of the box with 16 dp of inset, over the darkest part of
            // the gradient.
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(all = 16.dp)
            ) {
                // Modifier order matters here: background and border come before padding, so they
                // cover the padded area. The 6 dp by 2 dp padding then insets the icon and text
                // inside the pill.
                Row(
                    modifier = Modifier.background(
                        color = NeonPink.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(4.dp)
                    ).border(
                        width = 0.5.dp,
                        color = NeonPink,
                        shape = RoundedCornerShape(4.dp)
                    ).padding(
                        horizontal = 6.dp,
                        vertical = 2.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tinted NeonPink to match the chip's border and text, which both use the same
                    // color.
                    Icon(
                        imageVector = Icons.Filled.Tv,
                        contentDescription = "Tv",
                        modifier = Modifier.size(
                            size = 12.dp
                        ),
                        tint = NeonPink
                    )
                    Spacer(
                        modifier = Modifier.width(
                            width = 4.dp
                        )
                    )
                    Text(
                        text = "پیشنهاد ویژه امروز",
                        color = NeonPink,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Leaves a 4 dp gap between the chip and the title.
                Spacer(
                    modifier = Modifier.height(
                        height = 4.dp
                    )
                )
                Text("عشق زیر باران (K-Drama)", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(
                    modifier = Modifier.height(
                        height = 2.dp
                    )
                )
                // With maxLines set to 1 and Ellipsis overflow, a long subtitle is cut to a single
                // line that ends with an ellipsis.
                Text(
                    text = "با بازی خیره\u200cکننده سون یه جین و جونگ هه این - همین حالا آنلاین تماشا کنید",
                    color = Color.LightGray,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // This box is the last child, so the play button draws on top of the image, the
            // gradient and the caption. Its fill and border both use CircleShape, which gives a 54
            // dp disc with a 2 dp white ring.
            Box(
                modifier = Modifier.align(Alignment.Center).size(
                    size = 54.dp
                ).background(
                    color = NeonPink.copy(alpha = 0.8f),
                    shape = CircleShape
                ).border(
                    width = 2.dp,
                    color = Color.White,
                    shape = CircleShape
                )
            ) {
                // A 36 dp icon inside the 54 dp circle leaves (54 − 36) / 2 = 9 dp of space on
                // every side.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "Play",
                    modifier = Modifier.size(
                        size = 36.dp
                    ).align(Alignment.Center),
                    tint = Color.White
                )
            }
        }
    }

/*
 * Renders a ranked "top ten" section: a header, a large spotlight card for the first item, and a
 * horizontally scrolling row of poster cards for the items after it. Top10TodaySection caps the
 * incoming list at ten, splits off its first element for the spotlight and hands the rest to a
 * LazyRow, where each card's rank comes from its index. The spotlight is decorated by
 * TopRankRibbonBadge, which clips a red box to the custom ribbon outline, while the row cards use
 * a simpler rounded rank tag. Taps on either kind of card report the tapped item through
 * onItemClick, and nothing is kept between compositions.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily

/**
 * One shared red for the header accent bar, the spotlight ribbon and the row rank tags, so
 * changing it recolors all three together.
 */
private val NetflixRed = Color(0xFFE50914)

// Ribbon with a rounded top-left corner and a V-shaped notch cut into the bottom edge
private val CaretRibbonShape = object : Shape {
    // The outline is traced clockwise. Example for a 40 by 50 px box at density 1 (r = 14, notch =
    // 7): start at (0,14), curve through the corner control point to (14,0), run to (40,0) and
    // down to (40,50), go in to the notch tip at (20,43), out to (0,50), then close. Only the
    // top-left corner is rounded; the top-right corner stays square.
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val path = Path().apply {
            // Both sizes are converted from dp on every call, so the same stateless object gives a
            // correctly scaled outline at any density and can be shared by all badges.
            val r = with(density) { 14.dp.toPx() }
            val notch = with(density) { 7.dp.toPx() }

            moveTo(0f, r)
            quadraticBezierTo(0f, 0f, r, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width, size.height)
            lineTo(size.width / 2f, size.height - notch)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(path)
    }
}

@Composable
private fun TopRankRibbonBadge(
    rankText: String,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the red fill takes the ribbon outline. The bottom padding is
    // 10dp against 6dp at the top, which leaves room for the 7dp notch so the V does not cut into
    // the rank text.
    Box(
        modifier = modifier
            .clip(CaretRibbonShape)
            .background(NetflixRed)
            .padding(horizontal = 9.dp) // يمين ويسار
            .padding(
                top = 6.dp,
                bottom = 10.dp
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Line heights are set close to the font sizes so the two stacked labels sit tightly
            // inside the small ribbon.
            Text(
                text = "TOP",
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                fontFamily = googleSansFontFamily,
                letterSpacing = 0.8.sp,
                lineHeight = 10.sp
            )

            Text(
                text = rankText,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                fontFamily = googleSansFontFamily,
                lineHeight = 14.sp
            )
        }
    }
}

@Composable
fun Top10TodaySection(
    items: List<MediaItem>,
    onItemClick: (MediaItem) -> Unit,
    onSeeTrailer: (MediaItem) -> Unit = {},
    onMyListClick: (MediaItem) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // An empty list emits nothing at all, not even the header, so callers never show a titled but
    // empty section.
    if (items.isEmpty()) return

    // With fewer than ten items the layout shrinks to match. For example, four items give the
    // spotlight to item 0 and three row cards ranked 2 to 4.
    val topItems = items.take(10)

    // firstOrNull cannot return null here because the empty case has already returned, but the
    // null-safe let below still guards the spotlight.
    val top1 = topItems.firstOrNull()
    val rest = topItems.drop(1)

    // Spacing of 14dp separates the header, the spotlight and the row. The test tag lets UI tests
    // find the whole section.
    Column(
        modifier = modifier.fillMaxWidth().testTag("top_10_today_section"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // ================= Header =================
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A thin vertical red bar to the left of the title block, with its corners rounded by
            // the 2dp clip.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(NetflixRed)
            )

            Column(
                modifier = Modifier.padding(start = 10.dp)
            ) {
                Text(
                    text = "TOP 10 TODAY",
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = googleSansFontFamily,
                    letterSpacing = 0.8.sp
                )

                Text(
                    text = "Most watched by users today",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = googleSansFontFamily
                )
            }
        }

        // ================= #1 Spotlight =================
        top1?.let { item ->
            val backdrop = item.backdropUrl.ifBlank { item.posterUrl }

            // The card is inset by 16dp and only then clipped and bordered, so its rounded corners
            // line up with the header padding. The dark fill is what shows when no image is drawn.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(230.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF141724))
                    .border(
                        BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
                        RoundedCornerShape(14.dp)
                    )
                    .clickable { onItemClick(item) }
                    .testTag("top10_spotlight_card"),
                contentAlignment = Alignment.TopStart
            ) {
                // The image source is backdropUrl, falling back to posterUrl when that is blank.
                // When both are blank no image is requested and only the dark fill remains.
                if (backdrop.isNotBlank()) {
                    AsyncImage(
                        model = backdrop,
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // Children of this Box are drawn in order, so each later layer covers the earlier
                // ones: image, then this vertical scrim, then the side scrim, then the badge and
                // text. endY is in pixels, not dp, so how far the gradient gets depends on
                // density. At density 3 the 230dp card is 690 px tall, so the bottom stops partway
                // between the second and third colors.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.35f),
                                    Color(0xFF0F111A).copy(alpha = 0.75f),
                                    darkBg.copy(alpha = 0.96f)
                                ),
                                startY = 0f,
                                endY = 800f
                            )
                        )
                )

                // With no start or end given, the horizontal scrim spans the full width. It
                // darkens the left side, where the text sits, and fades to transparent on the
                // right.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.85f),
                                    Color.Black.copy(alpha = 0.40f),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // The rank is fixed at "01" because this card always shows the first item of the
                // list.
                TopRankRibbonBadge(
                    rankText = "01",
                    modifier = Modifier.align(Alignment.TopStart)
                )

                // The text block is anchored to the bottom-left, over the darkest part of both
                // scrims.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A logo image is shown instead of the title whenever logoUrl is non-null and
                    // non-blank. Otherwise the title appears as one line of text.
                    if (!item.logoUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = item.logoUrl,
                            contentDescription = item.title,
                            modifier = Modifier
                                .height(38.dp)
                                .fillMaxWidth(0.65f),
                            alignment = Alignment.CenterStart,
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            text = item.title,
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = googleSansFontFamily,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Takes at most four cast names. For example, five names A to E become "A, B,
                    // C, D". An empty cast list becomes null, so the row below is skipped.
                    val cast = item.cast
                        .takeIf { it.isNotEmpty() }
                        ?.take(4)
                        ?.joinToString(", ")

                    if (!cast.isNullOrBlank()) {
                        Text(
                            text = cast,
                            color = TextSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = googleSansFontFamily,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // The summary is limited to two lines at 92% of the width, so it stays clear
                    // of the right edge of the card.
                    if (item.summary.isNotBlank()) {
                        Text(
                            text = item.summary,
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = googleSansFontFamily,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 15.sp,
                            modifier = Modifier.fillMaxWidth(0.92f)
                        )
                    }
                }
            }
        }

        // ================= #2-#10 Cards =================
        if (rest.isNotEmpty()) {
            // Only the cards currently in view are composed, and each row item is measured by its
            // fixed 118dp width.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys must be unique within this LazyRow, or it throws. The type is part of the id
                // key so a movie and a series with the same number stay distinct. The "rest:"
                // prefix keeps these keys apart from other key formats.
                itemsIndexed(
                    items = rest,
                    key = { _, item ->
                        when {
                            // Example: an item with id "42" gets a key made of "rest:id:42:"
                            // followed by its type. Items without an id must differ in title, year
                            // or type, or their fallback keys will be equal.
                            item.id.isNotBlank() -> "rest:id:${item.id}:${item.type}"
                            else -> "rest:${item.title}:${item.year}:${item.type}"
                        }
                    }
                ) { index, item ->
                    val rank = (index + 2).toString()

                    // Ranks start at 2 because rest begins at the second item: index 0 shows "2"
                    // and index 8 shows "10". The whole column, poster and labels together, is the
                    // tap target.
                    Column(
                        modifier = Modifier
                            .width(118.dp)
                            .clickable { onItemClick(item) },
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // The poster area has a fixed height of 160dp inside the 118dp column. Its
                        // dark fill stays visible when no poster loads.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(160.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFF1C1C1E))
                                .border(
                                    BorderStroke(1.dp, Color.White.copy(alpha = 0.06f)),
                                    RoundedCornerShape(12.dp)
                                )
                        ) {
                            // A blank posterUrl skips the image request, leaving only the dark
                            // fill behind the rank tag.
                            if (item.posterUrl.isNotBlank()) {
                                AsyncImage(
                                    model = item.posterUrl,
                                    contentDescription = item.title,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }

                            // The tag's topStart radius of 12dp matches the card's corner so the
                            // two outlines meet, and the rounded bottomEnd gives the tag a tab
                            // shape.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = 12.dp,
                                            bottomEnd = 10.dp
                                        )
                                    )
                                    .background(NetflixRed.copy(alpha = 0.92f))
                                    .padding(horizontal = 7.dp, vertical = 3.dp)
                            ) {
                                Text(
                                    text = rank,
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = googleSansFontFamily
                                )
                            }
                        }

                        // With softWrap off and a single line, long titles are cut with an
                        // ellipsis instead of wrapping and making one card taller than the others.
                        Text(
                            text = item.title,
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = googleSansFontFamily,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )

                        // Only MediaType.SERIES is labeled "Series"; every other type is shown as
                        // "Movie". The rating is inserted as-is through its string form, giving
                        // text such as "Series • 8.1".
                        Text(
                            text = "${if (item.type == MediaType.SERIES) "Series" else "Movie"} • ${item.imdbRating}",
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = googleSansFontFamily,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                }
            }
        }
    }
}

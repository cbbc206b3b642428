/*
 * Renders the detail screen's row of four controls and sends each tap either to a callback from
 * the caller or, for sharing, to the system share sheet. Before layout, it works out which episode
 * a series should start from and what the wide play button should say. The play button's click
 * handler repeats the same series and non-series branching, so the label and the action always
 * fall into the same case. The composable keeps no state of its own: the library and watched looks
 * are read from media on each recomposition, so they change only when the caller supplies an
 * updated MediaItem after its toggle callbacks run.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamSource
import com.example.ui.theme.googleSansFontFamily

/**
 * Action buttons of the media detail screen: play / resume, library toggle, watched toggle and share.
 */
@Composable
internal fun MediaDetailActionRow(
    media: MediaItem,
    onEpisodeClick: (Episode) -> Unit,
    onStreamClick: (StreamSource) -> Unit,
    onToggleLibrary: () -> Unit,
    onToggleWatched: () -> Unit,
    context: Context,
) {
    // Only MediaType.SERIES takes the episode path; every other type, not just MOVIE, is played as
    // a single stream.
    val isSeries = media.type == MediaType.SERIES
    // Resume applies only when both season and episode are set; a series with just one of them is
    // treated as having no progress.
    val hasContinueWatching = media.continueWatchingSeason != null && media.continueWatchingEpisode != null
    // Missing numbers default to 1, so a series without progress first looks for season 1, episode
    // 1.
    val targetSeasonNumber = media.continueWatchingSeason ?: 1
    val targetEpisodeNumber = media.continueWatchingEpisode ?: 1
    // If no season has the wanted number, the first listed season is used. For example, progress
    // S3 E5 with only seasons 1 and 2 resolves to season 1, then to its episode 5 or else its
    // first episode. The result is null only when seasons is empty.
    val targetSeason = media.seasons.firstOrNull { it.seasonNumber == targetSeasonNumber } ?: media.seasons.firstOrNull()
    // Falls back to the season's first episode, then to the first episode of any season
    val targetEpisode = targetSeason?.episodes?.firstOrNull { it.episodeNumber == targetEpisodeNumber } ?: targetSeason?.episodes?.firstOrNull() ?: media.seasons.flatMap { it.episodes }.firstOrNull()

    // Null progress counts as 0, so only strictly positive progress makes a non-series show
    // "Resume"; series ignore this value.
    val hasProgress = (media.continueWatchingProgress ?: 0f) > 0f
    // Branches in order: a series with both continue-watching numbers shows those raw numbers. A
    // series with a resolved episode shows that episode's own numbers, e.g. no episode 1 in season
    // 1 but a first episode numbered 0 gives "Play S1 E0". A series with no episodes anywhere
    // shows S1 E1.
    val playText = if (isSeries && hasContinueWatching) {
        "Resume S$targetSeasonNumber E$targetEpisodeNumber"
    } else if (isSeries && targetEpisode != null) {
        "Play S${targetEpisode.seasonNumber} E${targetEpisode.episodeNumber}"
    } else if (isSeries) {
        "Play S1 E1"
    } else {
        // Covers movies and every other non-series type.
        if (hasProgress) "Resume" else "Play"
    }

    // Action buttons row
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = (Alignment.CenterVertically),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Play / Resume button
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.20f))
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.45f), Color.White.copy(alpha = 0.15f))),
                    RoundedCornerShape(12.dp)
                )
                .clickable {
                    // Checked before the non-series branch, so a series that reaches the final
                    // else has no episodes in any season.
                    if (isSeries && targetEpisode != null) {
                        // Passes the Episode object resolved from media.seasons, while the resume
                        // label is built from the continue-watching numbers.
                        onEpisodeClick(targetEpisode)
                    } else if (!isSeries) {
                        // Hands over a source whose only media-derived field is the id, e.g. media
                        // id "42" gives "stream_42"; all other fields are fixed literals.
                        onStreamClick(
                            StreamSource(
                                id = "stream_${media.id}",
                                name = "Loading source...",
                                quality = "AUTO",
                                size = "Auto",
                                seeders = 0,
                                provider = "Auto"
                            )
                        )
                    } else {
                        // Builds an Episode from the target numbers so the callback always
                        // receives an argument. With no progress, both numbers default to 1, e.g.
                        // media id "42" gives id "42_s1_e1" and title "S1-E1".
                        onEpisodeClick(Episode(id = "${media.id}_s${targetSeasonNumber}_e${targetEpisodeNumber}", seasonNumber = targetSeasonNumber, episodeNumber = targetEpisodeNumber, title = "S${targetSeasonNumber}-E${targetEpisodeNumber}", airDate = "", runtime = "Loading...", overview = "Loading content..."))
                    }
                }
                .testTag("detail_play_button"),
            contentAlignment = Alignment.Center
        ) {
            // Centred by the Box's contentAlignment within the width left over after the three
            // fixed 48dp buttons and the 10dp gaps.
            Row(
                verticalAlignment = (Alignment.CenterVertically),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The accessibility label stays "Play" even when the visible text says Resume.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Play",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
                Text(
                    text = playText,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = googleSansFontFamily
                )
            }
        }

        // Add/Remove Library icon button
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (media.inLibrary) Color.White.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.10f))
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(if (media.inLibrary) Color.White.copy(alpha = 0.50f) else Color.White.copy(alpha = 0.26f), Color.White.copy(alpha = 0.08f))),
                    RoundedCornerShape(12.dp)
                )
                .clickable { onToggleLibrary() }
                .testTag("detail_library_button"),
            contentAlignment = Alignment.Center
        ) {
            // Shows a filled bookmark when media.inLibrary is true; the background and border
            // above brighten on the same flag.
            Icon(
                imageVector = if (media.inLibrary) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                contentDescription = "Library",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }

        // Mark Watched icon button
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (media.isWatched) Color(0xFF10B981).copy(alpha = 0.65f) else Color.White.copy(alpha = 0.10f))
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(if (media.isWatched) Color(0xFF34D399) else Color.White.copy(alpha = 0.26f), Color.White.copy(alpha = 0.08f))),
                    RoundedCornerShape(12.dp)
                )
                .clickable { onToggleWatched() }
                .testTag("detail_watched_button"),
            contentAlignment = Alignment.Center
        ) {
            // Shows an open eye over a green fill when media.isWatched is true, and a crossed eye
            // otherwise.
            Icon(
                imageVector = if (media.isWatched) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                contentDescription = "Watched",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }

        // Share icon button
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.10f))
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.26f), Color.White.copy(alpha = 0.08f))),
                    RoundedCornerShape(12.dp)
                )
                .clickable {
                    // Any type other than MOVIE is called "series" in this text; title and year
                    // are inserted as they stand.
                    val shareText = "Check out \"${media.title}\"! What a fantastic masterpiece ${if (media.type == MediaType.MOVIE) "movie" else "series"} released in ${media.year}. Watch with EStreamz Aggregator."
                    // A plain-text ACTION_SEND intent, so any app that accepts shared text can be
                    // offered.
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        type = "text/plain"
                    }
                    // Launch failures, such as no activity being able to handle the intent, are
                    // caught so the tap cannot crash the screen.
                    try {
                        // The chooser shows the app picker every time instead of going straight to
                        // a remembered default app.
                        val shareIntent = Intent.createChooser(sendIntent, "Share Media Link")
                        // Launched from the Context passed in by the caller.
                        context.startActivity(shareIntent)
                    } catch (e: Exception) {
                        // The error is only printed, and the user sees no feedback.
                        e.printStackTrace()
                    }
                }
                .testTag("detail_share_button"),
            contentAlignment = Alignment.Center
        ) {
            // The share button has no state-based styling, unlike the library and watched buttons.
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "Share",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }
    }
}

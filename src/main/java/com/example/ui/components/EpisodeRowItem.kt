/*
 * Renders one row of a two-column episode grid inside a lazy list: invoke takes a row index, reads
 * that row's episode list from items, and lays out its first one or two episodes as equal-width
 * cards. Each card is marked active when its id matches the playback's current episode. Its click
 * handler is an EpisodeSelectAction built from onSelectEpisode, the episode and showEpisodeDrawer.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.Episode
import com.example.ui.ActivePlayback

// One row of the episode grid: up to two episode cards side by side
internal class EpisodeRowItem(
    private val items: List<List<Episode>>,
    private val playback: ActivePlayback,
    private val onSelectEpisode: (Episode) -> Unit,
    private val showEpisodeDrawer: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The 16 dp gap sits between the two weighted columns, so each column gets half of the
        // remaining width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // First episode card
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Each row must hold at least one episode, because an empty inner list makes this
                // index throw; entries after the second are never shown.
                val ep = items[index][0]
                val isCurrent = (playback.currentEpisode?.id == ep.id)
                // Keyed on the callback and the episode, so recomposition reuses the same action
                // object until either of them changes.
                val onClick = remember(onSelectEpisode, ep) { EpisodeSelectAction(onSelectEpisode, ep, showEpisodeDrawer) }

                EpisodeGridCard(
                    episode = ep,
                    isActive = isCurrent,
                    onClick = onClick
                )
            }



            // Second episode card if present, otherwise empty space
            if (items[index].size > 1) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    val ep = items[index][1]
                    val isCurrent = (playback.currentEpisode?.id == ep.id)
                    val onClick = remember(onSelectEpisode, ep) { EpisodeSelectAction(onSelectEpisode, ep, showEpisodeDrawer) }
                    EpisodeGridCard(
                        episode = ep,
                        isActive = isCurrent,
                        onClick = onClick
                    )
                }
            } else {
                // The spacer takes the second column's weight, so a lone card stays half the row's
                // width instead of stretching across the whole row.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.ActivePlayback
import com.example.ui.DubOption

/**
 * Emits one selectable row per available dub into a lazy list; an instance serves as the list's
 * content lambda.
 */
private class DubListBuilder(
    private val playback: ActivePlayback,
    private val onAudioTrackChange: (String) -> Unit,
    private val onDubChange: (DubOption) -> Unit,
    private val showAudioSubModal: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyListScope: LazyListScope) {
        // Read once so the count, keys and content types all index the same list.
        val dubs = playback.availableDubs
        // Keys come from dubKeySelector and must be unique across dubs, since Compose lazy lists
        // reject duplicate keys.
        lazyListScope.items(
            count = dubs.size,
            key = ItemKeyFunction(dubKeySelector, dubs),
            contentType = ItemContentTypeFunction(NullContentType, dubs)
        ) { index ->
            val dub = dubs[index]
            // Case-insensitive substring match: a track named "English Stereo" marks the dub whose
            // language is "english". More than one row can show as selected.
            val isSelected = playback.selectedAudioTrack.contains(dub.language, ignoreCase = true)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Color.White.copy(alpha = 0.15f) else Color.Transparent)
                    .border(
                        width = if (isSelected) 1.dp else 0.dp,
                        color = if (isSelected) Color.White else Color.Transparent,
                        shape = RoundedCornerShape(10.dp)
                    )
                    .clickable(
                        onClick = remember(onAudioTrackChange, dub, onDubChange) {
                            // Remembered per callback pair and dub, so recomposition reuses the
                            // same click handler.
                            dubClickHandler(onAudioTrackChange, dub, onDubChange, showAudioSubModal)
                        }
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = dub.name,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
                // SpaceBetween pushes the check mark to the trailing edge of the selected row.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }

}

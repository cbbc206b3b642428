/*
 * Fills a row with a quality icon followed by the playback's current quality text, both gold when
 * is4k is true and white otherwise. The gold choice comes from the is4k flag passed in, not from
 * the text shown.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.ActivePlayback

internal class QualityPillContent(
    private val is4k: Boolean,
    private val playback: ActivePlayback
) {

    /**
     * Declared with a RowScope receiver, so it can only be called where that receiver is
     * available, such as inside a Row content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Default.HighQuality,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (is4k) Color(0xFFFFD700) else Color.White
        )

        // The text is shown exactly as given and stays bold whether or not is4k is set.
        Text(
            text = playback.currentQuality,
            color = if (is4k) Color(0xFFFFD700) else Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

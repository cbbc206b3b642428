/*
 * Draws one entry of a quality list as a horizontal row: an optional check mark, the option's
 * label and, for high resolutions, a bordered badge. The caller decides whether the row is
 * current, and the row reads only the two values it was built with.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.StreamQualityOption

internal class QualityOptionRow(
    private val isCurrent: Boolean,
    private val option: StreamQualityOption
) {

    /**
     * Calling the instance emits the row, with children centred vertically and spaced 8 dp apart.
     */
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The check mark appears only for the current option, so other rows begin with the
            // label; its tint follows the same 2160 test as the label.
            if (isCurrent) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = if (option.resolution >= 2160) Color(0xFFFFD700) else Color.White,
                    modifier = Modifier.size(16.dp)
                )
            }
            // Options at 2160 or above get gold bold text, lower ones white normal text; e.g. 1080
            // gives a plain white label with no badge, while 2160 or 4320 gives gold, bold and a
            // badge.
            Text(
                text = option.label,
                color = if (option.resolution >= 2160) Color(0xFFFFD700) else Color.White,
                fontSize = 13.sp,
                fontWeight = if (option.resolution >= 2160) FontWeight.Bold else FontWeight.Normal
            )
            // Gold badge for 2160p options
            if (option.resolution >= 2160) {
                // The badge fill is the same gold at 20% alpha, inside a 1 dp gold border with 4
                // dp corners.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFFFD700).copy(alpha = 0.2f),
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFFFD700))
                ) { QualityBadgeContent.fourK() }
            }
        }
    }
}

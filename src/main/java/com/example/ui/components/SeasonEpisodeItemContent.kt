/*
 * Draws one entry of a season list as the label "Season N", styled by whether that season is the
 * selected one. A selected season gets a faint white rounded highlight, white bold text and a
 * trailing check icon. Any other season gets a transparent background and grey text of normal
 * weight.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Season
import com.example.ui.theme.googleSansFontFamily

@Composable
internal fun SeasonEpisodeItemContent(isSeasonSelected: Boolean, season: Season) {
    // Clip comes before background so the highlight has rounded corners, and padding comes after
    // background so the highlight also fills the padded area.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(if (isSeasonSelected) Color.White.copy(alpha = 0.15f) else Color.Transparent)
        .padding(horizontal = 10.dp, vertical = 6.dp)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Season ${season.seasonNumber}",
            color = if (isSeasonSelected) Color.White else Color(0xFFC4C4CC),
            fontSize = 15.sp,
            fontFamily = googleSansFontFamily,
            fontWeight = if (isSeasonSelected) FontWeight.Bold else FontWeight.Normal
        )
        // The icon is added only for the selected season, and the row's 8.dp spacing keeps it
        // apart from the label.
        if (isSeasonSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Active",
                modifier = Modifier.size(16.dp),
                tint = Color.White
            )
        }
    }
}

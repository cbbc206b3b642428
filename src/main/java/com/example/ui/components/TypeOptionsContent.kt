package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.model.MediaType
import com.example.ui.DiscoverFilter
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted

@Composable
private fun TypeOptionsContent(
    typeOptions: List<Pair<MediaType?, String>>,
    filter: DiscoverFilter,
    onFilterChange: (MediaType?, String?, String?, Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for ((typeVal, label) in typeOptions) {
            // A null typeVal counts as selected when filter.type is also null.
            val selected = filter.type == typeVal
            // Keyed on both inputs so the lambda keeps its identity across recompositions and is
            // rebuilt only when either changes.
            val onClick = remember(onFilterChange, typeVal) {
                {
                    // The Boolean is true only for the null option.
                    onFilterChange(typeVal, null, null, typeVal == null)
                }
            }
            // clip comes before background and clickable so the highlight and ripple are rounded;
            // padding comes last so the whole padded row is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) Color.White.copy(alpha = 0.14f) else Color.Transparent)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = if (selected) Color.White else Color(0xFFC4C4CC),
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = googleSansFontFamily
                    ),
                )
                // Same call as the row click, so tapping the radio or the row gives one result.
                val onSelect = remember(onFilterChange, typeVal) {
                    { onFilterChange(typeVal, null, null, typeVal == null) }
                }
                RadioButton(
                    selected = selected,
                    onClick = onSelect,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = textMuted
                    )
                )
            }
        }
    }
}

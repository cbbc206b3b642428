/*
 * Draws a stateless search row whose query text and active flag both come from the caller. Every
 * edit, submit, clear and close goes back out through a callback, so the field shows only what the
 * caller passes back in. Focus is the one thing handled here: submitting and closing both clear it
 * through the focus manager before their callback runs. The back arrow is present only while
 * isActive is true, and the clear icon only while the query is not empty.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * The search field above the tabs. Typing hands the query on; the keyboard's search key submits
 * it; the clear icon empties it; the back arrow (shown while search is open) closes search.
 */
@Composable
fun TopSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    isActive: Boolean,
    onActiveStateChange: (Boolean) -> Unit,
    onClearQuery: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read from the composition local; both the keyboard search action and the back arrow use it
    // to drop focus.
    val focusManager = LocalFocusManager.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (isActive) {
            // Clears focus before telling the caller that search is closed. Nothing in this row
            // ever reports true, so opening search is left to the caller.
            IconButton(
                onClick = {
                    focusManager.clearFocus()
                    onActiveStateChange(false)
                },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search", tint = textPrimary)
            }
        }
        // weight(1f) lets the pill take whatever width the optional back arrow leaves. The clip
        // and the border share a 24 dp corner shape, which is half the 48 dp height, so the ends
        // are fully round.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(24.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Default.Search, contentDescription = null, tint = textMuted, modifier = Modifier.size(20.dp))
            // Each edit goes straight up; because value is the caller's query, the shown text
            // changes only when the caller writes the new string back.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = textPrimary, fontSize = 15.sp, fontFamily = googleSansFontFamily),
                cursorBrush = SolidColor(textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    focusManager.clearFocus()
                    onSearchSubmit(query)
                }),
                modifier = Modifier
                    .weight(1f)
                    .testTag("top_search_field"),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint sits in the same start-aligned box as the field and drawn under
                        // it, and it disappears as soon as the query has one character.
                        if (query.isEmpty()) {
                            Text(
                                text = "Search movies, series…",
                                color = textMuted,
                                fontSize = 15.sp,
                                fontFamily = googleSansFontFamily
                            )
                        }
                        // field() draws the editable text and cursor and must be called inside
                        // decorationBox; the box around it only adds the hint.
                        field()
                    }
                }
            )
            // The clear button appears only for a non-empty query and just calls onClearQuery;
            // emptying the text is the caller's job.
            if (query.isNotEmpty()) {
                IconButton(onClick = onClearQuery, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Clear search", tint = textMuted, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

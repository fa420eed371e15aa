/*
 * Supplies shared controls: buttons, an equalizer glyph, error and loading states, a search field
 * and a row of category filter chips. SecondaryButton is PrimaryButton with other default colors,
 * and ErrorState uses PrimaryButton, so changes to PrimaryButton reach all three. Input is
 * reported only through the callbacks.
 */
package com.eltabex.baymedia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Category
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.ui.theme.ContentFont

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    containerColor: Color = BM.Primary,
    contentColor: Color = Color.White,
    height: Dp = 48.dp,
    onClick: () -> Unit,
) {
    // The label is one line and ends in an ellipsis, so long text never grows past the fixed
    // height.
    Button(
        onClick,
        modifier.height(height),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Differs from PrimaryButton only in its default container and content colors. onClick stays last
 * so callers can pass it as a trailing lambda.
 */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    containerColor: Color = BM.PrimaryTint,
    contentColor: Color = BM.Primary,
    height: Dp = 48.dp,
    onClick: () -> Unit,
) = PrimaryButton(text, modifier, icon, containerColor, contentColor, height, onClick)

/** Text in the content font (Persian-friendly). */
@Composable
fun ContentText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = BM.Ink,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
) = Text(text, modifier, color = color, fontFamily = ContentFont, fontWeight = fontWeight, maxLines = maxLines,
    overflow = TextOverflow.Ellipsis, style = style)

/** Four bars, raised while [playing]. */
@Composable
fun EqualizerBars(playing: Boolean, maxHeight: Dp) {
    // The heights are static, not animated, and the bars are bottom-aligned so they rise from one
    // baseline. At maxHeight 18.dp, playing gives 10.8, 18, 8.1 and 14.4 dp; stopped, all four
    // drop to 3.6 dp. The row is 18.dp wide: four 3.dp bars and three 2.dp gaps.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        listOf(0.6f, 1f, 0.45f, 0.8f).forEach { f ->
            Box(Modifier.width(3.dp).height(if (playing) maxHeight * f else maxHeight * 0.2f).background(BM.Lime))
        }
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    // Shows the message with a Retry button under it; onRetry is its only action.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = BM.Muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Retry", onClick = onRetry)
    }
}

@Composable
fun LoadingBox() {
    // Fills the space it is given and centers the spinner in it.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BM.Primary)
    }
}

@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = FocusRequester(),
) {
    // Only the keyboard's search action calls onSearch; typing calls onQueryChange alone. The
    // default FocusRequester is not shared with the caller, so a caller that wants to focus the
    // field must pass its own requester and request focus on it.
    OutlinedTextField(
        query,
        onQueryChange,
        modifier.fillMaxWidth().focusRequester(focusRequester),
        placeholder = { Text(placeholder, color = BM.Muted) },
        leadingIcon = { Icon(Icons.Outlined.Search, null, tint = BM.Muted) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = BM.Surface, unfocusedContainerColor = BM.Surface,
            focusedBorderColor = BM.Primary, unfocusedBorderColor = BM.Outline,
        ),
    )
}

/** One chip per category after a leading "all" chip (null id). */
@Composable
fun CategoryChips(
    categories: List<Category>,
    selectedId: Int?,
    onSelect: (Int?) -> Unit,
    leadingLabel: String = "All",
    modifier: Modifier = Modifier,
    contentFontNames: Boolean = false,
) {
    // The row scrolls sideways by itself. A chip is selected when its id equals selectedId, so
    // null selects the leading chip and an id missing from the list selects none. The content font
    // goes only to category names, never to the leading label.
    Row(
        modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        (listOf<Pair<Int?, String>>(null to leadingLabel) + categories.map { it.id to it.name }).forEach { (id, name) ->
            FilterChip(
                selected = id == selectedId,
                onClick = { onSelect(id) },
                label = { Text(name, fontFamily = if (contentFontNames && id != null) ContentFont else null) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = BM.Primary, selectedLabelColor = Color.White,
                    containerColor = BM.Surface, labelColor = BM.Ink,
                ),
            )
        }
    }
}

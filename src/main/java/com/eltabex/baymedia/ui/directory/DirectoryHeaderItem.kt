/*
 * Renders the directory list's heading as one lazy-list item: a padded block with two pills, a
 * title and a tagline, then a search field. The field shows the query held in the shared list
 * state and sends edits to setQuery and the search action to submitSearch. Typed text therefore
 * appears only once the view model writes it back into that state. The caller's focus requester
 * lets it move keyboard focus into the field.
 */
package com.eltabex.baymedia.ui.directory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Listing
import com.eltabex.baymedia.ui.DirectoryViewModel
import com.eltabex.baymedia.ui.ListState
import com.eltabex.baymedia.ui.components.Pill
import com.eltabex.baymedia.ui.components.SearchField
import com.eltabex.baymedia.ui.theme.BM

/**
 * Being a LazyItemScope extension, this can only be called inside a lazy list item. Reading
 * s.value during composition makes the header recompose whenever the list state changes.
 */
@Composable
internal fun LazyItemScope.DirectoryHeaderItem(
    vm: DirectoryViewModel,
    focus: FocusRequester,
    s: State<ListState<Listing>>,
) {
    Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp)) {
        Row {
            Pill("SAN FRANCISCO BAY AREA", fill = BM.PrimaryTint, fg = BM.Ink, icon = Icons.Outlined.LocationOn)
            Spacer(Modifier.width(8.dp))
            Pill("VERIFIED NETWORK", fill = BM.LimeContainer, fg = BM.Ink, icon = Icons.Outlined.Verified)
        }
        Spacer(Modifier.height(12.dp))
        Text("Parthian City Directory", style = MaterialTheme.typography.headlineMedium, color = BM.Primary)
        Text(
            "Discover trusted Persian & community businesses across the Bay Area.",
            style = MaterialTheme.typography.bodyMedium, color = BM.Muted,
        )
    }
    // The search field sits outside the Column, so it takes its own 16.dp padding on every side
    // instead of the column's start, end and top padding.
    SearchField(
        query = s.value.query, onQueryChange = vm::setQuery,
        placeholder = "Search restaurants, doctors, lawyers…",
        onSearch = vm::submitSearch,
        modifier = Modifier.padding(16.dp),
        focusRequester = focus,
    )
}

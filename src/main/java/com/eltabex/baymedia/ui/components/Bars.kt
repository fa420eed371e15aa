/*
 * Draws the app's bars: a back bar for detail screens, the brand bar on tab roots, the bottom tab
 * bar and the radio mini-player strip. Each one draws only from its parameters, RadioState and a
 * station-name constant. Taps are reported through callbacks, so navigation and playback stay with
 * the caller.
 */
package com.eltabex.baymedia.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.R
import com.eltabex.baymedia.playback.RadioController
import com.eltabex.baymedia.playback.RadioState
import com.eltabex.baymedia.ui.theme.BM

/** A detail screen's bar: back, title, then the screen's own actions. */
@Composable
fun BackTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // statusBarsPadding keeps the row clear of the status bar when content draws edge to edge. The
    // background comes first, so it also fills the area behind the status bar.
    Row(
        Modifier.fillMaxWidth().background(BM.Surface).statusBarsPadding().padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = BM.Ink) }
        // Weight plus a single line let a long title shrink instead of pushing the actions off the
        // row.
        Text(title, Modifier.weight(1f), color = BM.Ink, style = MaterialTheme.typography.titleMedium, maxLines = 1)
        actions()
    }
}

/** The shell's bar on the tab roots: brand, a live mark while the radio plays, search and about. */
@Composable
fun BayTopBar(onSearch: () -> Unit, onAbout: () -> Unit, liveRadio: Boolean) {
    Row(
        Modifier.fillMaxWidth().background(BM.Surface).statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(R.drawable.ic_brand_mark), null, Modifier.size(32.dp))
        Spacer(Modifier.width(8.dp))
        Text("Bay Media", color = BM.Primary, style = MaterialTheme.typography.titleLarge)
        if (liveRadio) {
            Spacer(Modifier.width(8.dp))
            // LiveBadge adds a leading dot, so this reads "● ON AIR".
            LiveBadge(text = "ON AIR")
        }
        // The flexible spacer pushes search and about to the end whether or not the badge is
        // shown.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onSearch) { Icon(Icons.Outlined.Search, "Search", tint = BM.Ink) }
        IconButton(onClick = onAbout) { Icon(Icons.Outlined.Info, "About", tint = BM.Ink) }
    }
}

@Composable
fun BayBottomBar(tabs: List<TabItem>, activeRoute: String?, onSelect: (TabItem) -> Unit) {
    NavigationBar(containerColor = BM.Surface) {
        // A tab is highlighted only when its route equals activeRoute, so a route outside the tabs
        // highlights none. Icons carry no description because the label already names the tab.
        tabs.forEach { tab ->
            NavigationBarItem(
                selected = tab.route == activeRoute,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, null) },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = BM.Primary, selectedTextColor = BM.Primary, indicatorColor = BM.PrimaryTint,
                    unselectedIconColor = BM.Muted, unselectedTextColor = BM.Muted,
                ),
            )
        }
    }
}

/** The radio strip above the bottom bar: tap to open the radio, the button to play or pause. */
@Composable
fun MiniPlayer(state: RadioState, onOpen: () -> Unit, onToggle: () -> Unit) {
    // clickable comes before padding, so the whole strip, padding included, opens the radio. The
    // play button handles its own taps, so toggling does not also open the radio.
    Row(
        Modifier.fillMaxWidth().background(BM.Primary).clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bars follow isPlaying while the button follows active, so the two can disagree. For
        // example, Pause can show while the bars stay low before sound starts.
        EqualizerBars(playing = state.isPlaying, maxHeight = 18.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(RadioController.STATION_NAME, color = BM.LimeContainer, style = MaterialTheme.typography.labelSmall)
            // An error, when present, replaces the title on the second line.
            Text(state.error ?: state.title, color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        }
        IconButton(onClick = onToggle) {
            Icon(
                if (state.active) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (state.active) "Pause" else "Listen",
                tint = Color.White,
            )
        }
    }
}

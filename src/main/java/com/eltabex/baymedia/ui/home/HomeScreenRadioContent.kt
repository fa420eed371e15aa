/*
 * Shows the home-screen radio card from an observed RadioState: a header with an icon tile, the
 * station title and a live badge, then a row with the like count, an equalizer and a play button.
 * The class keeps the State object rather than a snapshot, so the card redraws whenever a new
 * RadioState is published. Clicks only go to RadioController; this class never writes radioState.
 */
package com.eltabex.baymedia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Podcasts
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eltabex.baymedia.playback.RadioController
import com.eltabex.baymedia.playback.RadioState
import com.eltabex.baymedia.ui.components.ContentText
import com.eltabex.baymedia.ui.components.EqualizerBars
import com.eltabex.baymedia.ui.components.IconTile
import com.eltabex.baymedia.ui.components.LiveBadge
import com.eltabex.baymedia.ui.components.PrimaryButton
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.compactNumber

class HomeScreenRadioContent(
    private val radioState: State<RadioState>,
) {
    @Composable
    operator fun invoke() {
        // Reading through the delegate inside the composable subscribes this scope to radioState,
        // so a new value redraws the card; reading it outside invoke would fix the value at one
        // snapshot.
        val radio by radioState
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Outlined.Podcasts, size = 52.dp, background = BM.Primary, tint = Color.White)
                Spacer(Modifier.width(12.dp))
                // The weight gives the title all width left between the 52 dp tile plus 12 dp
                // spacer and the badge, so a long title wraps within that space instead of pushing
                // the badge out.
                Column(Modifier.weight(1f)) {
                    Text("RADIO BAY AREA", color = BM.Primary, style = MaterialTheme.typography.labelSmall)
                    ContentText(radio.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, fontWeight = FontWeight.Bold)
                }
                LiveBadge()
            }
            Spacer(Modifier.height(14.dp))
            // Order matters: clip comes before background so the fill gets the 12 dp rounded
            // corners, and padding comes last so the 10 dp inset sits inside the filled area.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(BM.Background).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Favorite, null, Modifier.size(16.dp), tint = BM.LimeText)
                Spacer(Modifier.width(4.dp))
                Text("${radio.likes.compactNumber()} likes", color = BM.LimeText, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(10.dp))
                EqualizerBars(playing = radio.isPlaying, maxHeight = 20.dp)
                // This weighted spacer takes all leftover width, which pins the button to the
                // row's right end whatever the like text's length.
                Spacer(Modifier.weight(1f))
                // The label follows radio.active, while the equalizer above follows
                // radio.isPlaying, so the two can differ. The click only calls
                // RadioController.toggle(), and the label changes once the new state comes back
                // through radioState.
                PrimaryButton(
                    if (radio.active) "Pause" else "Listen",
                    icon = Icons.Filled.PlayArrow,
                    onClick = { RadioController.toggle() },
                    height = 40.dp,
                )
            }
        }
    }
}

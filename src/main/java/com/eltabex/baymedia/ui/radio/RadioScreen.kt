/*
 * Draws the radio screen from RadioController's state: a now-playing card with progress and like,
 * volume, sleep timer and the up-next list. Every control calls straight into RadioController, and
 * the screen redraws from the state it publishes back. The only local state is the last sleep chip
 * tapped. Entering composition asks for a schedule preload, and up-next is read again when the
 * schedule or media index changes.
 */
package com.eltabex.baymedia.ui.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eltabex.baymedia.playback.RadioController
import com.eltabex.baymedia.ui.components.BMCard
import com.eltabex.baymedia.ui.components.ContentText
import com.eltabex.baymedia.ui.components.EqualizerBars
import com.eltabex.baymedia.ui.components.LiveBadge
import com.eltabex.baymedia.ui.components.PrimaryButton
import com.eltabex.baymedia.ui.components.SecondaryButton
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.compactNumber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats 24-hour times in the device's time zone with US digits, for the stop time and the
 * up-next start times.
 */
private val clock = SimpleDateFormat("HH:mm", Locale.US)
private val sleepChoices = listOf(15, 30, 60)

/**
 * Minutes are not capped at an hour: 125_000 ms gives "2:05" and 3_725_000 ms gives "62:05".
 */
private fun mmss(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** The radio: what is on air, play/pause, like, volume, sleep timer and what comes next. */
@Composable
fun RadioScreen() {
    // Collection stops while the screen's lifecycle is below started.
    val radio by RadioController.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { RadioController.preloadSchedule() }
    // Recomputed only when the schedule or the media index changes, so the list does not advance
    // with the clock alone.
    val upNext = remember(radio.schedule, radio.mediaIndex) { RadioController.upNext() }
    // Remembered only while this screen stays composed; after leaving and coming back it is null
    // again.
    var chosen by remember { mutableStateOf<Int?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        BMCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row {
                    Text(RadioController.STATION_NAME, Modifier.weight(1f), color = BM.Primary, style = MaterialTheme.typography.titleLarge)
                    LiveBadge()
                }
                Spacer(Modifier.height(12.dp))
                ContentText(radio.title, style = MaterialTheme.typography.headlineSmall, maxLines = 2)
                Spacer(Modifier.height(12.dp))
                // A zero duration shows an empty bar instead of dividing by it; 30_000 of 120_000
                // ms gives 0.25.
                LinearProgressIndicator(
                    progress = { if (radio.durationMs > 0) radio.positionMs.toFloat() / radio.durationMs else 0f },
                    modifier = Modifier.fillMaxWidth(),
                    color = BM.Primary,
                    trackColor = BM.PrimaryTint,
                )
                Text("${mmss(radio.positionMs)} / ${mmss(radio.durationMs)}", color = BM.Muted, style = MaterialTheme.typography.bodySmall)
                radio.error?.let { Text(it, color = BM.Live, style = MaterialTheme.typography.bodyMedium) }
                if (radio.loading) Text("Tuning in…", color = BM.Muted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EqualizerBars(playing = radio.isPlaying, maxHeight = 40.dp)
                    // The button's text and icon follow active, while the equalizer beside it
                    // follows isPlaying.
                    PrimaryButton(
                        if (radio.active) "Pause" else "Listen",
                        Modifier.weight(1f),
                        icon = if (radio.active) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        onClick = RadioController::toggle,
                    )
                    SecondaryButton(
                        if (radio.liked) "Liked" else "Like",
                        Modifier.weight(1f),
                        icon = if (radio.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        onClick = RadioController::like,
                    )
                }
                Text("${radio.likes.compactNumber()} likes", color = BM.LimeText, style = MaterialTheme.typography.labelMedium)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Volume", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
        // The slider shows radio.volume and hands every drag straight to setVolume, so it moves
        // only as far as the published state follows.
        Slider(
            radio.volume,
            RadioController::setVolume,
            Modifier.semantics { contentDescription = "Volume" },
            colors = SliderDefaults.colors(thumbColor = BM.Primary, activeTrackColor = BM.Primary),
        )

        Text("Sleep timer", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // The chips are Off, then 15, 30 and 60 minutes. Off is selected whenever no timer runs. A
        // minute chip is selected only while a timer runs and it was the last one tapped here, so
        // after the screen is composed afresh a running timer highlights no chip. A tap passes its
        // minutes, or null for Off, to setSleepTimer.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (listOf(null) + sleepChoices).forEach { minutes ->
                FilterChip(
                    selected = if (minutes == null) radio.sleepEndsAt == null else radio.sleepEndsAt != null && minutes == chosen,
                    onClick = { chosen = minutes; RadioController.setSleepTimer(minutes) },
                    label = { Text(minutes?.let { "$it min" } ?: "Off") },
                )
            }
        }
        // sleepEndsAt is read as epoch milliseconds and shown as a clock time.
        radio.sleepEndsAt?.let {
            Text("Stops at ${clock.format(Date(it))}", color = BM.Muted, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(16.dp))
        Text("Up next", color = BM.Ink, style = MaterialTheme.typography.titleSmall)
        // Each entry shows its start time and its track title on one line.
        upNext.forEach { next ->
            Row(Modifier.padding(vertical = 6.dp)) {
                Text(clock.format(Date(next.startsAtMs)), color = BM.Primary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.width(12.dp))
                ContentText(next.track.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            }
        }
    }
}

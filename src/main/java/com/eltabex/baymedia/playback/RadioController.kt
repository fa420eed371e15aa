package com.eltabex.baymedia.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.eltabex.baymedia.data.Prefs
import com.eltabex.baymedia.data.RadioRepository
import com.eltabex.baymedia.data.RadioSchedule
import com.eltabex.baymedia.data.UpNext
import com.eltabex.baymedia.util.describeNetworkError
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bridge from the UI to the radio.
 *
 * Connects a [MediaController] to [PlaybackService] and runs a watchdog that keeps the player
 * anchored to the server's live schedule: on play the schedule is loaded as a repeating playlist
 * and the player seeks to the track and offset that are on air, playback that drifts is re-seeked,
 * an aged schedule is fetched again, and playback errors lead to a reconnect.
 *
 * Everything runs on the main thread.
 */
object RadioController {

    /**
     * Drift up to 4 s is tolerated; checks run at most every 30 s while playing.
     */
    private const val DRIFT_THRESHOLD_MS = 4_000L
    private const val DRIFT_CHECK_EVERY_MS = 30_000L

    /** Treat the schedule as fresh for this long before fetching it again. */
    private const val RESYNC_EVERY_MS = 10 * 60_000L

    const val STATION_NAME = "Radio Bay Area"

    /**
     * Set when play is tapped before the controller exists; consumed once the bind completes.
     */
    private var pendingPlay = false

    /** No direct stream URL is configured (empty), so playback follows the schedule. */
    private val useDirectStream: Boolean get() = "".isNotBlank()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var controller: MediaController? = null
    private var connecting = false
    private var sleepJob: Job? = null
    private var retryJob: Job? = null
    private var tickerJob: Job? = null
    private var syncing = false
    private var lastDriftCheck = 0L

    private val _state = MutableStateFlow(RadioState())
    val state: StateFlow<RadioState> = _state.asStateFlow()

    /** Connect (idempotent). Safe to call from every screen that might need the player. */
    fun connect(context: Context) {
        // A second call while the bind is pending returns here. If the bind fails, controller
        // stays null and connecting is cleared, so a later call tries again.
        if (controller != null || connecting) return
        connecting = true
        val app = context.applicationContext
        _state.update { it.copy(liked = Prefs.getRadioLiked()) }

        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        future.addListener({
            connecting = false
            // A failed bind ends here silently; the state keeps connected false.
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = c
            c.addListener(listener)
            _state.update { it.copy(connected = true, volume = c.volume) }
            refreshFromPlayer()
            // A play tap may have arrived before the bind finished — honor it now.
            if (pendingPlay) {
                pendingPlay = false
                play()
            }
        }, ContextCompat.getMainExecutor(app))

        // Watchdog: started once, paces itself.
        if (tickerJob == null) tickerJob = scope.launch { ticker() }
        refreshLikes() // load the like count without waiting for a play tap
    }

    fun toggle() = if (_state.value.active) pause() else play()

    fun play() {
        val c = controller
        // Flip the client state at once — the buffer catches up behind the button.
        _state.update { it.copy(active = true, error = null) }
        if (c == null) {
            pendingPlay = true
            _state.update { it.copy(loading = true) }
            return
        }
        // Drops a pending retry so it cannot start a second sync after this one.
        retryJob?.cancel()
        if (useDirectStream) {
            // One live stream: everyone hears the same thing.
            c.setMediaItem(
                MediaItem.Builder()
                    .setUri("")
                    .setMediaId("rbe-stream")
                    .setMediaMetadata(meta(STATION_NAME))
                    .build(),
            )
            c.prepare()
            c.play()
        } else {
            scope.launch { syncToLive(force = false) }
        }
    }

    fun pause() {
        // Flip the client state at once; `loading` is cleared too — stopping is a user decision
        // the buffering state must not contradict.
        _state.update { it.copy(active = false, loading = false) }
        pendingPlay = false
        // Cancelling the retry keeps a scheduled reconnect from restarting playback after the
        // pause.
        retryJob?.cancel()
        controller?.pause()
    }

    fun setVolume(v: Float) {
        // Values outside 0..1 are clamped before reaching the player and the state.
        val vol = v.coerceIn(0f, 1f)
        controller?.volume = vol
        _state.update { it.copy(volume = vol) }
    }

    /** Pause automatically in `minutes`; null cancels a pending timer. */
    fun setSleepTimer(minutes: Int?) {
        sleepJob?.cancel()
        if (minutes == null) {
            _state.update { it.copy(sleepEndsAt = null) }
            return
        }
        // Long arithmetic avoids Int overflow; 45 minutes gives 2_700_000 ms.
        val endsAt = System.currentTimeMillis() + minutes * 60_000L
        _state.update { it.copy(sleepEndsAt = endsAt) }
        sleepJob = scope.launch {
            delay(minutes * 60_000L)
            pause()
            _state.update { it.copy(sleepEndsAt = null) }
        }
    }

    /** Warm the schedule so Up Next is ready before play is tapped. */
    fun preloadSchedule() {
        if (useDirectStream) return
        val cur = _state.value.schedule
        // Skips the fetch while the remembered schedule is under 600_000 ms old.
        if (cur != null && System.currentTimeMillis() - cur.fetchedAtMs < RESYNC_EVERY_MS) return
        scope.launch {
            runCatching { RadioRepository.schedule() }
                .onSuccess { s -> _state.update { it.copy(schedule = s) } }
        }
    }

    /** Fetch the community like count; a local like or the server's record keeps `liked` set. */
    fun refreshLikes() {
        scope.launch {
            runCatching { RadioRepository.likes() }.onSuccess { l ->
                _state.update { s -> s.copy(likes = l.count, liked = s.liked || l.liked) }
            }
        }
    }

    /** One like per install: counted locally at once, then sent to the server in the background. */
    fun like() {
        // A repeated like is ignored, so the count rises at most once per install.
        if (_state.value.liked) return
        _state.update { it.copy(likes = it.likes + 1, liked = true) }
        Prefs.setRadioLiked(true)
        scope.launch {
            runCatching { RadioRepository.like() }
                .onSuccess { l -> _state.update { s -> s.copy(likes = l.count) } }
        }
    }

    /**
     * The songs after the current one, with expected absolute start times (epoch ms) computed
     * from the schedule's current position.
     */
    fun upNext(count: Int = 4): List<UpNext> {
        val s = _state.value.schedule ?: return emptyList()
        if (s.items.isEmpty()) return emptyList()
        val here = s.positionAt() ?: return emptyList()
        val (idx, elapsed) = here
        val list = mutableListOf<UpNext>()
        // The next track starts when the current one's remaining time runs out. Example: a 180 s
        // track with 30_000 ms elapsed gives now + 150_000 ms.
        var startAt = System.currentTimeMillis() + (s.items[idx].durationSec * 1000.0).toLong() - elapsed
        var i = idx
        // Capped at the list size so no entry repeats. With 2 items and count 4 there are two
        // entries: the other track, then the current one again after the wrap.
        repeat(count.coerceAtMost(s.items.size)) {
            i = (i + 1) % s.items.size // the repeating list wraps like the radio does
            list += UpNext(s.items[i], startAt)
            startAt += (s.items[i].durationSec * 1000.0).toLong()
        }
        return list
    }

    /**
     * The schedule to anchor on right now: the remembered one while it is fresh, otherwise fetched
     * again ([force] always fetches). If the fetch fails, the remembered one (if any) is returned.
     */
    private suspend fun ensureSchedule(force: Boolean): RadioSchedule? {
        val cached = _state.value.schedule
        if (!force && cached != null && System.currentTimeMillis() - cached.fetchedAtMs < RESYNC_EVERY_MS) {
            return cached
        }
        return try {
            val s = RadioRepository.schedule()
            _state.update { it.copy(schedule = s) }
            s
        } catch (e: Exception) {
            // Only surface the error when there is nothing to keep playing from.
            if (cached == null) {
                _state.update {
                    it.copy(error = "Can't reach $STATION_NAME.\n${describeNetworkError(e)}")
                }
            }
            cached
        }
    }

    /**
     * Load the schedule into the player (as a repeating playlist) unless it is already there, then
     * seek to the track and offset that are on air now and play.
     */
    private suspend fun syncToLive(force: Boolean) {
        // Overlapping syncs would load or seek the player twice; the flag is cleared in finally,
        // so early returns and exceptions also release it.
        if (syncing) return
        val c = controller ?: return
        syncing = true
        try {
            _state.update { it.copy(loading = true) }
            val sched = ensureSchedule(force)
            if (!_state.value.active) return // user pressed pause while we were fetching
            if (sched == null) {
                scheduleRetry() // keep trying to anchor
                return
            }
            val pos = sched.positionAt()
            if (pos == null) {
                _state.update { it.copy(loading = false, error = "No programme is scheduled right now.") }
                scheduleRetry(delayMs = 60_000)
                return
            }
            val (index, offset) = pos

            if (!playlistMatches(c, sched)) {
                // The mediaId packs the index and the URL hash; playlistMatches rebuilds the same
                // string, so both formats must change together or every sync reloads the playlist.
                val items = sched.items.mapIndexed { i, t ->
                    MediaItem.Builder()
                        .setUri(Uri.parse(t.url))
                        .setMediaId("rbe-$i-${t.url.hashCode()}")
                        .setMediaMetadata(meta(t.title))
                        .build()
                }
                // Starts directly on the on-air track and offset instead of at the top of the
                // list.
                c.setMediaItems(items, index, offset)
                c.repeatMode = Player.REPEAT_MODE_ALL
                c.prepare()
            } else {
                // Already loaded — just re-seek to the schedule's clock (fixes pause/resume drift).
                c.seekTo(index, offset)
                // seekTo alone does not leave the idle state.
                if (c.playbackState == Player.STATE_IDLE) c.prepare() // recover from a previous error
            }
            c.play()
            // A fresh seek restarts the drift clock, so the next drift check waits the full 30 s.
            lastDriftCheck = System.currentTimeMillis()
            _state.update { it.copy(error = null) }
        } finally {
            syncing = false
        }
    }

    /** True if the player's playlist is exactly this schedule's items, in order. */
    private fun playlistMatches(c: MediaController, s: RadioSchedule): Boolean {
        if (c.mediaItemCount != s.items.size) return false
        for (i in 0 until c.mediaItemCount) {
            if (c.getMediaItemAt(i).mediaId != "rbe-$i-${s.items[i].url.hashCode()}") return false
        }
        return true
    }

    private fun scheduleRetry(delayMs: Long = 8_000) {
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            // Rechecks active, since the user may have paused during the delay.
            if (_state.value.active) syncToLive(force = true)
        }
    }

    /** Runs for the app's lifetime: refreshes UI from the player, refetches an aged schedule and corrects drift. */
    private suspend fun ticker() {
        // Checks once a second; the loop ends only when the scope is cancelled.
        while (scope.isActive) {
            delay(1_000)
            refreshFromPlayer()
            val s = _state.value
            val c = controller
            // Skips while a sync runs, so the watchdog does not seek against it.
            if (c != null && s.active && !useDirectStream && !syncing) {
                val sched = s.schedule
                if (sched != null) {
                    val now = System.currentTimeMillis()
                    if (now - sched.fetchedAtMs > RESYNC_EVERY_MS) {
                        // Schedule aged: fetch it again and re-sync only if the playlist changed.
                        val fresh = ensureSchedule(force = true)
                        // Re-syncs only when the fetched items differ from what the player holds;
                        // a failed fetch returns the remembered schedule.
                        if (fresh != null && !playlistMatches(c, fresh)) syncToLive(force = false)
                    } else if (c.isPlaying && now - lastDriftCheck > DRIFT_CHECK_EVERY_MS) {
                        lastDriftCheck = now
                        // Re-seek only when the player is off the schedule by more than the threshold.
                        sched.positionAt()?.let { (track, offsetMs) ->
                            val drift = if (track == c.currentMediaItemIndex) {
                                // A different track counts as infinite drift, so any track
                                // mismatch always re-seeks. Example: on air is track 3 at 62_000
                                // ms and the player is at 60_500 ms on track 3, a drift of 1_500
                                // ms, so no seek.
                                abs(offsetMs - c.currentPosition)
                            } else Long.MAX_VALUE
                            if (drift > DRIFT_THRESHOLD_MS) c.seekTo(track, offsetMs)
                        }
                    }
                }
            }
        }
    }

    private fun refreshFromPlayer() {
        val c = controller ?: return
        val md = c.mediaMetadata
        // Falls back to the station name when the player has no non-blank title.
        val title = md.title?.toString()?.takeIf { it.isNotBlank() } ?: STATION_NAME
        _state.update {
            // The player's own current-track length, or the schedule's for that item before the
            // player has measured it.
            val mediaIndex = c.currentMediaItemIndex
            // Zero or negative durations from the player mean it has not measured the track yet.
            val durationMs = c.duration.takeIf { it > 0L }
                ?: it.schedule?.items?.getOrNull(mediaIndex)?.let { item -> (item.durationSec * 1000).toLong() }
                ?: 0L
            it.copy(
                isPlaying = c.isPlaying,
                loading = (c.playbackState == Player.STATE_BUFFERING || (syncing && !c.isPlaying)) && it.active,
                title = title,
                mediaIndex = mediaIndex,
                positionMs = c.currentPosition.coerceAtLeast(0),
                durationMs = durationMs,
            )
        }
    }

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = refreshFromPlayer()

        // Buttons flip at the moment of the tap, not when the work completes.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {
                // The play() inside syncToLive also fires this callback; the syncing check keeps
                // it from being taken as a play from outside the app and starting a second sync.
                if (!_state.value.active && !syncing) {
                    _state.update { it.copy(active = true) }
                    // Playback started outside the app (media buttons / system controls): bring the schedule along.
                    if (!useDirectStream) scope.launch { syncToLive(force = false) }
                }
            } else if (_state.value.active && !syncing) {
                // Honor a pause issued outside the app instead of restarting under it.
                _state.update { it.copy(active = false, loading = false) }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Stay wanting-to-play and reconnect after a short pause.
            _state.update { it.copy(error = "Stream interrupted — reconnecting…", loading = true) }
            // The error message is shown even when not active, but a reconnect is only scheduled
            // while the user wants playback.
            if (_state.value.active) {
                retryJob?.cancel()
                retryJob = scope.launch {
                    delay(4_000)
                    if (_state.value.active) {
                        controller?.prepare()
                        // After an error the player is idle; it is prepared again before
                        // re-anchoring on a freshly fetched schedule.
                        if (useDirectStream) controller?.play() else syncToLive(force = true)
                    }
                }
            }
        }
    }

    private fun meta(title: String) = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(STATION_NAME)
        .setStation(STATION_NAME)
        .build()
}

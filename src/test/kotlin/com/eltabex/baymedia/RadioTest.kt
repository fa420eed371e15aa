package com.eltabex.baymedia

import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.eltabex.baymedia.data.RadioRepository
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.eltabex.baymedia.playback.PlaybackService
import com.eltabex.baymedia.playback.RadioController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/**
 * Each radio job runs in a class (and so a JVM) of its own: RadioController lives as long as the process.
 * The radio's own packages are instrumented, so that their clock (System.currentTimeMillis) is the looper's, as the player's is.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.eltabex.baymedia.playback", "com.eltabex.baymedia.data"])
abstract class RadioJob {
    companion object {
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    @get:Rule val rule = createEmptyComposeRule()

    protected val radio get() = RadioController.state.value

    /** A second controller on the same session, to see what the player does. */
    protected lateinit var player: MediaController

    /** The radio tab, or with [tab] false the home screen (which does not preload the schedule). */
    protected fun openRadio(tab: Boolean = true) {
        launchApp()
        if (tab) {
            rule.onNode(hasText("Radio") and isSelectable()).performClick()
            rule.waitForText("Up next")
        }
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitFor("test controller") { future.isDone }
        player = future.get()
        waitFor("radio connected") { radio.connected }
    }

    /** The player's track and position when the playlist arrived (the player runs ahead of the clock here). */
    protected var loadedAt: Pair<Int, Long>? = null
    protected var playlistLoads = 0
    protected var playerErrors = 0
    protected var seeksToSchedule = 0

    /** Moves the clock on a second at a time, so that the player keeps up and is not taken for stuck. */
    protected fun advance(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(20)
    }

    protected fun listen() {
        player.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (loadedAt == null && !timeline.isEmpty) loadedAt = player.currentMediaItemIndex to player.currentPosition
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) playlistLoads++
            }

            override fun onPlayerError(error: PlaybackException) { playerErrors++ }

            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                val (track, offset) = radio.schedule?.positionAt() ?: return
                if (reason == Player.DISCONTINUITY_REASON_SEEK && new.mediaItemIndex == track && abs(new.positionMs - offset) < 4_000) seeksToSchedule++
            }
        })
        rule.onNodeWithText("Listen").performClick()
        waitFor("playing") { player.isPlaying }
    }
}

class RadioPlayTest : RadioJob() {
    @Test fun listenPlaysTheScheduledTrackAtItsOffset() {
        openRadio()
        listen()
        val schedule = radio.schedule!!
        val (index, offset) = schedule.positionAt()!!
        assertEquals(schedule.items.size, player.mediaItemCount)
        assertEquals(index, loadedAt!!.first)
        assertTrue(abs(loadedAt!!.second - offset) < 4_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithText(schedule.items[radio.mediaIndex].title).fetchSemanticsNodes().isNotEmpty() }
    }
}

class RadioPauseTest : RadioJob() {
    @Test fun pauseStops() {
        openRadio()
        listen()
        rule.onNodeWithText("Pause").performClick()
        waitFor("paused") { !player.isPlaying }
        rule.waitForText("Listen")
    }
}

class RadioLikeTest : RadioJob() {
    @Test fun likeRaisesTheCountOnceAndIsKept() {
        openRadio()
        rule.waitForText("41 likes")
        rule.onNodeWithText("Like").performClick()
        rule.waitForText("42 likes")
        rule.onNodeWithText("Liked").performClick()
        waitFor("the stub counted it") { runBlocking { RadioRepository.likes().count } == 42 }
        rule.waitForText("42 likes")
        assertTrue(app.getSharedPreferences("bay_media", 0).getBoolean("radio_liked", false))
    }
}

class RadioVolumeTest : RadioJob() {
    @Test fun volumeReachesThePlayer() {
        openRadio()
        rule.onNodeWithContentDescription("Volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        waitFor("volume") { abs(player.volume - 0.3f) < 0.01f }
    }
}

class RadioSleepTest : RadioJob() {
    @Test fun sleepTimerShowsItsEndAndPauses() {
        openRadio()
        listen()
        rule.onNodeWithText("15 min").performClick()
        val ends = radio.sleepEndsAt!!
        rule.waitForText("Stops at " + SimpleDateFormat("HH:mm", Locale.US).format(Date(ends)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1))
        waitFor("paused") { !player.playWhenReady }
        assertEquals(null, radio.sleepEndsAt)
        rule.onNodeWithText("Stops at", substring = true).assertDoesNotExist()
    }
}

class RadioUpNextTest : RadioJob() {
    @Test fun upNextListsTheFollowingTracksWithStartTimes() {
        openRadio()
        waitFor("schedule") { radio.schedule != null }
        val next = RadioController.upNext()
        val (index, _) = radio.schedule!!.positionAt()!!
        assertEquals(radio.schedule!!.items[(index + 1) % 4], next.first().track)
        next.forEach { rule.waitForText(SimpleDateFormat("HH:mm", Locale.US).format(Date(it.startsAtMs))) }
        rule.onAllNodesWithText(next.first().track.title).onFirst().assertExists()
    }
}

class RadioOfflineTest : RadioJob() {
    @Test fun unreachableStationShowsTheErrorAndResumes() {
        Stub.stop()
        try {
            openRadio()
            rule.onNodeWithText("Listen").performClick()
            rule.waitForText("Can't reach Radio Bay Area.", substring = true)
        } finally {
            Stub.restart()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)) // the retry comes 8 s later
        waitFor("playing again") { player.isPlaying }
        assertEquals(null, radio.error)
    }
}

/** RadioController's rules: drift, an aged schedule, a player error, a pause while fetching. */
class RadioDriftTest : RadioJob() {
    @Test fun driftPastTheThresholdIsReseeked() {
        openRadio()
        listen()
        // The track before the one on air: the schedule cannot come round to it while the test runs.
        val onAir = player.currentMediaItemIndex
        player.seekTo((onAir + player.mediaItemCount - 1) % player.mediaItemCount, 0)
        waitFor("our seek") { player.currentMediaItemIndex != onAir }
        val before = seeksToSchedule
        advance(31)
        waitFor("the controller's seek back to the schedule") { seeksToSchedule > before }
        assertEquals(0, playerErrors) // the drift check, not an error's reconnect, brought it back
    }
}

class RadioResyncTest : RadioJob() {
    @Test fun agedScheduleIsFetchedAgainWithoutReloading() {
        openRadio()
        listen()
        val first = radio.schedule!!.fetchedAtMs
        advance(11 * 60)
        waitFor("a fresh schedule") { radio.schedule!!.fetchedAtMs > first }
        advance(2)
        assertEquals(1, playlistLoads) // the same items: the player keeps its playlist
        assertEquals(0, playerErrors) // the aged schedule, not an error's reconnect, was fetched again
    }
}

class RadioErrorRetryTest : RadioJob() {
    @Test fun playerErrorReconnects() {
        openRadio()
        listen()
        Stub.stop()
        try {
            player.stop() // drops the buffered tracks, so that prepare must fetch again
            player.prepare()
            waitFor("stream error", Duration.ofSeconds(60)) { radio.error == "Stream interrupted — reconnecting…" }
        } finally {
            Stub.restart()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("playing again") { player.isPlaying && radio.error == null }
    }
}

class RadioPauseDuringFetchTest : RadioJob() {
    @Test fun pauseWhileTheScheduleLoadsLeavesThePlayerIdle() {
        openRadio(tab = false)
        // A gate in front of the stub holds the schedule request until the pause is in, then redirects it there.
        val stub = System.getProperty("baymedia.server")
        val gate = ServerSocket(0)
        val release = CountDownLatch(1)
        thread {
            gate.accept().use { sock ->
                val path = sock.getInputStream().bufferedReader().readLine().split(" ")[1]
                release.await()
                sock.getOutputStream().write("HTTP/1.1 307 Temporary Redirect\r\nLocation: $stub$path\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
        System.setProperty("baymedia.server", "http://127.0.0.1:${gate.localPort}")
        RadioController.play()
        RadioController.pause()
        release.countDown()
        waitFor("the fetch is done") { radio.schedule != null }
        System.setProperty("baymedia.server", stub)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, player.mediaItemCount)
        assertEquals(false, player.playWhenReady)
        gate.close()
    }
}

package com.eltabex.baymedia

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.eltabex.baymedia.playback.PlaybackService
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stubs/ server in a process of its own; the app reaches it through the `baymedia.server` property. */
object Stub {
    private var process: Process? = null
    var port = 0
        private set

    fun start(companion: Boolean = true, fixedPort: Int = 0) {
        if (process?.isAlive == true) return
        val args = listOf("python3", "stubs/server.py", "--port", "$fixedPort") + if (companion) emptyList() else listOf("--no-companion")
        val p = ProcessBuilder(args).redirectErrorStream(true).start()
        port = p.inputStream.bufferedReader().readLine().removePrefix("port ").trim().toInt()
        System.setProperty("baymedia.server", "http://127.0.0.1:$port")
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        process = p
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
    }

    /** Starts again on the same port, as a server that comes back. */
    fun restart(companion: Boolean = true) = start(companion, port)
}

/** Pumps the main looper (and its clock) until [cond] holds. */
fun waitFor(what: String, timeout: Duration = Duration.ofSeconds(20), cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout.toMillis()
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

val app: Application get() = ApplicationProvider.getApplicationContext()

private var lastService: org.robolectric.android.controller.ServiceController<PlaybackService>? = null

/**
 * Starts the app as its host would: PlaybackService is created and its binder registered for the media3
 * session intent (Robolectric binds only what the run registers), then MainActivity is launched.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    lastService?.destroy() // the previous test's session, so that session ids stay unique
    val component = ComponentName(app, PlaybackService::class.java)
    val service = Robolectric.buildService(PlaybackService::class.java).create().also { lastService = it }.get()
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The activities the app asked the system to start since the last call, oldest first. */
fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

/** Scrolls the screen's lazy list until a node with [text] is composed. */
fun ComposeTestRule.scrollToText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction()).onFirst()
        .performScrollToNode(androidx.compose.ui.test.hasText(text))

/** Scrolls until [text] turns up, giving the list time to load further pages. */
fun ComposeTestRule.scrollUntilText(text: String) = waitUntil(20_000) { runCatching { scrollToText(text) }.isSuccess }

/** The WebViews on the activity's screen. */
fun webViews(scenario: ActivityScenario<MainActivity>): List<android.webkit.WebView> {
    val out = mutableListOf<android.webkit.WebView>()
    fun walk(v: android.view.View) {
        if (v is android.webkit.WebView) out += v
        if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    scenario.onActivity { walk(it.window.decorView) }
    return out
}

package com.eltabex.baymedia

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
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

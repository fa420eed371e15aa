/*
 * Tests the TV tab. tv() launches the app, selects the tab and waits for the channel name before
 * each test acts. The player is taken as the single WebView under the activity's decor view, and
 * its last loaded URL is compared with TV_STREAM_URL. Share and Website are read back through
 * startedIntents, oldest first. Full screen is checked in Compose, where Search and the TV tab
 * disappear, and in the window's status-bar insets, across activity recreation and a back press.
 */
package com.eltabex.baymedia

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.eltabex.baymedia.ui.tv.TV_STREAM_URL
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun tv() = launchApp().also {
        // isSelectable picks the tab rather than other "TV" text.
        rule.onNode(hasText("TV") and isSelectable()).performClick()
        rule.waitForText("Harbor Light Channel")
    }

    @Test fun detailsShowAndThePlayerLoadsTheStream() {
        val app = tv()
        rule.onNodeWithText("Official stream").assertExists()
        // single fails if the screen holds zero WebViews or more than one.
        assertEquals(TV_STREAM_URL, shadowOf(webViews(app).single()).lastLoadedUrl)
    }

    @Test fun shareAndWebsiteFireTheirIntents() {
        tv()
        rule.onNodeWithText("Share").performClick()
        rule.onNodeWithText("Website").performClick()
        // Oldest first, so share comes before web, matching the click order.
        val (share, web) = startedIntents()
        // Share goes through a chooser; the intent it carries sits in EXTRA_INTENT.
        @Suppress("DEPRECATION") val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("Watch Harbor Light Channel live\n$TV_STREAM_URL", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_VIEW to TV_STREAM_URL, web.action to web.data.toString())
    }

    @Test fun fullScreenHidesTheBarsAndBackRestoresThem() {
        val app = tv()
        fun systemBarsShown(): Boolean {
            var shown = false
            // onActivity runs the lambda before it returns, so shown is set when read.
            app.onActivity { shown = ViewCompat.getRootWindowInsets(it.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars()) }
            return shown
        }
        rule.onNodeWithText("Full screen").performClick()
        rule.waitForDescription("Exit full screen")
        rule.onNodeWithContentDescription("Search").assertDoesNotExist()
        rule.onNode(hasText("TV") and isSelectable()).assertDoesNotExist()
        assertEquals(false, systemBarsShown())
        // recreate rebuilds the activity as a rotation would; full screen must still be on
        // afterwards.
        app.recreate() // full screen outlives a rotation
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Exit full screen").assertExists()
        assertEquals(false, systemBarsShown())
        // Back leaves full screen while staying on TV: Search, the tab and the status bars all
        // return.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForDescription("Search")
        rule.onNode(hasText("TV") and isSelectable()).assertExists()
        assertEquals(true, systemBarsShown())
    }

    @Test fun newsRowOpensItsArticle() {
        tv()
        rule.waitForText("Bay Area transit adds late-night service")
        // performScrollTo because the row may start below the visible area.
        rule.onNodeWithText("Bay Area transit adds late-night service").performScrollTo().performClick()
        rule.waitForText("Example News")
    }
}

/*
 * Drives the news tab through the full app against the stub: the preselected California chip,
 * chips that change the list, paging to the end, search with and without matches, the article page
 * with its share and open intents, and the connection error with retry. news() enters through the
 * home tile and waits for the first post. search() opens the search from the top bar and types a
 * query.
 */
package com.eltabex.baymedia

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns the launched app so the article test can reach its WebViews.
     */
    private fun news() = launchApp().also {
        rule.onNodeWithText("Latest stories").performClick()
        rule.waitForText("San Jose opens a new community library")
    }

    private fun search(q: String) {
        rule.onNodeWithContentDescription("Search").performClick()
        rule.waitForText("San Jose opens a new community library")
        rule.onNode(hasSetTextAction()).performTextInput(q)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test fun listsThePostsWithCaliforniaSelected() {
        news()
        // isSelectable keeps the match to the chip in case the same text appears elsewhere.
        rule.onNode(hasText("California") and isSelectable()).assertIsSelected()
        rule.onNodeWithText("All News").assertExists()
        rule.onNodeWithText("LATEST").assertExists()
    }

    @Test fun chipsChangeTheList() {
        news()
        rule.onNodeWithText("Vancouver").performClick()
        rule.waitForText("Vancouver harbor festival lights up the bay")
        rule.onNodeWithText("San Jose opens a new community library").assertDoesNotExist()
        rule.onNode(hasText("All News") and isSelectable()).performClick()
        rule.waitForText("San Jose opens a new community library")
        rule.onNode(hasText("All News") and isSelectable()).assertIsSelected()
    }

    @Test fun scrollingToTheEndLoadsPageTwo() {
        news()
        // Scrolling far enough makes the list fetch page 2, the only place this post appears.
        rule.scrollUntilText("Cupertino students win a national spelling bee") // the 17th California post, on page 2
        rule.scrollUntilText("You're all caught up.")
    }

    @Test fun searchListsTheMatchingPosts() {
        launchApp()
        search("students")
        rule.waitForText("Cupertino students win a national spelling bee")
        rule.onNodeWithText("Search results").assertExists()
        rule.onNodeWithText("Oakland school wins state robotics prize").assertExists()
        rule.onNodeWithText("Cupertino students win a national spelling bee").assertExists()
        rule.onNodeWithText("San Jose opens a new community library").assertDoesNotExist()
        rule.onNodeWithText("LATEST").assertDoesNotExist()
    }

    @Test fun searchWithNoMatchSaysSo() {
        launchApp()
        search("zeppelin")
        // The curly quotes must match the screen text exactly.
        rule.waitForText("No articles match “zeppelin”.")
    }

    @Test fun articleShowsItsTitleAndMetaAndShares() {
        val app = news()
        rule.scrollToText("Bay Area transit adds late-night service")
        rule.onAllNodesWithText("Bay Area transit adds late-night service").onFirst().performClick()
        rule.waitForDescription("Share")
        // The article body is shown in a WebView loaded with loadDataWithBaseURL. The wait allows
        // up to 5 s for it to be created, and Robolectric's shadow then hands back the HTML it was
        // given.
        rule.waitUntil(5_000) { webViews(app).isNotEmpty() }
        val html = shadowOf(webViews(app).single()).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<h1>Bay Area transit adds late-night service</h1>"))
        assertTrue(html.contains("Daniel Reyes") && html.contains("1 min read") && html.contains("""<span class="cat">California</span>"""))
        rule.onNodeWithContentDescription("Share").performClick()
        rule.onNodeWithContentDescription("Open on news.example").performClick()
        // Taken in tap order: the share chooser first, then the view intent.
        val (share, open) = startedIntents()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser carries the real send intent as EXTRA_INTENT, and the typed getter used here
        // is deprecated, hence the suppression.
        @Suppress("DEPRECATION") val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Bay Area transit adds late-night service\nhttps://news.example/101/", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.ACTION_VIEW to "https://news.example/101/", open.action to open.data.toString())
    }

    @Test fun errorShowsRetryThatRecovers() {
        Stub.stop()
        try {
            launchApp()
            rule.onNodeWithText("Latest stories").performClick()
            // Matches describeNetworkError's general IOException text.
            rule.waitForText("Couldn't connect to the server.")
        } finally {
            // Restarted in finally, so the retry below and later tests reach a server even when
            // the wait fails.
            Stub.restart()
        }
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("San Jose opens a new community library")
    }
}

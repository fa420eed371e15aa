/*
 * Drives the whole app under Robolectric and the Compose test rule against a stub server started
 * once per class. Each test calls launchApp first. It then finds actions by content description
 * and tabs by a selectable, clickable label. Because screens load stub data asynchronously, each
 * step waits for a known string before acting. The tests cover the bars, each tab's own back
 * stack, and Search landing on a focused News search. They also check that About's three actions
 * start view, dial and sendto intents in click order.
 */
package com.eltabex.baymedia

import android.content.Intent
import androidx.compose.ui.test.assertIsFocused
import com.eltabex.baymedia.playback.RadioController
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell: bars, tabs with their own back stacks, search and About. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    companion object {
        /**
         * Runs before any test here; Stub.start returns early while its process is alive, so
         * classes in one JVM share the server.
         */
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    /**
     * Empty because launchApp starts MainActivity itself, after registering the playback service
     * binder.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Requiring click and selectable semantics keeps plain text with the same label, such as a
     * headline, from matching a tab.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.isSelectable())

    @Test fun barsTabsAndMiniPlayerShow() {
        launchApp()
        rule.onNodeWithContentDescription("Search").assertExists()
        rule.onNodeWithContentDescription("About").assertExists()
        listOf("Home", "Radio", "TV", "News", "Directory").forEach { tab(it).assertExists() }
        rule.onNodeWithContentDescription("Listen").assertExists()
    }

    @Test fun eachTabOpensItsScreenAndKeepsItsBackStack() {
        launchApp()
        tab("News").performClick()
        rule.waitForText("San Jose opens a new community library")
        // onFirst because the headline can be in more than one node.
        rule.onAllNodesWithText("San Jose opens a new community library").onFirst().performClick()
        rule.waitForText("Example News")
        tab("Directory").assertDoesNotExist() // a detail route has no bottom bar
        rule.onNodeWithContentDescription("Back").performClick()
        tab("Directory").performClick()
        rule.waitForText("Saffron House")
        rule.onNodeWithText("Saffron House").performClick()
        rule.waitForText("Northgate Guide")
        // onFirst because the station name may appear in several nodes; the click here is the mini
        // player's.
        rule.onAllNodesWithText(RadioController.STATION_NAME).onFirst().performClick() // the mini player opens the radio tab
        rule.waitForText("Up next")
        rule.onNodeWithContentDescription("Listen").assertDoesNotExist() // no mini player on the radio tab
        // Going back to Directory shows the listing still open, so the tab kept its stack while
        // Radio was shown.
        tab("Directory").performClick()
        rule.waitForText("Northgate Guide") // the Directory tab kept its listing
        rule.onNodeWithContentDescription("Back").performClick()
        // After Back, the directory's list screen appears, so the detail sat on this tab's stack.
        rule.waitForText("Parthian City Directory")
        tab("TV").performClick()
        rule.waitForText("Harbor Light Channel")
        tab("Radio").performClick()
        rule.waitForText("Up next")
        tab("Home").performClick()
        rule.waitForText("Latest stories")
    }

    @Test fun searchFromHomeOpensTheFocusedNewsSearch() {
        launchApp()
        rule.onNodeWithContentDescription("Search").performClick()
        rule.waitForText("Search articles, topics, events…")
        // The field must already hold focus, so typing needs no extra tap.
        rule.onNode(hasSetTextAction()).assertIsFocused()
        // Search switches the selected tab to News.
        rule.onNode(hasText("News") and isSelected()).assertExists()
    }

    @Test fun aboutActionsFireTheirIntents() {
        launchApp()
        rule.onNodeWithContentDescription("About").performClick()
        rule.onNodeWithText("Website").performClick()
        rule.onNodeWithText("+1 (555) 555-0100").performClick()
        rule.onNodeWithText("info@media.example").performClick()
        // startedIntents drains the queue oldest first, so this list follows the order of the
        // three clicks.
        assertEquals(
            listOf(Intent.ACTION_VIEW to "https://media.example", Intent.ACTION_DIAL to "tel:+15555550100",
                Intent.ACTION_SENDTO to "mailto:info@media.example"),
            startedIntents().map { it.action to it.data.toString() },
        )
        rule.onNodeWithText("Close").performClick()
        // "Contact us" disappears once Close dismisses About.
        rule.onNodeWithText("Contact us").assertDoesNotExist()
    }
}

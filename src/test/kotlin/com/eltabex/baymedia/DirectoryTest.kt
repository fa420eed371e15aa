/*
 * Runs the directory tab's UI checks through the whole app, written once in an abstract class and
 * run once per stub mode. Each subclass starts the stub in its own BeforeClass, so the inherited
 * tests see that subclass's data source, and each subclass adds the checks only its mode supports.
 * Every test begins with directory(), which launches the app, taps the Directory tab and waits for
 * the count of 17 before acting.
 */
package com.eltabex.baymedia

import android.content.Intent
import androidx.compose.ui.test.assertIsFocused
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The directory's jobs, run against each stub mode by the subclasses below. */
abstract class DirectoryJobs {
    /**
     * An empty rule launches nothing itself, so launchApp() opens the app, and a test can close it
     * and launch again.
     */
    @get:Rule val rule = createEmptyComposeRule()

    protected fun directory() = launchApp().also {
        // isSelectable picks the navigation tab over any other node with the same text.
        rule.onNode(hasText("Directory") and isSelectable()).performClick()
        rule.waitForText("17 businesses")
    }

    @Test fun listsTheBusinessesWithTheirCount() {
        directory()
        rule.onNodeWithText("Saffron House").assertExists()
    }

    @Test fun searchNarrowsTheList() {
        directory()
        rule.onNode(hasSetTextAction()).performTextInput("kabob")
        // Only one editable node is expected on screen, and the IME action submits the typed
        // query.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText("1 businesses")
        rule.onNodeWithText("Golden Gate Kabob").assertExists()
        rule.onNodeWithText("Saffron House").assertDoesNotExist()
    }

    @Test fun topBarSearchFocusesTheField() {
        directory()
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).assertIsFocused()
        rule.onNodeWithText("Parthian City Directory").assertExists()
    }

    @Test fun listingDetailsAndTheirActions() {
        directory()
        rule.onNodeWithText("Saffron House").performClick()
        rule.waitForText("123 Main St, San Jose, CA 95112")
        rule.onAllNodesWithText("Persian kitchen and tea room", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Call").performClick()
        rule.onNodeWithText("Route").performClick()
        // The text appears more than once on the page, so the first match is tapped.
        rule.onAllNodesWithText("Website").onFirst().performClick()
        rule.onNodeWithText("hello@saffron-house.example").performScrollTo().performClick()
        // The four intents are compared in click order, each as its action and data string, and
        // the map label arrives percent-encoded.
        assertEquals(
            listOf(Intent.ACTION_DIAL to "tel:+14085551000", Intent.ACTION_VIEW to "geo:37.3382,-121.8863?q=37.3382,-121.8863(Saffron%20House)",
                Intent.ACTION_VIEW to "https://saffron-house.example/", Intent.ACTION_SENDTO to "mailto:hello@saffron-house.example"),
            startedIntents().map { it.action to it.data.toString() },
        )
    }

    @Test fun favouriteOutlivesARestart() {
        val first = directory()
        rule.onNodeWithText("Pars Market").performClick()
        rule.waitForDescription("Save")
        rule.onNodeWithContentDescription("Save").performClick()
        rule.onNodeWithContentDescription("Remove favorite").assertExists()
        // The first launch is closed before the second, so the mark is checked again on a freshly
        // launched screen.
        first.close()
        directory()
        rule.onNodeWithContentDescription("Favorite").assertExists() // the mark on its card
        rule.onNodeWithText("Pars Market").performClick()
        rule.waitForDescription("Remove favorite")
    }

    @Test fun growthCardEmailsTheRequest() {
        directory()
        rule.scrollToText("Add Listing")
        rule.onNodeWithText("Add Listing").performClick()
        // single() also fails if the tap started no intent or more than one.
        val mail = startedIntents().single()
        assertEquals(Intent.ACTION_SENDTO to "mailto:info@media.example", mail.action to mail.data.toString())
        assertEquals("Request to Add My Business to the Business Directory", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}

/** Companion plugin installed. */
@RunWith(RobolectricTestRunner::class)
class DirectoryTest : DirectoryJobs() {
    companion object {
        @JvmStatic @org.junit.BeforeClass fun stub() = Stub.start(companion = true)
    }

    @Test fun categoryChipFilters() {
        directory()
        rule.onNodeWithText("Health").performClick()
        // The chip narrows the count to 4, and a listing from another category drops out.
        rule.waitForText("4 businesses")
        rule.onNodeWithText("Cypress Family Dental").assertExists()
        rule.onNodeWithText("Saffron House").assertDoesNotExist()
    }
}

/** No companion plugin (404): the sitemap, with each card enriched from its page. */
@RunWith(RobolectricTestRunner::class)
class DirectorySitemapTest : DirectoryJobs() {
    companion object {
        @JvmStatic @org.junit.BeforeClass fun stub() = Stub.start(companion = false)
    }

    @Test fun sitemapCardFillsInFromItsPage() {
        directory()
        rule.scrollToText("Karimi Law Group")
        // The wait is needed because the address shows up only after the card's page has been
        // fetched.
        rule.waitForText("88 Market St, San Francisco, CA 94105") // the address comes from the page
        rule.scrollUntilText("Rumi Books & Café") // the sitemap's "Rumi Books", retitled from the page
        rule.onNodeWithText("Rumi Books").assertDoesNotExist()
    }
}

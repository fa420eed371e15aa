/*
 * Drives the home screen through the full app against the stub: tiles that switch tabs, the radio
 * card, the TV teaser, news and listing cards, a service card's contact sheet, and the listings
 * error with its retry. Every test starts from home(), which launches the app and waits for a tile
 * label before acting.
 */
package com.eltabex.baymedia

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun home() {
        launchApp()
        rule.waitForText("Latest stories")
    }

    @Test fun tilesSwitchToTheirTabs() {
        home()
        // Each tile is paired with a text only its tab shows. Going back through the Home tab and
        // waiting for the tile lets the next pair start from home again.
        listOf("Listen live" to "Up next", "Watch live" to "Harbor Light Channel", "Latest stories" to "Search articles, topics, events…",
            "Local businesses" to "Parthian City Directory").forEach { (tile, shows) ->
            rule.onNodeWithText(tile).performClick()
            rule.waitForText(shows)
            rule.onNodeWithText("Home").performClick()
            rule.waitForText(tile)
        }
    }

    @Test fun radioCardShowsLikesAndListenFlipsToPause() {
        home()
        rule.waitForText("41 likes")
        rule.onNodeWithText("Listen").performClick()
        rule.waitForText("Pause")
    }

    @Test fun tvTeaserOpensTv() {
        home()
        // Text matching is case-sensitive, so "Watch Live" finds the teaser rather than the "Watch
        // live" tile.
        rule.scrollToText("Watch Live")
        rule.onNodeWithText("Watch Live").performClick()
        rule.waitForText("Harbor Light Channel")
    }

    @Test fun latestNewsOpensItsArticle() {
        home()
        rule.scrollToText("Farmers markets see record spring crowds")
        rule.onNodeWithText("Farmers markets see record spring crowds").performClick()
        rule.waitForText("Example News")
    }

    @Test fun threeListingsAndOneOpens() {
        home()
        rule.scrollToText("Karimi Law Group")
        rule.onNodeWithText("Saffron House").assertExists()
        rule.onNodeWithText("Pars Market").assertExists()
        // The list was scrolled to the third listing first, so the absence of a listing outside
        // the three is not just a card off screen.
        rule.onNodeWithText("Cypress Family Dental").assertDoesNotExist()
        rule.onNodeWithText("Karimi Law Group").performClick()
        rule.waitForText("Immigration and business law")
    }

    @Test fun serviceCardOpensItsSheetWithEmailAndCall() {
        home()
        rule.scrollToText("Website Design & Development")
        rule.onNodeWithText("Website Design & Development").performClick()
        rule.waitForText("Email Us")
        rule.onNodeWithText("Email Us").performClick()
        rule.onNodeWithText("Call").performClick()
        // Destructuring needs at least two started intents and takes them in tap order, mail then
        // call.
        val (mail, call) = startedIntents()
        assertEquals(Intent.ACTION_SENDTO to "mailto:info@silverkite.example", mail.action to mail.data.toString())
        assertEquals("Service Request: Website Design & Development", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(Intent.ACTION_DIAL to "tel:+15555550100", call.action to call.data.toString())
    }

    @Test fun listingsErrorAndRetry() {
        Stub.stop()
        try {
            launchApp()
            rule.scrollToText("Couldn't load listings")
        } finally {
            // The restart sits in finally, so a failed wait still leaves a server for the retry
            // and for later tests.
            Stub.restart()
        }
        rule.onNodeWithText("Retry").performClick()
        rule.scrollUntilText("Saffron House")
        rule.onNodeWithText("Couldn't load listings").assertDoesNotExist()
    }
}

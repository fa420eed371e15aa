/*
 * Launches the app against the stub and prints the home screen's text and content descriptions,
 * before and after scrolling, to the test log. screen walks the unmerged semantics tree depth
 * first, so lines come out in tree order. Descriptions are bracketed to set them apart from text.
 * The asserts then check only a few strings from each capture.
 */
package com.eltabex.baymedia

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity under Robolectric against the stub; prints what the first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun homeScreenShowsTheStubsData() {
        launchApp()
        // "41 likes" is stub data, so waiting for it means the first screen has loaded.
        rule.waitForText("41 likes")
        fun screen(): List<String> {
            val lines = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
                n.children.forEach(::walk)
            }
            // The unmerged tree lists text inside merged nodes, such as buttons, separately.
            walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            return lines
        }
        val first = screen()
        println("── The first screen (stub at ${System.getProperty("baymedia.server")}) ──\n" + first.joinToString("\n"))
        // scrollUntilText retries while further pages of the list load.
        rule.scrollUntilText("Karimi Law Group")
        val below = screen()
        println("── Scrolled to the news and the directory ──\n" + below.joinToString("\n"))
        assertTrue("Home" in first && "Listen" in first && "41 likes" in first)
        assertTrue("Bay Area transit adds late-night service" in below && "Saffron House" in below)
    }
}

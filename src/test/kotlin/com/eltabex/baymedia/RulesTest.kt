/*
 * Tests rules that need no server: ListingPageParser.parse run against one fixed base Listing, and
 * RadioSchedule.positionAt on a two-track playlist. Each parser test passes head and body
 * fragments through parse, which wraps them in a minimal page. It then checks which candidate
 * value the parser picked, or that the value from base survived. base is only read, so the tests
 * share no mutable state.
 */
package com.eltabex.baymedia

import com.eltabex.baymedia.data.Listing
import com.eltabex.baymedia.data.ListingPageParser
import com.eltabex.baymedia.data.RadioSchedule
import com.eltabex.baymedia.data.RadioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules that need no server: the listing page parser's fallbacks and the broadcast clock. */
class RulesTest {
    /**
     * The values tests look for later: the title, the image URL, categories ["Old"] and location
     * "Old Town" must come back unchanged when the page offers nothing better, and enriched starts
     * false.
     */
    private val base = Listing(
        1, "Base Title", "https://directory.example/listing/x/", "", "", "https://img/base.png", null, null, null, null,
        null, null, null, null, null, null, false, listOf("Old"), "Old Town", enriched = false,
    )

    /**
     * Each test gives only the markup it needs; head defaults to empty, so body-only cases get a
     * bare head.
     */
    private fun parse(body: String, head: String = "") = ListingPageParser.parse(base, "<html><head>$head</head><body>$body</body></html>")

    @Test fun parserSkipsTheSitesOwnPhoneAndEmail() {
        // The site's own number is dropped in both its +15555550123 and (555) 555-0123 forms, and
        // the five-digit tel is too short. The first remaining tel link is percent-decoded to "+1
        // 408 555 1000". The mailto loses its ?subject query.
        val l = parse(
            """<a href="tel:+15555550123">us</a><a href="tel:(555) 555-0123">us</a><a href="tel:12345">short</a>
               <a href="tel:+1%20408%20555%201000">them</a><a href="mailto:info@northgatecity.example">us</a>
               <a href="mailto:owner@shop.example?subject=hi">them</a>""",
        )
        assertEquals("+1 408 555 1000", l.phone)
        assertEquals("owner@shop.example", l.email)
    }

    @Test fun parserTakesCoordinatesOnlyAsAPair() {
        // JSON-LD geo with only a latitude is ignored, so the data-lat/data-lng pair supplies both
        // values.
        val halfGeo = """<script type="application/ld+json">{"@type":"LocalBusiness","geo":{"latitude":37.5}}</script>"""
        val l = parse("""<div data-lat="37.3382" data-lng="-121.8863"></div>""", halfGeo)
        assertEquals(37.3382 to -121.8863, l.lat to l.lng)
        // The @lat,lng pair in the map link wins over the loose "1.5, 2.5" in the text.
        val map = parse("""<a href="https://maps.example/@40.7128,-74.0060,12z">map</a> at 1.5, 2.5""")
        assertEquals(40.7128 to -74.0060, map.lat to map.lng)
        // 0.0,0.0 counts as no position, so both stay null rather than pointing at zero.
        val zero = parse("""<div data-lat="0.0" data-lng="0.0"></div>""")
        assertNull(zero.lat)
        assertNull(zero.lng)
    }

    @Test fun parserFallsBackForAddressAndWebsite() {
        // The blank telephone and the url on the site's own host are both passed over. The address
        // comes from the percent-decoded daddr link, and the website from the link with the
        // website class.
        val ld = """<script type="application/ld+json">{"@graph":[{"@type":"LocalBusiness","telephone":" ","url":"https://northgatecity.example/x"}]}</script>"""
        val l = parse(
            """<a href="https://maps.example/?daddr=12%20New%20Rd,%20San%20Jose,%20CA">go</a>
               <a class="btn website" href="https://shop.example/">site</a>""",
            ld,
        )
        assertEquals("12 New Rd, San Jose, CA", l.address)
        assertEquals("https://shop.example/", l.website)
        // A daddr that holds coordinates is no address, so the lp-address block is used instead.
        val block = parse("""<a href="?daddr=37.1,-121.2">x</a><p class="lp-address">77 Oak St, Campbell</p>""")
        assertEquals("77 Oak St, Campbell", block.address)
        // The structured parts are joined with ", ", and the blank postal code is skipped.
        val structured = parse("", """<script type="application/ld+json">{"@type":"LocalBusiness","address":{"streetAddress":"1 A St","addressLocality":"Oakland","postalCode":" "}}</script>""")
        assertEquals("1 A St, Oakland", structured.address)
    }

    @Test fun parserCleansTheTitleAndKeepsBaseValuesItCannotFind() {
        // The en-dash suffix is cut away.
        assertEquals("Al-Noor Bakery", parse("", """<meta property="og:title" content="Al-Noor Bakery – Directory | Northgate">""").title)
        // The " - " part stays, shown joined by " | ", and the trailing " | Directory" is dropped.
        assertEquals("Joe's Pizza | Best Slices", parse("", "<title>Joe's Pizza - Best Slices | Directory</title>").title)
        val bare = parse("")
        assertEquals("Base Title", bare.title)
        assertEquals(listOf("Old"), bare.categories)
        assertEquals("Old Town", bare.location)
        assertEquals("https://img/base.png", bare.imageUrl)
    }

    @Test fun positionLoopsOverThePlaylistAndHoldsBeforeTheDayStarts() {
        // The schedule starts at 1_000_000 ms, and one loop is 30 s + 60 s = 90 s. At +45 s, 45 −
        // 30 = 15 s into track 1. At +100 s, 100 mod 90 = 10 s into track 0.
        val s = RadioSchedule(1_000_000L, 0L, true, listOf(RadioTrack("a", "u", 30.0), RadioTrack("b", "u", 60.0)), 0L)
        assertEquals(1 to 15_000L, s.positionAt(1_000_000L + 45_000L))
        assertEquals(0 to 10_000L, s.positionAt(1_000_000L + 100_000L)) // 100 s wraps to 10 s
        // A time before the start holds at track 0, offset 0; an empty playlist gives null.
        assertEquals(0 to 0L, s.positionAt(0L))
        assertNull(RadioSchedule(0L, 0L, true, emptyList(), 0L).positionAt(5L))
    }
}

/*
 * Checks DirectoryRepository while the stub runs without its companion, so listings come from the
 * sitemap alone. The first page holds base entries titled from their slugs, with no categories.
 * enrich fetches and parses a listing's page, and cached returns that result by id. listing(id)
 * parses the page of an entry not enriched yet. The repository is an object, so its state carries
 * across calls in this test.
 */
package com.eltabex.baymedia

import com.eltabex.baymedia.data.DirectoryRepository
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DirectoryRepository when the companion plugin answers 404: the sitemap and page enrichment. */
@RunWith(RobolectricTestRunner::class)
class SitemapDataTest {
    companion object {
        /**
         * companion = false makes the stub run with --no-companion.
         */
        @JvmStatic @BeforeClass fun stub() = Stub.start(companion = false)
    }

    @Test fun sitemapGivesBaseEntriesAndPagesEnrichThem() = runBlocking {
        val page = DirectoryRepository.listings(1)
        // 15 items on page 1, 2 pages and 17 listings in all.
        assertEquals(listOf(15, 2, 17), listOf(page.items.size, page.totalPages, page.total))
        val base = page.items.first { it.link.endsWith("/listing/rumi-books/") }
        assertEquals("Rumi Books", base.title) // from the slug
        assertFalse(base.enriched)
        assertTrue(base.imageUrl!!.endsWith("/img/listing-505.png"))
        assertTrue(DirectoryRepository.categories().isEmpty())
        // Search matches "kabob" against "Kabob" in a title, so case is ignored.
        assertEquals(listOf("Golden Gate Kabob"), DirectoryRepository.listings(1, search = "kabob").items.map { it.title })

        // a fetch whose caller leaves is no failure: the next call fetches the page
        launch(start = CoroutineStart.UNDISPATCHED) { DirectoryRepository.enrich(base) }.cancelAndJoin()
        val full = DirectoryRepository.enrich(base)
        assertEquals("Rumi Books & Café", full.title)
        assertEquals(
            listOf("+1 408 555 1005", "hello@rumi-books.example", "https://rumi-books.example/", "1520 Shattuck Ave, Berkeley, CA 94709"),
            listOf(full.phone, full.email, full.website, full.address),
        )
        assertEquals(37.8797 to -122.269, full.lat to full.lng)
        assertEquals(4.9 to 57, full.rating to full.reviews)
        assertEquals(listOf("Shopping") to "Berkeley", full.categories to full.location)
        // The enriched value is what the cache now holds for that id.
        assertEquals(full, DirectoryRepository.cached(base.id))

        // a listing no card has enriched yet is parsed from its page when it is opened
        val other = page.items.first { it.link.endsWith("/listing/pars-market/") }
        assertEquals("450 El Camino Real, Sunnyvale, CA 94087", DirectoryRepository.listing(other.id)?.address)
    }
}

/*
 * Calls the news, directory and radio repositories and two view models directly under Robolectric,
 * against the local stub started once for the class. The assertions pin exact counts, titles and
 * orders from the stub's fixed data, so a change in that data or in how fields are mapped fails
 * here. The view-model tests poll their state with waitFor instead of joining coroutines.
 * HomeViewModel begins loading when it is built, while NewsViewModel waits for start().
 */
package com.eltabex.baymedia

import com.eltabex.baymedia.data.DirectoryRepository
import com.eltabex.baymedia.data.NewsRepository
import com.eltabex.baymedia.data.RadioRepository
import com.eltabex.baymedia.ui.NewsViewModel
import com.eltabex.baymedia.ui.home.HomeViewModel
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories and view models against the stub (companion plugin on). */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = Stub.start()
    }

    @Test fun newsPostsMapTheWordPressFields() = runBlocking {
        val page = NewsRepository.posts(1)
        // The four values are packed into one list so a mismatch shows all of them at once: 15
        // items on page 1 of 2, with 24 posts in all.
        assertEquals(listOf(15, 1, 2, 24), listOf(page.items.size, page.page, page.totalPages, page.total))
        val a = page.items.first()
        assertEquals("San Jose opens a new community library", a.title)
        assertEquals("The new branch offers Persian books and weekend classes for children.", a.excerpt)
        assertEquals("California", a.category)
        assertEquals("Sara Ahmadi", a.author)
        // The expected instant is built from the same local time read as UTC, so the check does
        // not depend on the device's zone.
        assertEquals(LocalDateTime.parse("2026-11-28T08:30:00").toInstant(ZoneOffset.UTC).toEpochMilli(), a.publishedAtMs)
        assertTrue(a.imageUrl!!.endsWith("/img/post-100.png"))
        assertTrue(a.contentHtml.startsWith("<p>"))
        // Search and category are combined in one request, and the ids are sorted so the server's
        // order does not matter.
        assertEquals(listOf(104, 116), NewsRepository.posts(1, search = "students", categoryId = 4).items.map { it.id }.sorted())
        // a post that no list has cached comes from /posts/{id}
        assertEquals("Site maintenance notice", NewsRepository.post(123)?.title)
    }

    @Test fun newsPagePastTheLastIsAnEmptyFinalPage() = runBlocking {
        // A page past totalPages, here 3 of 2, comes back as an empty last page rather than an
        // error.
        val p = NewsRepository.posts(3)
        assertTrue(p.items.isEmpty())
        assertFalse(p.hasMore)
    }

    @Test fun newsCategoriesDropUncategorizedAndKeepServerOrder() = runBlocking {
        val cats = NewsRepository.categories()
        assertEquals(listOf("California", "Vancouver", "World", "Culture"), cats.map { it.name })
        assertEquals(listOf(17, 3, 2, 1), cats.map { it.count })
        assertEquals("california", cats.first().slug)
    }

    @Test fun directoryFromTheCompanionPlugin() = runBlocking {
        val cats = DirectoryRepository.categories()
        assertEquals(listOf("Restaurants" to 5, "Health" to 4, "Legal" to 4, "Shopping" to 4), cats.map { it.name to it.count })
        val page = DirectoryRepository.listings(1)
        assertEquals(listOf(15, 2, 17), listOf(page.items.size, page.totalPages, page.total))
        val l = page.items.first()
        assertEquals("Saffron House", l.title)
        assertEquals("<p>Saffron House serves the Bay Area community. Persian kitchen and tea room.</p>", l.contentHtml)
        assertEquals("San Jose", l.location)
        assertEquals(listOf("Restaurants"), l.categories)
        assertEquals(listOf("Golden Gate Kabob"), DirectoryRepository.listings(1, search = "kabob").items.map { it.title })
        assertEquals(4, DirectoryRepository.listings(1, categoryId = 12).total)
        assertEquals("Kourosh Immigration", DirectoryRepository.listing(516)?.title)
        assertNull(DirectoryRepository.listing(999))
    }

    @Test fun radioScheduleAndLikes() = runBlocking {
        val s = RadioRepository.schedule()
        assertEquals(listOf("Morning on the Bay", "Saffron Strings", "Harbor Lights", "Evening Tar"), s.items.map { it.title })
        assertEquals(listOf(40.0, 50.0, 60.0, 45.0), s.items.map { it.durationSec })
        assertTrue(s.items[2].url.endsWith("/audio/2.wav"))
        // The day start is a whole multiple of 86,400,000 ms, that is, a UTC midnight.
        assertEquals(0L, s.dayStartMs % 86_400_000L)
        assertTrue(s.loop)
        assertNotNull(s.positionAt())
        val before = RadioRepository.likes()
        val after = RadioRepository.like()
        // Measured against the count read just before, so the check holds however many likes
        // earlier tests left on the stub.
        assertEquals(before.count + 1, after.count)
        assertTrue(after.liked)
    }

    @Test fun homeViewModelFillsBothSections() {
        val vm = HomeViewModel()
        waitFor("home loaded") { !vm.state.value.newsLoading && !vm.state.value.listingsLoading }
        assertEquals(8, vm.state.value.news.size)
        assertEquals(listOf("Saffron House", "Pars Market", "Karimi Law Group"), vm.state.value.listings.map { it.title })
        assertFalse(vm.state.value.listingsError)
    }

    @Test fun pagedViewModelPinsCaliforniaAndPagesToTheEnd() {
        val vm = NewsViewModel()
        vm.start()
        waitFor("first page") { vm.state.value.page == 1 }
        with(vm.state.value) {
            assertEquals(listOf("California", "Vancouver", "World", "Culture"), categories.map { it.name })
            // Category 4 is chosen by start() itself, before any call to selectCategory.
            assertEquals(4, categoryId)
            assertEquals(listOf(15, 17, 2), listOf(items.size, total, totalPages))
        }
        vm.loadMore()
        waitFor("second page") { vm.state.value.page == 2 }
        assertEquals(17, vm.state.value.items.size)
        // The second page brings the list to 17 items, equal to total, so no further page is
        // offered.
        assertFalse(vm.state.value.canLoadMore)
        vm.selectCategory(null)
        waitFor("all news") { !vm.state.value.loading && vm.state.value.total == 24 }
        assertEquals(1, vm.state.value.page)
        // a category picked while the next page loads: that page is dropped and paging goes on
        vm.loadMore()
        // Picked right after loadMore. The wait for total 17 with canLoadMore true shows that the
        // list is back on the category's first page and has not kept the dropped page.
        vm.selectCategory(4)
        waitFor("California again") { !vm.state.value.loading && vm.state.value.total == 17 }
        assertTrue(vm.state.value.canLoadMore)
    }

    @Test fun pagedViewModelShowsAnErrorAndRecovers() {
        val vm = NewsViewModel()
        vm.start()
        waitFor("first page") { vm.state.value.page == 1 }
        Stub.stop()
        try {
            vm.reload()
            waitFor("error") { vm.state.value.error != null }
            assertFalse(vm.state.value.canLoadMore)
            assertEquals(15, vm.state.value.items.size) // the old page stays
        } finally {
            // Restarted in finally so that later tests still find a server when an assertion above
            // fails.
            Stub.restart()
        }
        vm.reload()
        waitFor("recovered") { !vm.state.value.loading }
        assertNull(vm.state.value.error)
    }
}

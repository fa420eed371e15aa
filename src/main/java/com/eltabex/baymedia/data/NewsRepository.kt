/*
 * Fetches WordPress posts and categories with Http.getJson and turns each post's JSON into an
 * Article through parsePost. Every parsed article goes into an in-memory map keyed by id. Because
 * posts() fills that map, post() and cached() can answer from memory for articles already listed.
 * Page totals come from WordPress response headers, with an estimate when the headers are absent.
 */
package com.eltabex.baymedia.data

import android.net.Uri
import com.eltabex.baymedia.util.parseWpDate
import com.eltabex.baymedia.util.stripHtml
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.ConcurrentHashMap

/** Fetches news from the WordPress REST API and maps it to [Article]/[Category]. */
object NewsRepository {

    private val base = "https://news.example"
    /**
     * Concurrent map because coroutines may write to it at the same time; entries are only added
     * or overwritten, never evicted.
     */
    private val cache = ConcurrentHashMap<Int, Article>()

    /**
     * Answers only from what posts() or post() already stored, without any network call.
     */
    fun cached(id: Int): Article? = cache[id]

    suspend fun posts(page: Int = 1, search: String? = null, categoryId: Int? = null, perPage: Int = 15): Page<Article> {
        val url = Uri.parse("$base/posts").buildUpon()
            .appendQueryParameter("per_page", perPage.toString())
            .appendQueryParameter("page", page.toString())
            .appendQueryParameter("_embed", "1")
            .apply {
                // A blank search is left out entirely instead of sending an empty term.
                if (!search.isNullOrBlank()) appendQueryParameter("search", search.trim())
                if (categoryId != null) appendQueryParameter("categories", categoryId.toString())
            }
            .build().toString()
        // A 400 past the first page means we ran beyond the last page: return an empty final page.
        val res = try { Http.getJson(url) } catch (e: HttpException) {
            // For example, a 400 on page 4 yields Page(empty, 4, 3, 0), whose hasMore is false
            // because 4 < 3 fails.
            if (e.code == 400 && page > 1) return Page(emptyList(), page, page - 1, 0) else throw e
        }
        // Elements without a numeric id are skipped instead of failing the whole page.
        val items = (res.body.arr() ?: emptyList()).mapNotNull { parsePost(it) }
        items.forEach { cache[it.id] = it }
        // Without the header, a short page counts as the last one: with perPage 15, 9 items on
        // page 2 gives 2, while 15 items gives 3, so hasMore stays true until a short page
        // arrives.
        val totalPages = res.headers["x-wp-totalpages"]?.toIntOrNull()
            ?: if (items.size < perPage) page else page + 1
        val total = res.headers["x-wp-total"]?.toIntOrNull() ?: items.size
        return Page(items, page, totalPages, total)
    }

    suspend fun post(id: Int): Article? {
        // A cache hit returns the stored article unchanged, so this path never refreshes it from
        // the server.
        cache[id]?.let { return it }
        val res = Http.getJson("$base/posts/$id?_embed=1")
        // Only a successfully parsed article is cached; JSON without an id returns null.
        return parsePost(res.body)?.also { cache[it.id] = it }
    }

    suspend fun categories(): List<Category> {
        // Makes one request for at most 100 categories, ordered by post count, with no further
        // paging.
        val res = Http.getJson("$base/categories?per_page=100&orderby=count&order=desc&hide_empty=true")
        return (res.body.arr() ?: emptyList()).mapNotNull { c ->
            val id = c.get("id").int() ?: return@mapNotNull null
            val name = c.get("name").str()?.stripHtml().orEmpty()
            // Drops categories whose stripped name is blank or equals "Uncategorized" in any case.
            if (name.isBlank() || name.equals("Uncategorized", ignoreCase = true)) return@mapNotNull null
            Category(id, name, c.get("count").int() ?: 0, c.get("slug").str().orEmpty())
        }
    }

    private fun parsePost(p: JsonElement): Article? {
        val id = p.get("id").int() ?: return null
        val embedded = p.get("_embedded")
        // Image fallback order is medium_large, then large, then the original source_url, then the
        // jetpack field; a blank final value becomes null.
        val image = embedded.get("wp:featuredmedia").get(0).let { m ->
            m.get("media_details").get("sizes").get("medium_large").get("source_url").str()
                ?: m.get("media_details").get("sizes").get("large").get("source_url").str()
                ?: m.get("source_url").str()
        } ?: p.get("jetpack_featured_media_url").str().orEmpty().ifBlank { null }
        // wp:term holds one array per taxonomy; flattening it lets the first category-taxonomy
        // term be found.
        val terms = (embedded.get("wp:term").arr() ?: emptyList()).flatMap { it.arr() ?: emptyList() }
        val categoryName = terms.firstOrNull { it.get("taxonomy").str() == "category" }?.get("name").str()?.stripHtml()
        val author = embedded.get("author").get(0).get("name").str()
        val contentHtml = p.get("content").rendered()
        val words = contentHtml.stripHtml().split(' ', '\n').count { it.isNotBlank() }
        return Article(
            id = id,
            title = p.get("title").rendered().stripHtml(),
            excerpt = p.get("excerpt").rendered().stripHtml().removeSuffix("[…]")
                .removeSuffix("[&hellip;]").trim(),
            contentHtml = contentHtml,
            link = p.get("link").str().orEmpty(),
            imageUrl = image,
            publishedAtMs = parseWpDate(p.get("date_gmt").str(), p.get("date").str()),
            category = categoryName,
            author = author,
            readMinutes = (words / 200).coerceAtLeast(1),
        )
    }
}

package com.eltabex.baymedia.data

import android.net.Uri
import com.eltabex.baymedia.util.stripHtml
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonElement

/**
 * Directory of listings with two fetch strategies, picked per request:
 *
 *  1. **Companion plugin** (`/wp-json/baymedia/v1/`) — JSON listings and
 *     categories straight from the server.
 *
 *  2. **Sitemap fallback** — if the companion isn't installed (404), walk
 *     `listing-sitemap.xml` (+ siblings). The sitemap image:loc + URL slug give
 *     a cheap base entry; details then come from the rendered page (see
 *     [enrich]).
 *
 * Detail fetches ([enrich]) run through a concurrency gate.
 */
object DirectoryRepository {

    private val root = "https://directory.example/wp-json"

    private val cache = ConcurrentHashMap<Int, Listing>() // base + enriched, keyed by id
    @Volatile private var sitemap: List<Listing>? = null       // base entries (cheap)
    @Volatile private var sitemapLoadedAt = 0L
    private val sitemapLock = kotlinx.coroutines.sync.Mutex()

    private val _enriched = MutableStateFlow<Map<Int, Listing>>(emptyMap())
    val enriched: StateFlow<Map<Int, Listing>> = _enriched.asStateFlow()

    // After the first 404 from the companion we don't keep retrying it.
    @Volatile private var companionAvailable: Boolean? = null

    fun cached(id: Int): Listing? = _enriched.value[id] ?: cache[id]

    // ─── public paged listing API (List tab) ──────────────────────────────

    suspend fun listings(
        page: Int = 1,
        search: String? = null,
        categoryId: Int? = null,
        perPage: Int = 15,
    ): Page<Listing> {
        if (companionAvailable != false) {
            try {
                val res = companionListings(page, search, categoryId, perPage)
                companionAvailable = true
                return res
            } catch (e: HttpException) {
                if (e.code != 404) throw e
                companionAvailable = false // plugin not installed → fall through
            }
        }
        return sitemapListings(page, search, perPage)
    }

    suspend fun listing(id: Int): Listing? {
        _enriched.value[id]?.let { return it }
        cache[id]?.let { if (it.enriched) return it }
        // Prefer the precise single-listing endpoint when the companion is
        // present; fall back to parsing the rendered page.
        if (companionAvailable == true) {
            try {
                val r = Http.getJson("$root/baymedia/v1/listings/$id")
                return parseCompanion(r.body)?.also { cache[it.id] = it }
            } catch (e: HttpException) {
                if (e.code != 404) throw e
            }
        }
        val base = cache[id] ?: return null
        return enrich(base, force = true)
    }

    suspend fun categories(): List<Category> {
        if (companionAvailable == false) return emptyList()
        // Only "endpoint not installed" (404) yields an EMPTY list; any other
        // HTTP failure is rethrown.
        val r = try {
            Http.getJson("$root/baymedia/v1/listing-categories")
        } catch (e: HttpException) {
            if (e.code == 404) { companionAvailable = false; return emptyList() }
            throw e
        }
        companionAvailable = true
        return r.body.arr()?.mapNotNull {
            val id = it.get("id").int() ?: return@mapNotNull null
            val name = it.get("name").str()?.stripHtml() ?: ""
            if (name.isBlank()) null else Category(id, name, it.get("count").int() ?: 0)
        } ?: emptyList()
    }

    // ─── companion plugin strategy ────────────────────────────────────────

    private suspend fun companionListings(
        page: Int, search: String?, categoryId: Int?, perPage: Int,
    ): Page<Listing> {
        val url = Uri.parse("$root/baymedia/v1/listings").buildUpon()
            .appendQueryParameter("page", page.toString())
            .appendQueryParameter("per_page", perPage.toString())
            .apply {
                if (!search.isNullOrBlank()) appendQueryParameter("search", search.trim())
                if (categoryId != null) appendQueryParameter("category", categoryId.toString())
            }
            .build().toString()
        val r = Http.getJson(url)
        val items = r.body.get("items").arr()?.mapNotNull { parseCompanion(it) } ?: emptyList()
        for (l in items) cache[l.id] = l
        return Page(
            items = items,
            page = page,
            totalPages = r.body.get("pages").int() ?: page,
            total = r.body.get("total").int() ?: items.size,
        )
    }

    private fun parseCompanion(j: JsonElement?): Listing? {
        val id = j.get("id").int() ?: return null
        return Listing(
            id = id,
            title = j.get("title").str()?.stripHtml().orEmpty(),
            link = j.get("link").str().orEmpty(),
            excerpt = j.get("excerpt").str()?.stripHtml().orEmpty(),
            contentHtml = j.get("content").str().orEmpty(),
            imageUrl = j.get("image").str()?.takeIf { it.isNotBlank() },
            logoUrl = j.get("logo").str()?.takeIf { it.isNotBlank() },
            tagline = j.get("tagline").str()?.stripHtml()?.takeIf { it.isNotBlank() },
            address = j.get("address").str()?.takeIf { it.isNotBlank() },
            phone = j.get("phone").str()?.takeIf { it.isNotBlank() },
            email = j.get("email").str()?.takeIf { it.isNotBlank() },
            website = j.get("website").str()?.takeIf { it.isNotBlank() },
            lat = j.get("lat").dbl()?.takeIf { it != 0.0 },
            lng = j.get("lng").dbl()?.takeIf { it != 0.0 },
            rating = j.get("rating").dbl()?.takeIf { it > 0 },
            reviews = j.get("reviews").int(),
            verified = j.get("verified").bool() ?: false,
            categories = j.get("categories").arr()?.mapNotNull { (it.get("name") ?: it).str()?.stripHtml() } ?: emptyList(),
            location = j.get("location").str()?.takeIf { it.isNotBlank() },
            enriched = true,
        )
    }

    // ─── sitemap fallback strategy ────────────────────────────────────────

    private data class SitemapEntry(val url: String, val lastMod: Long, val image: String?)

    private suspend fun allFromSitemap(): List<Listing> = sitemapLock.withLock {
        sitemap?.let { if (System.currentTimeMillis() - sitemapLoadedAt < 30 * 60_000L) return it }

        // Walk listing-sitemap.xml + listing-sitemapN.xml siblings until one
        // adds nothing, so we don't hard-assume a single page.
        val out = ArrayList<SitemapEntry>()
        collectSitemap("https://directory.example/listing-sitemap.xml", out, depth = 0)
        var n = 2
        while (out.size >= 1000 && n < 20) {   // ≥1000 implies more pages exist
            val before = out.size
            runCatching { collectSitemap("https://directory.example/listing-sitemap.xml".replace("listing-sitemap.xml", "listing-sitemap$n.xml"), out, depth = 1) }
            if (out.size == before) break
            n++
        }

        val entries = out.distinctBy { it.url }
            .filter { isListingUrl(it.url) }
            .sortedByDescending { it.lastMod } // newest first

        val base = entries.map {
            Listing(
                id = idFor(it.url),
                title = titleFromUrl(it.url),
                link = it.url,
                excerpt = "",
                contentHtml = "",
                imageUrl = it.image,
                logoUrl = null,
                tagline = null,
                address = null,
                phone = null,
                email = null,
                website = null,
                lat = null,
                lng = null,
                rating = null,
                reviews = null,
                verified = false,
                categories = emptyList(),
                location = null,
                enriched = false,
            )
        }
        for (l in base) cache[l.id] = l
        sitemap = base
        sitemapLoadedAt = System.currentTimeMillis()
        return base
    }

    private suspend fun collectSitemap(xmlUrl: String, out: MutableList<SitemapEntry>, depth: Int) {
        val xml = Http.getText(xmlUrl)
        // It's either a <sitemapindex> pointing at child sitemaps…
        if (xml.contains("<sitemapindex", ignoreCase = true) && depth < 2) {
            Regex("<loc>(.*?)</loc>", RegexOption.DOT_MATCHES_ALL).findAll(xml).forEach { m ->
                val child = xmlText(m.groupValues[1])
                if (child.contains("listing", ignoreCase = true)) collectSitemap(child, out, depth + 1)
            }
            return
        }
        // …or a <urlset> of listing URLs.
        Regex("<url>(.*?)</url>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(xml).forEach { m ->
            val body = m.groupValues[1]
            val loc = Regex("<loc>(.*?)</loc>", RegexOption.DOT_MATCHES_ALL).find(body)?.let { xmlText(it.groupValues[1]) } ?: return@forEach
            val lastMod = Regex("<lastmod>(.*?)</lastmod>").find(body)?.let { runCatching {
                OffsetDateTime.parse(xmlText(it.groupValues[1])).toInstant().toEpochMilli()
            }.getOrNull() } ?: 0L
            val img = Regex("<image:loc>(.*?)</image:loc>", RegexOption.DOT_MATCHES_ALL).find(body)?.let { xmlText(it.groupValues[1]) }
            out.add(SitemapEntry(loc, lastMod, img))
        }
    }

    private fun isListingUrl(url: String): Boolean {
        val path = Uri.parse(url).path?.trim('/') ?: return false
        return path.isNotEmpty() && path != "listing" && path != "listings"
    }

    private fun xmlText(s: String): String =
        s.trim().removePrefix("<![CDATA[").removeSuffix("]]>")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#039;", "'").trim()

    private fun idFor(url: String): Int = url.trimEnd('/').hashCode() and 0x7fffffff

    private fun titleFromUrl(url: String): String {
        val slug = Uri.parse(url).path?.trim('/')?.substringAfterLast('/').orEmpty()
        return runCatching { URLDecoder.decode(slug, "UTF-8") }.getOrDefault(slug)
            .replace('-', ' ').replace('_', ' ')
            .trim().split(' ').joinToString(" ") { word ->
                // Short tokens are almost always acronyms (SA, UK) — keep
                // them whole instead of title-casing "SA" → "Sa".
                if (word.length <= 2 && word.all { it.isLetter() && it.code < 128 }) {
                    word.uppercase(Locale.US)
                } else {
                    word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
                }
            }
    }

    private suspend fun sitemapListings(page: Int, search: String?, perPage: Int): Page<Listing> {
        val all = allFromSitemap()
        val q = search?.trim()?.lowercase().orEmpty()
        val filtered = if (q.isEmpty()) all else all.filter { l ->
            val e = _enriched.value[l.id] ?: l
            listOf(e.title, l.title, e.excerpt, e.address.orEmpty(), e.categories.joinToString(" "), l.link)
                .any { it.lowercase().contains(q) }
        }
        val start = (page - 1) * perPage
        val pageItems = if (start >= filtered.size) emptyList()
        else filtered.subList(start, kotlin.math.min(filtered.size, start + perPage))
        return Page(pageItems, page, totalPages = kotlin.math.max(1, (filtered.size + perPage - 1) / perPage), total = filtered.size)
    }

    // ─── detail enrichment (coordinates, etc.) ────────────────────────────

    private val requested = ConcurrentHashMap.newKeySet<Int>()
    private val failed = ConcurrentHashMap.newKeySet<Int>()   // ids whose last fetch/parse threw
    private val gate = kotlinx.coroutines.sync.Semaphore(4)    // ≤4 concurrent detail fetches

    /**
     * Fetch the rendered page & overlay the parsed details.
     *
     * Deduplicated two ways for non-forced calls:
     *  - [requested] — a call is skipped while another fetch for the same id
     *    is still running.
     *  - [failed] — ids whose fetch or parse threw are not fetched again.
     *
     * [force] — bypasses both checks and rethrows a failure; otherwise a
     * failure returns the base listing unchanged.
     */
    suspend fun enrich(base: Listing, force: Boolean = false): Listing {
        if (base.enriched) return base
        _enriched.value[base.id]?.let { return it }
        if (!force && (base.id in failed || !requested.add(base.id))) return base
        try {
            val html = gate.withPermit { Http.getText(base.link) }
            val full = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                ListingPageParser.parse(base, html)
            }
            _enriched.update { it + (full.id to full) }
            cache[full.id] = full
            failed.remove(base.id)
            requested.remove(base.id)
            return full
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The caller left: no failure, so the id may be fetched again.
            requested.remove(base.id)
            throw e
        } catch (e: Exception) {
            failed.add(base.id)
            requested.remove(base.id)
            if (force) throw e
            return base
        } catch (t: Throwable) {
            requested.remove(base.id)
            throw t
        }
    }
}

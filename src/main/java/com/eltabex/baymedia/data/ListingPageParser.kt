package com.eltabex.baymedia.data

import com.eltabex.baymedia.util.stripHtml
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Enriches a [Listing] from its listing-page HTML. Every field is pulled
 * independently via several fallbacks: schema.org JSON-LD, Open Graph / meta
 * tags, `tel:`/`mailto:` links, coordinate attributes and map links, the
 * address block, and the website link. Anything we can't find falls back to
 * the base listing's value or stays null / blank.
 */
object ListingPageParser {
    // Listing pages can carry the site's own contact details (tel: and mailto:
    // links, JSON-LD url). Those belong to the site, not the business, so they
    // are skipped when picking the listing's phone, email and website.
    private val sitePhoneDigits = "+15555550123".filter(Char::isDigit).takeLast(10)
    private val siteHosts = listOf("northgatecity.example", "brightnews.example")

    fun parse(base: Listing, html: String): Listing {
        val ldAll = jsonLdObjects(html)
        // Drop the site-level nodes (organization, website, breadcrumb, image);
        // what's left describes the listing itself.
        val ld = ldAll.filter { o ->
            val id = o["@id"].str() ?: ""
            !id.contains("#organization") &&
                !id.contains("#website") &&
                !id.contains("#breadcrumb") &&
                !id.contains("#primaryimage") &&
                types(o).none { t -> t == "WebSite" || t == "BreadcrumbList" || t == "ImageObject" }
        }
        // The business node is the first remaining one carrying any contact, location or rating
        // field. Later matches are ignored.
        val local = ld.firstOrNull { o ->
            o["telephone"] != null || o["address"] != null || o["geo"] != null || o["aggregateRating"] != null
        }

        // og:title, else <title>, with the trailing site-name segments removed.
        val title = cleanTitle(meta(html, "og:title") ?: tag(html, "title")) ?: base.title

        val description = meta(html, "og:description")
            ?: meta(html, "description", attr = "name")
            ?: local?.get("description").str()
            ?: ld.firstNotNullOfOrNull { it["description"].str() }
        val imageUrl = meta(html, "og:image") ?: base.imageUrl

        // Schema.org telephone if present and non-blank; otherwise the first
        // tel: link that has enough digits and isn't the site's own number.
        val phone = local?.get("telephone").str()?.takeUnless { it.isBlank() }
            ?: Regex("""href=["']tel:([^"']+)["']""", RegexOption.IGNORE_CASE)
                .findAll(html).map { decode(it.groupValues[1]).trim() }.firstOrNull { raw ->
                    val digits = raw.filter(Char::isDigit)
                    // Compares the last 10 digits, so "+1 555 555 0123" and "(555) 555-0123" both
                    // count as the site's number. Fewer than 7 digits is treated as not a phone
                    // number.
                    digits.length >= 7 && !digits.endsWith(sitePhoneDigits)
                }

        // Email: prefer the schema.org value; otherwise the first mailto: link
        // that isn't on one of the site's own domains.
        val email = local?.get("email").str()?.removePrefix("mailto:")
            ?: Regex("""href=["']mailto:([^"'?]+)""", RegexOption.IGNORE_CASE)
                .findAll(html).map { decode(it.groupValues[1]).trim() }
                .firstOrNull { it.contains('@') && siteHosts.none { h -> it.endsWith(h, ignoreCase = true) } }

        // Coordinates: the schema.org `geo` node, else `data-lat`/`data-lng`
        // style attributes, else a map-link pin (`daddr=`, `?q=`, `@lat,lon`, `ll=`).
        var lat = local?.get("geo")?.get("latitude").dbl()
        var lng = local?.get("geo")?.get("longitude").dbl()
        // Coordinates are replaced as a pair, so a geo node with only one of the two values is
        // discarded in favour of the attributes.
        if (lat == null || lng == null) {
            lat = Regex("""data-lat=["'](-?\d{1,3}\.\d+)""").find(html)?.groupValues?.get(1)?.toDoubleOrNull()
            lng = Regex("""data-(?:lan|lng|lon|long)=["'](-?\d{1,3}\.\d+)""").find(html)
                ?.groupValues?.get(1)?.toDoubleOrNull()
        }
        if (lat == null || lng == null) {
            // Needs at least three decimals on each side, so "@40.7128,-74.0060" matches but short
            // numbers in ordinary URLs or text do not.
            Regex("""(?:daddr=|[?&]q=|@|ll=)(-?\d{1,3}\.\d{3,}),\s*(-?\d{1,3}\.\d{3,})""").find(html)?.let {
                lat = it.groupValues[1].toDoubleOrNull(); lng = it.groupValues[2].toDoubleOrNull()
            }
        }
        // Runs after every source, so a 0,0 pair from JSON-LD, attributes or a map link all end up
        // null.
        if (lat == 0.0 && lng == 0.0) { lat = null; lng = null } // 0,0 is a placeholder, not a location

        // Address: schema address node wins, else the Google-Maps directions link
        // (daddr=123 New Rd, City, ST ZIP), else the address block.
        val address = addressOf(local?.get("address"))
            ?: Regex("""daddr=([^"'&]+)""", RegexOption.IGNORE_CASE).find(html)
                ?.groupValues?.get(1)?.let(::decode)
                ?.takeUnless { it.matches(Regex("""-?[\d.]+,\s*-?[\d.]+""")) } // not a coord pair
            ?: Regex("""class=["'][^"']*address[^"']*["'][^>]*>(.*?)</(?:span|p|li|div|a)>""", DOT)
                .findAll(html).map { stripHtml(it.groupValues[1]) }
                .firstOrNull { it.length in 8..180 && it.any(Char::isDigit) }

        // Website: prefer the JSON-LD `url` unless it points at one of the site's
        // own hosts; otherwise fall back to the `.website` / `.lp-web` link.
        val jsonLdUrl = local?.get("url").str()
        val website = run {
            // A null url or one containing a site host falls back to the anchor, tried with class
            // before href and then after it.
            val junk = jsonLdUrl == null || siteHosts.any { jsonLdUrl.contains(it) }
            if (!junk) jsonLdUrl
            else Regex("""<a[^>]+class=["'][^"']*(?:website|lp-web)[^"']*["'][^>]*href=["'](https?://[^"']+)""", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)
                ?: Regex("""<a[^>]+href=["'](https?://[^"']+)["'][^>]*class=["'][^"']*(?:website|lp-web)[^"']*["']""", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)
        }

        // Rating from the business node's aggregateRating, else any node's.
        val agg = local?.get("aggregateRating") ?: ld.firstNotNullOfOrNull { it["aggregateRating"] }
        // Zero is treated as no rating.
        val rating = agg?.get("ratingValue").dbl()?.takeIf { it > 0 }
        // reviewCount wins. ratingCount is used only when reviewCount is absent.
        val reviews = (agg?.get("reviewCount") ?: agg?.get("ratingCount")).int()

        // Category / city from the page's own category and location links.
        val categories = taxonomyNames(html, "listing-category").take(3)
        val location = taxonomyNames(html, "location").firstOrNull()

        // Address, phone, email, website, coordinates and rating replace the base values even when
        // null. Only title, image, categories and location fall back to base.
        return base.copy(
            title = title,
            excerpt = description?.let(::stripHtml).orEmpty(),
            contentHtml = description.orEmpty(),
            imageUrl = imageUrl,
            address = address?.trim()?.takeIf(String::isNotBlank),
            phone = phone?.takeIf(String::isNotBlank),
            email = email?.takeIf(String::isNotBlank),
            website = website,
            lat = lat,
            lng = lng,
            rating = rating,
            reviews = reviews,
            categories = categories.ifEmpty { base.categories },
            location = location ?: base.location,
            enriched = true,
        )
    }

    private fun meta(html: String, key: String, attr: String = "property"): String? {
        val k = Regex.escape(key)
        // Matches the key under "name" or "property" whatever attr is, with content before or
        // after it.
        val pattern =
            Regex("""<meta[^>]+(?:$attr|name|property)=["']$k["'][^>]*content=["']([^"']*)["']""", RegexOption.IGNORE_CASE)
        val m = pattern.find(html)
            ?: Regex("""<meta[^>]+content=["']([^"']*)["'][^>]*(?:$attr|name|property)=["']$k["']""", RegexOption.IGNORE_CASE).find(html)
        // Blank content returns null so the caller's next fallback is tried.
        return m?.groupValues?.get(1)?.let(::stripHtml)?.takeIf(String::isNotBlank)
    }

    private fun tag(html: String, name: String): String? =
        Regex("""<$name[^>]*>(.*?)</$name>""", DOT).find(html)?.groupValues?.get(1)
            ?.let(::stripHtml)?.takeIf(String::isNotBlank)

    /** Splits the title on separators and strips trailing segments that name
     *  the site or the directory rather than the business. */
    private fun cleanTitle(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Separators need whitespace on both sides, so "Al-Noor Bakery" stays whole. "Joe's Pizza
        // – Directory | Northgate" becomes "Joe's Pizza".
        val parts = raw.split(Regex("""\s+[|\-\u2013\u2014:]{1,2}\s+""")).map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // At least one part always survives, even if it names the site.
        while (parts.size > 1) {
            val last = parts.last()
            val isSuffix = listOf("northgate", "bright news", "directory", "نورثگیت", "برایت نیوز")
                .any { last.contains(it, ignoreCase = true) }
            if (isSuffix) parts.removeAt(parts.lastIndex) else break
        }
        // Remaining parts are rejoined with " | ", whatever separator they originally had.
        return parts.joinToString(" | ").takeIf(String::isNotBlank)
    }

    /**
     * '+' is escaped first because URLDecoder would turn it into a space and drop the leading plus
     * of a phone number. A malformed escape returns the raw text. "&amp;" is unescaped because
     * attribute values come HTML-encoded.
     */
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }
            .getOrDefault(s).replace("&amp;", "&")

    /** Link text under a category/location taxonomy path, e.g. `/listing-category/foo`. */
    private fun taxonomyNames(html: String, base: String): List<String> =
        Regex("""<a[^>]+href=["'][^"']*/$base/[^"']+["'][^>]*>(.*?)</a>""", DOT).findAll(html)
            .map { stripHtml(it.groupValues[1]) }.filter { it.length in 2..60 }.distinct().toList()

    /** A schema.org address as text: a plain string, the first array entry, or
     *  the non-blank street/locality/region/postal-code parts joined by commas. */
    private fun addressOf(a: JsonElement?): String? = when (a) {
        // An empty array gives null through the recursive call.
        null -> null
        is JsonPrimitive -> a.content.takeIf(String::isNotBlank)
        is JsonArray -> addressOf(a.firstOrNull())
        is JsonObject -> listOf("streetAddress", "addressLocality", "addressRegion", "postalCode")
            .mapNotNull { a[it].str()?.trim()?.takeIf(String::isNotBlank) }
            .joinToString(", ").takeIf(String::isNotBlank)
        else -> null
    }

    /** The node's `@type` values, whether given as a single string or an array. */
    private fun types(o: JsonElement): List<String> {
        val t = o["@type"]
        // A missing @type gives an empty list.
        return if (t is JsonArray) t.mapNotNull { it.str() } else listOfNotNull(t.str())
    }

    /** Recursively collects every JSON object from all `application/ld+json`
     *  script blocks (handles nested `@graph` arrays and arrays of entities). */
    private fun jsonLdObjects(html: String): List<JsonElement> {
        val out = mutableListOf<JsonElement>()
        Regex("""<script[^>]+application/ld\+json[^>]*>(.*?)</script>""", DOT).findAll(html).forEach { m ->
            val root = runCatching { Http.json.parseToJsonElement(m.groupValues[1].trim()) }.getOrNull() ?: return@forEach
            walk(out, root)
        }
        return out
    }

    private fun walk(out: MutableList<JsonElement>, e: JsonElement) {
        when (e) {
            is JsonArray -> e.forEach { walk(out, it) }
            is JsonObject -> {
                // The container is added before its @graph entries, so outer nodes come first in
                // firstOrNull searches. Objects nested under other properties are not collected.
                out += e
                e["@graph"]?.let { walk(out, it) }
            }
            else -> Unit
        }
    }

    /**
     * Used only inside functions, so it is initialised before any call despite being declared
     * last.
     */
    private val DOT = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
}

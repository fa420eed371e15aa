package com.eltabex.baymedia.data

import com.eltabex.baymedia.util.parseIsoMs
import kotlinx.serialization.json.JsonElement

/** Client for the radio WP-REST endpoints: /rbe/v1/now-playing and /rbe/v1/likes. */
object RadioRepository {
    private val base: String = "https://radio-station.example/wp-json/rbe/v1"

    /**
     * Fetch the playlist and compute the server clock offset from the request RTT midpoint:
     * offsetMs = serverTime - (t1 + t2) / 2.
     */
    suspend fun schedule(): RadioSchedule {
        val t1 = System.currentTimeMillis()
        val res = Http.getJson("$base/now-playing")
        val t2 = System.currentTimeMillis()
        val b = res.body
        // Without server_time, serverNow is t2, so the offset becomes half the round trip, (t2 -
        // t1) / 2.
        val serverNow = parseIsoMs(b["server_time"].str()) ?: t2
        // Example: t1 = 1000, t2 = 1200, server_time = 5000 gives offsetMs = 5000 - 1100 = 3900.
        val offsetMs = serverNow - (t1 + t2) / 2
        // Fallback rounds server time down to its UTC midnight (86,400,000 ms per day).
        val dayStart = parseIsoMs(b["day_start"].str()) ?: (serverNow - serverNow % 86_400_000L)
        val items = (b["items"].arr() ?: emptyList()).mapNotNull { el ->
            val url = el["url"].str() ?: return@mapNotNull null
            if (url.isBlank()) return@mapNotNull null
            // Durations are at least 0.1 s, so a non-empty list has totalSec > 0; a blank title
            // becomes the station name.
            RadioTrack(
                title = el["title"].str()?.ifBlank { null } ?: "Harbor Waves FM",
                url = url,
                durationSec = (el["duration"].dbl() ?: 0.0).coerceAtLeast(0.1),
            )
        }
        val loop = b["loop"].bool() ?: true
        return RadioSchedule(
            dayStartMs = dayStart,
            clockOffsetMs = offsetMs,
            loop = loop,
            items = items,
            fetchedAtMs = t2,
        )
    }

    data class Likes(val count: Int, val liked: Boolean)

    suspend fun likes(): Likes = parseLikes(Http.getJson("$base/likes").body)

    suspend fun like(): Likes = parseLikes(Http.postJson("$base/likes").body)

    /** Tolerant parse: count key may be count/likes/total, or a bare number. */
    private fun parseLikes(b: JsonElement): Likes = Likes(
        count = b["count"].int() ?: b["likes"].int() ?: b["total"].int() ?: b.int() ?: 0,
        liked = b["liked"].bool() ?: b["has_liked"].bool() ?: false,
    )
}

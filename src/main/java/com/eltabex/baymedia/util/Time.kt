package com.eltabex.baymedia.util

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale

/** Epoch ms of an ISO-8601 time; one without an offset is taken as UTC. Null when blank or unreadable. */
fun parseIsoMs(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
}

/** WordPress's `date_gmt` (UTC, no offset), else its `date` in the device's zone; 0 when neither reads. */
fun parseWpDate(dateGmt: String?, date: String?): Long =
    parseIsoMs(dateGmt)
        ?: date?.let { runCatching { LocalDateTime.parse(it).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull() }
        ?: 0L

/** "just now", "5m ago", "3h ago", "2d ago", then the date; blank when the time is unknown (≤ 0). */
fun timeAgo(ms: Long): String {
    if (ms <= 0L) return ""
    val mins = (System.currentTimeMillis() - ms) / 60_000L
    return when {
        mins < 1 -> "just now"
        mins < 60 -> "${mins}m ago"
        mins < 24 * 60 -> "${mins / 60}h ago"
        mins < 7 * 24 * 60 -> "${mins / (24 * 60)}d ago"
        else -> SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(ms))
    }
}

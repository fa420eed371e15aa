/*
 * Prepares text for display: HTML fragments flattened to one line, a guess at reading direction,
 * and short forms of large counts. stripHtml runs its steps in order, so tags are removed before
 * entities are decoded, and an escaped "&lt;b&gt;" survives as the text "<b>".
 */
package com.eltabex.baymedia.util

import java.util.Locale

private val entities = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
    "hellip" to "…", "ndash" to "–", "mdash" to "—", "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“", "rdquo" to "”",
)

/** Plain text of an HTML fragment: tags dropped, entities decoded, white space folded. */
fun stripHtml(s: String): String =
    s.replace(Regex("<(script|style)[^>]*>.*?</\\1>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), " ")
        .replace(Regex("<[^>]*>"), " ")
        .replace(Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);")) { m ->
            val e = m.groupValues[1]
            // Unknown names and numbers that do not parse give null, and the elvis keeps the
            // entity exactly as written.
            when {
                e.startsWith("#x", true) -> e.drop(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
                e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { String(Character.toChars(it)) }
                else -> entities[e.lowercase()]
            } ?: m.value
        }
        .replace(Regex("\\s+"), " ")
        .trim()

/**
 * The JvmName is needed because this extension and the top-level stripHtml would both compile to a
 * static stripHtml(String) on the same class.
 */
@JvmName("stripHtmlOf")
fun String.stripHtml(): String = stripHtml(this)

/** True when the text has more right-to-left letters (Persian, Arabic, Hebrew) than left-to-right ones. */
fun isRtlText(s: String): Boolean {
    var rtl = 0
    var ltr = 0
    for (c in s) when (Character.getDirectionality(c)) {
        Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> rtl++
        Character.DIRECTIONALITY_LEFT_TO_RIGHT -> ltr++
    }
    return rtl > ltr
}

/** 950 → "950", 1200 → "1.2K", 3400000 → "3.4M". */
fun Int.compactNumber(): String = when {
    this >= 1_000_000 -> String.format(Locale.US, "%.1fM", this / 1_000_000.0).replace(".0M", "M")
    this >= 1_000 -> String.format(Locale.US, "%.1fK", this / 1_000.0).replace(".0K", "K")
    else -> toString()
}

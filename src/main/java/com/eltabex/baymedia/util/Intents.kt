/*
 * Starts other apps through implicit intents for calls, mail, links, maps and sharing, and turns
 * request exceptions into short messages. Every launcher goes through launch, so a failed start is
 * ignored and callers never learn whether any app took the intent. In describeNetworkError the
 * order of cases matters: the unknown-host and timeout exceptions are IOExceptions too, so they
 * must be tested before the general IOException.
 */
package com.eltabex.baymedia.util

import android.content.Context
import android.content.Intent
import android.net.Uri

private fun Context.launch(intent: Intent) {
    // No app for the intent: nothing happens.
    runCatching { startActivity(intent) }
}

/**
 * Keeps only digits and '+', so "+1 (555) 010-0000" becomes "tel:+15550100000".
 */
fun dial(context: Context, number: String) =
    context.launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.filter { it.isDigit() || it == '+' })))

fun email(context: Context, address: String, subject: String? = null, body: String? = null) =
    context.launch(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address, "@")))
        .apply {
            if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (body != null) putExtra(Intent.EXTRA_TEXT, body)
        })

fun openUrl(context: Context, url: String) = context.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** A map pin at the coordinates when both are known, else a search for the address (or the label). */
fun openMap(context: Context, lat: Double?, lng: Double?, label: String, address: String?) {
    // With both coordinates the label rides in parentheses after the pin: 37.5, -122.0 and "Cafe
    // A" give "geo:37.5,-122.0?q=37.5,-122.0(Cafe%20A)".
    val uri = if (lat != null && lng != null) "geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})"
    else "geo:0,0?q=" + Uri.encode(address ?: label)
    context.launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}

fun shareText(context: Context, subject: String, text: String) =
    context.launch(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text),
        null,
    ))

/** A short, readable cause for a failed request. */
fun describeNetworkError(e: Throwable): String = when (e) {
    is com.eltabex.baymedia.data.HttpException -> "The server answered with an error (HTTP ${e.code})."
    is java.net.UnknownHostException -> "No internet connection."
    is java.net.SocketTimeoutException -> "The connection timed out."
    is java.io.IOException -> "Couldn't connect to the server."
    else -> "Something went wrong."
}

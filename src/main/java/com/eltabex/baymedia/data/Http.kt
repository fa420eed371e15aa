/*
 * Fetches URLs over HttpURLConnection on the IO dispatcher and returns JSON or text together with
 * the response headers. getJson, postJson and getText all go through request. request first passes
 * the URL through route, throws HttpException for any status outside 200–299, and disconnects
 * whether or not it threw. The extension helpers below read parsed JsonElements without casts or
 * exceptions.
 */
package com.eltabex.baymedia.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** A non-2xx answer. */
class HttpException(val code: Int) : IOException("HTTP $code")

/**
 * Plain HTTP for the repositories. When the JVM property `baymedia.server` is set (e.g.
 * `http://127.0.0.1:8765`), a request for `https://HOST/path` goes to that server as `/HOST/path`.
 */
object Http {
    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** A parsed JSON body with the response headers, keys lower-cased. */
    class Response(val body: JsonElement, val headers: Map<String, String>)

    /**
     * An empty or malformed body makes parseToJsonElement throw; postJson instead treats a blank
     * body as {}.
     */
    suspend fun getJson(url: String): Response = request("GET", url).let { (text, headers) ->
        Response(json.parseToJsonElement(text), headers)
    }

    suspend fun postJson(url: String): Response = request("POST", url).let { (text, headers) ->
        Response(json.parseToJsonElement(text.ifBlank { "{}" }), headers)
    }

    suspend fun getText(url: String): String = request("GET", url).first

    private fun route(url: String): String {
        val server = System.getProperty("baymedia.server")?.trimEnd('/')
        return if (server.isNullOrBlank() || !url.startsWith("https://")) url else server + "/" + url.removePrefix("https://")
    }

    private suspend fun request(method: String, url: String): Pair<String, Map<String, String>> =
        withContext(Dispatchers.IO) {
            val conn = URL(route(url)).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.8")
                // Sends an empty POST body: opening and closing the output stream sends the
                // request with no payload.
                if (method == "POST") { conn.doOutput = true; conn.outputStream.close() }
                val code = conn.responseCode
                // The status is checked before reading, since inputStream itself throws on error
                // statuses.
                if (code !in 200..299) throw HttpException(code)
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                // The status line sits under a null key and is dropped here. Repeated headers are
                // joined with commas, and keys that differ only in case collapse to the last one.
                val headers = conn.headerFields.filterKeys { it != null }
                    .map { (k, v) -> k.lowercase() to v.joinToString(",") }.toMap()
                text to headers
            } finally {
                conn.disconnect()
            }
        }
}

// JSON helpers: every one accepts null and answers null for the wrong shape.

operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/**
 * Negative or past-the-end indexes give null.
 */
operator fun JsonElement?.get(index: Int): JsonElement? = (this as? JsonArray)?.getOrNull(index)

/**
 * JsonNull gives null, and numbers and booleans come back as their text, so 5 gives "5".
 */
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * "3" and 3 give 3, "3.9" gives 3 (truncated), and "abc" and true give null.
 */
fun JsonElement?.int(): Int? = str()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }

fun JsonElement?.dbl(): Double? = str()?.toDoubleOrNull()

fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

fun JsonElement?.arr(): JsonArray? = this as? JsonArray

/** A WordPress `{"rendered": …}` field, or a plain string. */
fun JsonElement?.rendered(): String = (this["rendered"] ?: this).str().orEmpty()

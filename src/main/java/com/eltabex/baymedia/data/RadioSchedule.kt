package com.eltabex.baymedia.data

/**
 * Server-authoritative radio state. dayStartMs is on the server clock; convert device time
 * with serverNowMs = System.currentTimeMillis() + clockOffsetMs. fetchedAtMs is device time.
 */
data class RadioSchedule(
    val dayStartMs: Long,
    val clockOffsetMs: Long,
    val loop: Boolean,
    val items: List<RadioTrack>,
    val fetchedAtMs: Long,
) {
    val totalSec: Double = items.fold(0.0) { acc, t -> acc + t.durationSec }

    fun serverNowMs(): Long = System.currentTimeMillis() + clockOffsetMs

    /**
     * Position on the broadcast clock: loops modulo the total playlist length. Returns
     * Pair(trackIndex, offsetMs). Null if the playlist is empty or has no duration.
     */
    fun positionAt(serverNowMs: Long = serverNowMs()): Pair<Int, Long>? {
        if (items.isEmpty() || totalSec <= 0.0) return null
        var e = (serverNowMs - dayStartMs) / 1000.0
        // Times before dayStart stay at the start of the first track.
        if (e < 0.0) e = 0.0
        e %= totalSec
        var acc = 0.0
        for ((i, t) in items.withIndex()) {
            // Example: durations 30 s and 60 s with e = 45 give track 1 at offset 15000 ms.
            if (e < acc + t.durationSec) return i to ((e - acc) * 1000).toLong()
            acc += t.durationSec
        }
        return 0 to 0L
    }
}

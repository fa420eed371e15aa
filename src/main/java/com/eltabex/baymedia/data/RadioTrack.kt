/*
 * One playlist entry; RadioSchedule sums durationSec to locate the playing track.
 */
package com.eltabex.baymedia.data

/**
 * RadioRepository clamps durationSec to at least 0.1 seconds.
 */
data class RadioTrack(val title: String, val url: String, val durationSec: Double)

package com.eltabex.baymedia.playback

import com.eltabex.baymedia.data.RadioSchedule

/** What the radio shows: [active] is the listener's wish to play, [isPlaying] what the player does. */
data class RadioState(
    val connected: Boolean = false,
    val isPlaying: Boolean = false,
    val active: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val volume: Float = 1f,
    val liked: Boolean = false,
    val likes: Int = 0,
    val sleepEndsAt: Long? = null,
    val schedule: RadioSchedule? = null,
    val title: String = RadioController.STATION_NAME,
    val mediaIndex: Int = 0,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
)

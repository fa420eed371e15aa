package com.eltabex.baymedia.data

/** Upcoming-track presentation model: the track and its absolute start time. */
data class UpNext(val track: RadioTrack, val startsAtMs: Long)

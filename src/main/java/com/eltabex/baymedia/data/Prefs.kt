/*
 * Keeps favorite ids in SharedPreferences and mirrors them in a StateFlow that observers collect,
 * plus a single radio-liked flag. init must run before any other call, because sp is lateinit and
 * would throw if read first.
 */
package com.eltabex.baymedia.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persisted favorites + tiny flags (radio liked). */
object Prefs {
    private lateinit var sp: SharedPreferences

    private val _favorites = MutableStateFlow<Set<Int>>(emptySet())
    val favorites: StateFlow<Set<Int>> = _favorites.asStateFlow()

    fun init(context: Context) {
        sp = context.getSharedPreferences("bay_media", Context.MODE_PRIVATE)
        // Ids are stored as strings; entries that do not parse as integers are dropped on load.
        _favorites.value = sp.getStringSet("fav_listings", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun toggleFavorite(id: Int) {
        // add returns false when the id is already present, and that case removes it instead,
        // which makes this a toggle.
        val next = _favorites.value.toMutableSet().apply { if (!add(id)) remove(id) }
        _favorites.value = next
        // The flow changes first; apply() writes to disk asynchronously afterwards.
        sp.edit().putStringSet("fav_listings", next.map { it.toString() }.toSet()).apply()
    }

    fun getRadioLiked() = sp.getBoolean("radio_liked", false)
    fun setRadioLiked(v: Boolean) { sp.edit().putBoolean("radio_liked", v).apply() }
}

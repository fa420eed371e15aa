/*
 * Holds one listing's text, HTML content, contact details, map coordinates, rating and categories
 * as a single value with read-only properties.
 */
package com.eltabex.baymedia.data

/**
 * Optional details are nullable, and enriched is true when a caller omits it.
 */
data class Listing(
    val id: Int,
    val title: String,
    val link: String,
    val excerpt: String,
    val contentHtml: String,
    val imageUrl: String?,
    val logoUrl: String?,
    val tagline: String?,
    val address: String?,
    val phone: String?,
    val email: String?,
    val website: String?,
    val lat: Double?,
    val lng: Double?,
    val rating: Double?,
    val reviews: Int?,
    val verified: Boolean,
    val categories: List<String>,
    val location: String?,
    val enriched: Boolean = true
)

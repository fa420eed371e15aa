package com.eltabex.baymedia.data

/** A news post; publishedAtMs is epoch ms, 0 when the post carries no date. */
data class Article(
    val id: Int,
    val title: String,
    val excerpt: String,
    val contentHtml: String,
    val link: String,
    val imageUrl: String?,
    val publishedAtMs: Long,
    val category: String?,
    val author: String?,
    val readMinutes: Int,
)

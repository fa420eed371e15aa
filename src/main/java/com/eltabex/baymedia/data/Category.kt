/*
 * A post category with its post count; slug defaults to empty.
 */
package com.eltabex.baymedia.data

data class Category(val id: Int, val name: String, val count: Int, val slug: String = "")

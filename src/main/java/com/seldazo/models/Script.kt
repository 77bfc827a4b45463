/*
 * Stored script text with category and tags; both timestamps default to the construction time.
 */
package com.seldazo.models

data class Script(
    val id: Int = 0,
    val content: String,
    val category: String,
    val tags: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

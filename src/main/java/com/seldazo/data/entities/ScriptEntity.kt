package com.seldazo.data.entities

/**
 * copy() keeps the old updatedAt, so pass a new time when editing.
 */
data class ScriptEntity(
    val id: Int = 0,
    val content: String,
    val category: String,
    val tags: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

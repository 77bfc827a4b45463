/*
 * Room table of scripts with content, category, tags, title and a usage count.
 */
package com.seldazo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Both timestamps default to when the object is constructed.
 */
@Entity(tableName = "scripts")
data class ScriptEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val content: String,
    val category: String,
    val tags: String,
    val title: String = "",
    val usageCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

package com.seldazo.data.entities

/**
 * Every value is held as text; copy() keeps updatedAt unless given one.
 */
data class SettingEntity(
    val key: String,
    val value: String,
    val updatedAt: Long = System.currentTimeMillis()
)

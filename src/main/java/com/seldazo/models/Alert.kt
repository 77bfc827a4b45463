package com.seldazo.models

/**
 * 告警信息
 */
data class Alert(
    val id: String,
    val type: String,
    val level: String,
    val title: String,
    val message: String,
    val timestamp: Long,
    val dismissed: Boolean = false
)

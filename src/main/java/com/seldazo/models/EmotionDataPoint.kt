package com.seldazo.models

/**
 * 情绪数据点
 */
data class EmotionDataPoint(
    val timestamp: Long,
    val emotion: String,
    val score: Float
)

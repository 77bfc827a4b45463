/*
 * Emotion snapshot whose defaults describe a neutral, stable state with no history.
 */
package com.seldazo.models

data class EmotionState(
    val emotion: String = "neutral",
    val confidence: Float = 0f,
    val score: Int = 0,
    val trend: String = "stable",
    val duration: Long = 0,
    val history: List<EmotionDataPoint> = emptyList()
)

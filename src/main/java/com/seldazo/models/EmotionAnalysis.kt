package com.seldazo.models

/**
 * 情绪分析
 */
data class EmotionAnalysis(
    val avgEmotion: String,
    val emotionDistribution: Map<String, Float>,
    val emotionTrend: List<EmotionDataPoint>
)

package com.seldazo.data.entities

/**
 * Only id has a default; unlike LiveRecordEntity, avgEmotion must always be supplied.
 */
data class PracticeSessionEntity(
    val id: Int = 0,
    val scenario: String,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    val avgEmotion: String,
    val avgSpeechRate: Int,
    val avgVolume: Int,
    val overallScore: Int,
    val recommendations: String
)

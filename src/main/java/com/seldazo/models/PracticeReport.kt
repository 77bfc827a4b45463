/*
 * Result of one practice run: its scenario, duration, averages, overall score and recommendation
 * strings.
 */
package com.seldazo.models

data class PracticeReport(
    val scenario: PracticeScenario,
    val duration: Long,
    val avgEmotion: String,
    val avgSpeechRate: Int,
    val avgVolume: Int,
    val overallScore: Int,
    val recommendations: List<String>
)

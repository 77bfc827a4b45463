/*
 * Integer practice averages, live values and their differences for speech rate and volume, plus a
 * consistency score.
 */
package com.seldazo.models

data class PracticeComparison(
    val practiceCount: Int,
    val avgPracticeSpeechRate: Int,
    val avgPracticeVolume: Int,
    val liveSpeechRate: Int,
    val liveVolume: Int,
    val speechRateDiff: Int,
    val volumeDiff: Int,
    val consistencyScore: Int
)

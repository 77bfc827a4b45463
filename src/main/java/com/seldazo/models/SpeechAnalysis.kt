/*
 * Summary of speech rate and volume: integer average and extremes, plus string-keyed integer
 * distributions.
 */
package com.seldazo.models

data class SpeechAnalysis(
    val avgSpeechRate: Int,
    val maxSpeechRate: Int,
    val minSpeechRate: Int,
    val avgVolume: Int,
    val speechRateDistribution: Map<String, Int>,
    val volumeDistribution: Map<String, Int>
)

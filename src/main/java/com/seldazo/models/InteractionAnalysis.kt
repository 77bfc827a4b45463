/*
 * Summary of viewer and interaction counts, interaction rate and peak moments.
 */
package com.seldazo.models

data class InteractionAnalysis(
    val viewerCount: Int,
    val maxViewerCount: Int,
    val interactionCount: Int,
    val interactionRate: Float,
    val peakTimes: List<PeakTime>
)

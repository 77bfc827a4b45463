/*
 * Timestamped viewer and interaction counts; InteractionAnalysis lists these as its peak times.
 */
package com.seldazo.models

data class PeakTime(
    val timestamp: Long,
    val viewerCount: Int,
    val interactionCount: Int
)

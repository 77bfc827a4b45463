/*
 * Immutable result for one live record, with analysis, recommendations, score and an optional
 * practice comparison that may be null.
 */
package com.seldazo.models

data class ReplayReport(
    val id: String,
    val liveRecordId: Long,
    val date: Long,
    val duration: Long,
    val title: String,
    val analysis: ReplayAnalysis,
    val recommendations: List<Recommendation>,
    val comparison: PracticeComparison?,
    val overallScore: Int
)

/*
 * Bundles the emotion, speech, interaction and content analysis results into one value.
 */
package com.seldazo.models

data class ReplayAnalysis(
    val emotion: EmotionAnalysis,
    val speech: SpeechAnalysis,
    val interaction: InteractionAnalysis,
    val content: ContentAnalysis
)

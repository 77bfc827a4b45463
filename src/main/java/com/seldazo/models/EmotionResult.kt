/*
 * Holds an emotion label, its confidence and a score array, with equality and hashing based on the
 * array's contents.
 */
package com.seldazo.models

data class EmotionResult(
    val emotion: String,
    val confidence: Float,
    val scores: FloatArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as EmotionResult
        if (emotion != other.emotion) return false
        if (confidence != other.confidence) return false
        // Arrays compare by reference by default, so equal scores in separate arrays would
        // otherwise make two results unequal.
        if (!scores.contentEquals(other.scores)) return false
        return true
    }
    
    override fun hashCode(): Int {
        var result = emotion.hashCode()
        result = 31 * result + confidence.hashCode()
        result = 31 * result + scores.contentHashCode()
        return result
    }
}

/*
 * One sentiment reading paired with its timestamp, compared and copied by value.
 */
package com.seldazo.models

data class SentimentPoint(
    val timestamp: Long,
    val sentiment: Float
)

/*
 * Immutable suggestion record: type, level, title, description and concrete action.
 */
package com.seldazo.models

data class Recommendation(
    val type: String,
    val level: String,
    val title: String,
    val description: String,
    val action: String          // 具体建议动作
)

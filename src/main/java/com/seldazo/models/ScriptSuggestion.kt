/*
 * Immutable record of one suggested script, with its category, priority and reason.
 */
package com.seldazo.models

data class ScriptSuggestion(
    val id: String,
    val title: String,
    val content: String,
    val category: String,
    val priority: Int,
    val reason: String
)

/*
 * Snapshot of analysis progress; the defaults mean idle, zero progress and an empty step.
 */
package com.seldazo.models

data class ReplayState(
    val isAnalyzing: Boolean = false,
    val progress: Int = 0,
    val step: String = ""
)

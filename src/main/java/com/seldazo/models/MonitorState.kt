/*
 * Monitoring status; the defaults mean not monitoring, with zero duration and latency.
 */
package com.seldazo.models

data class MonitorState(
    val isMonitoring: Boolean = false,
    val duration: Long = 0,
    val latency: Int = 0
)

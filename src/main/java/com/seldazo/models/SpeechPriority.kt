/*
 * Two priority levels; HIGH is declared first, so it has the lower ordinal.
 */
package com.seldazo.models

enum class SpeechPriority {
    HIGH,
    NORMAL
}

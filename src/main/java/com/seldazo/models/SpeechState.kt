/*
 * Snapshot of speaking status, rate, volume and transcription; every field has a default, so it
 * can be built with no arguments.
 */
package com.seldazo.models

data class SpeechState(
    val isSpeaking: Boolean = false,
    val speechRate: Int = 0,
    val volume: Int = 0,
    val transcription: String = ""
)

package com.seldazo.data.entities

/**
 * liveRecordId has no default, so every speech sample must be given one explicitly.
 */
data class LiveSpeechDataEntity(
    val id: Int = 0,
    val liveRecordId: Int,
    val timestamp: Long,
    val speechRate: Int,
    val volume: Int,
    val pauseCount: Int
)

/*
 * Room table of timestamped speech-rate, volume and pause-count samples, each linked to a live
 * record through liveRecordId.
 */
package com.seldazo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_speech_data")
data class LiveSpeechDataEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val liveRecordId: Int,
    val timestamp: Long,
    val speechRate: Int,
    val volume: Int,
    val pauseCount: Int
)

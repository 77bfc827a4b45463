/*
 * Maps one live_emotion_data row: an emotion label with its score and confidence at a timestamp.
 */
package com.seldazo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_emotion_data")
data class LiveEmotionDataEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val liveRecordId: Int,
    val timestamp: Long,
    val emotion: String,
    val emotionScore: Float,
    val confidence: Float
)

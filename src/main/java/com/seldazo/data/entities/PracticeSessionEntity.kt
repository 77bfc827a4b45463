/*
 * Room table of practice sessions with scenario, timing, averaged delivery figures, a score and
 * recommendation text.
 */
package com.seldazo.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * endTime is stored in column createdAt and overallScore in column score.
 */
@Entity(tableName = "practice_sessions")
data class PracticeSessionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val scenario: String,
    val startTime: Long,
    @ColumnInfo(name = "createdAt")
    val endTime: Long,
    val duration: Long,
    val avgEmotion: String,
    val avgSpeechRate: Int,
    val avgVolume: Int,
    @ColumnInfo(name = "score")
    val overallScore: Int,
    val recommendations: String
)

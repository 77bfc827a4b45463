/*
 * Room table of live sessions: one row per session holding timing, reminder count and averaged
 * speech, volume and audience figures.
 */
package com.seldazo.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign it; reminderCount maps to column averageRemindCount.
 */
@Entity(tableName = "live_records")
data class LiveRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    @ColumnInfo(name = "averageRemindCount")
    val reminderCount: Int,
    val platform: String = "",  // 直播平台
    val title: String = "",  // 直播标题
    val avgSpeechRate: Int = 0,  // 平均语速
    val avgVolume: Int = 0,  // 平均音量
    val avgEmotion: String = "neutral",  // 平均情绪
    val viewerCount: Int = 0,  // 观众数
    val maxViewerCount: Int = 0,  // 最大观众数
    val interactionCount: Int = 0  // 互动次数
)

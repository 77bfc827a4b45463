/*
 * Maps one live_interaction_data row: an interaction type at a timestamp, with the viewer count
 * and content that defaults to empty.
 */
package com.seldazo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_interaction_data")
data class LiveInteractionDataEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val liveRecordId: Int,
    val timestamp: Long,
    val viewerCount: Int,
    val interactionType: String,
    val content: String = ""
)

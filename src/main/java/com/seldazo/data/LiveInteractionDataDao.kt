/*
 * Stores, reads and deletes interaction events in live_interaction_data for one live record at a
 * time. Both reads sort by timestamp, oldest first, and one of them can narrow the result to a
 * single interaction type.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.seldazo.data.entities.LiveInteractionDataEntity

@Dao
interface LiveInteractionDataDao {
    @Insert
    suspend fun insertInteractionData(data: LiveInteractionDataEntity)
    
    @Query("SELECT * FROM live_interaction_data WHERE liveRecordId = :liveRecordId ORDER BY timestamp ASC")
    suspend fun getInteractionDataByLiveRecord(liveRecordId: Int): List<LiveInteractionDataEntity>
    
    /**
     * The type is compared with = on TEXT, so it must match exactly, letter case included; an
     * unknown type yields an empty list.
     */
    @Query("SELECT * FROM live_interaction_data WHERE liveRecordId = :liveRecordId AND interactionType = :type ORDER BY timestamp ASC")
    suspend fun getInteractionDataByType(liveRecordId: Int, type: String): List<LiveInteractionDataEntity>
    
    @Query("DELETE FROM live_interaction_data WHERE liveRecordId = :liveRecordId")
    suspend fun deleteInteractionDataByLiveRecord(liveRecordId: Int)
    
    /**
     * Inserts every element in one call, and an empty list inserts nothing.
     */
    @Insert
    suspend fun insertInteractionDataBatch(data: List<LiveInteractionDataEntity>)
}

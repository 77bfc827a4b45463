/*
 * Stores, reads and deletes emotion samples in live_emotion_data, always selected by the
 * liveRecordId that ties them to one live record; reads return samples oldest first.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.seldazo.data.entities.LiveEmotionDataEntity

@Dao
interface LiveEmotionDataDao {
    /**
     * An id of 0 lets SQLite assign the key, while a nonzero id that already exists makes the
     * insert fail under the default conflict strategy.
     */
    @Insert
    suspend fun insertEmotionData(data: LiveEmotionDataEntity)
    
    @Query("SELECT * FROM live_emotion_data WHERE liveRecordId = :liveRecordId ORDER BY timestamp ASC")
    suspend fun getEmotionDataByLiveRecord(liveRecordId: Int): List<LiveEmotionDataEntity>
    
    @Query("DELETE FROM live_emotion_data WHERE liveRecordId = :liveRecordId")
    suspend fun deleteEmotionDataByLiveRecord(liveRecordId: Int)
    
    @Insert
    suspend fun insertEmotionDataBatch(data: List<LiveEmotionDataEntity>)
}

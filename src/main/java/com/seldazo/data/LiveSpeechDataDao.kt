/*
 * Stores, reads and deletes speech-rate and volume samples in live_speech_data for one live record
 * at a time; reads return them sorted by timestamp, oldest first.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.seldazo.data.entities.LiveSpeechDataEntity

@Dao
interface LiveSpeechDataDao {
    @Insert
    suspend fun insertSpeechData(data: LiveSpeechDataEntity)
    
    @Query("SELECT * FROM live_speech_data WHERE liveRecordId = :liveRecordId ORDER BY timestamp ASC")
    suspend fun getSpeechDataByLiveRecord(liveRecordId: Int): List<LiveSpeechDataEntity>
    
    /**
     * Removes every sample of that record, and does nothing if there are none.
     */
    @Query("DELETE FROM live_speech_data WHERE liveRecordId = :liveRecordId")
    suspend fun deleteSpeechDataByLiveRecord(liveRecordId: Int)
    
    @Insert
    suspend fun insertSpeechDataBatch(data: List<LiveSpeechDataEntity>)
}

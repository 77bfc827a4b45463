/*
 * Serves summary statistics and lookups over live_records, including the ten most recent records,
 * aggregates over all rows, and single inserts and fetches by id.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.seldazo.data.entities.LiveRecordEntity

@Dao
interface LiveRecordDao {
    /**
     * Orders by endTime, newest first, so a record is placed by when it finished; at most ten rows
     * come back.
     */
    @Query("SELECT * FROM live_records ORDER BY endTime DESC LIMIT 10")
    suspend fun getRecentRecords(): List<LiveRecordEntity>
    
    /**
     * AVG and SUM return NULL on an empty table, hence the nullable results, whereas COUNT returns
     * 0.
     */
    @Query("SELECT AVG(averageRemindCount) FROM live_records")
    suspend fun getAverageReminderCount(): Double?
    
    @Query("SELECT SUM(duration) FROM live_records")
    suspend fun getTotalDuration(): Long?
    
    @Query("SELECT COUNT(*) FROM live_records")
    suspend fun getRecordCount(): Int
    
    /**
     * Returns the rowid SQLite assigned to the new row, which callers can use as the record's id.
     */
    @Insert
    suspend fun insertRecord(record: LiveRecordEntity): Long
    
    @Query("SELECT * FROM live_records WHERE id = :id")
    suspend fun getRecordById(id: Long): LiveRecordEntity?
}

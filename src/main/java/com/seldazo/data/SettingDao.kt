/*
 * Reads, adds, updates and removes single settings rows by their key column; getSetting returns
 * null when no row matches.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.seldazo.data.entities.SettingEntity

@Dao
interface SettingDao {
    /**
     * key is quoted in backticks because KEY is an SQLite keyword.
     */
    @Query("SELECT * FROM settings WHERE `key` = :key")
    suspend fun getSetting(key: String): SettingEntity?
    
    @Insert
    suspend fun insertSetting(setting: SettingEntity)
    
    @Update
    suspend fun updateSetting(setting: SettingEntity)
    
    @Query("DELETE FROM settings WHERE `key` = :key")
    suspend fun deleteSetting(key: String)
}

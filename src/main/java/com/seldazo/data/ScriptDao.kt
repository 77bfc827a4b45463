/*
 * Manages rows of scripts: listing them all or by category, most used first, searching by keyword,
 * and inserting, updating and deleting them.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.seldazo.data.entities.ScriptEntity

@Dao
interface ScriptDao {
    @Query("SELECT * FROM scripts ORDER BY usageCount DESC")
    suspend fun getAllScripts(): List<ScriptEntity>
    
    @Query("SELECT * FROM scripts WHERE category = :category ORDER BY usageCount DESC")
    suspend fun getScriptsByCategory(category: String): List<ScriptEntity>
    
    /**
     * The keyword is bound as a parameter and wrapped in %, so it matches anywhere in title or
     * content; % or _ inside the keyword still act as wildcards, an empty keyword matches every
     * non-null text, ASCII letter case is ignored, and with no ORDER BY the row order is not
     * defined.
     */
    @Query("SELECT * FROM scripts WHERE title LIKE '%' || :keyword || '%' OR content LIKE '%' || :keyword || '%'")
    suspend fun searchScripts(keyword: String): List<ScriptEntity>
    
    @Insert
    suspend fun insertScript(script: ScriptEntity): Long
    
    /**
     * Update and Delete find the row by the entity's primary key; if no row has that key, nothing
     * changes.
     */
    @Update
    suspend fun updateScript(script: ScriptEntity)
    
    @Delete
    suspend fun deleteScript(script: ScriptEntity)
    
    /**
     * Clears the whole table without dropping it.
     */
    @Query("DELETE FROM scripts")
    suspend fun deleteAllScripts()
}

/*
 * Lists, aggregates, adds and deletes practice_sessions rows; the listing returns only the ten
 * most recently created sessions.
 */
package com.seldazo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.seldazo.data.entities.PracticeSessionEntity

@Dao
interface PracticeSessionDao {
    @Query("SELECT * FROM practice_sessions ORDER BY createdAt DESC LIMIT 10")
    suspend fun getRecentSessions(): List<PracticeSessionEntity>
    
    /**
     * Returns null, not 0, when there are no sessions, because SQL AVG over zero rows is NULL.
     */
    @Query("SELECT AVG(score) FROM practice_sessions")
    suspend fun getAverageScore(): Double?
    
    @Query("SELECT COUNT(*) FROM practice_sessions")
    suspend fun getSessionCount(): Int
    
    @Insert
    suspend fun insertSession(session: PracticeSessionEntity)
    
    /**
     * Deletes by primary key; an id with no row deletes nothing and raises no error.
     */
    @Query("DELETE FROM practice_sessions WHERE id = :id")
    suspend fun deleteSession(id: Int)
}

/*
 * Defines the app's single Room database over seven entity tables and exposes one DAO getter per
 * table. Callers get it through getInstance, which opens the file named by DATABASE_NAME once and
 * caches it in INSTANCE. When a file on the device is still at schema version 1, Room runs
 * MIGRATION_1_2 on open. That migration creates the three live_* detail tables and adds summary
 * columns to live_records. A file with a version above 2 is wiped and recreated instead.
 */
package com.seldazo.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.seldazo.data.entities.LiveEmotionDataEntity
import com.seldazo.data.entities.LiveInteractionDataEntity
import com.seldazo.data.entities.LiveRecordEntity
import com.seldazo.data.entities.LiveSpeechDataEntity
import com.seldazo.data.entities.PracticeSessionEntity
import com.seldazo.data.entities.ScriptEntity
import com.seldazo.data.entities.SettingEntity

/**
 * Room compares this version with the one stored in the file to decide whether a migration must
 * run, so raising it needs a matching Migration registered in getInstance; exportSchema = false
 * means no schema JSON is written at build time.
 */
@Database(
    entities = [
        PracticeSessionEntity::class,
        ScriptEntity::class,
        SettingEntity::class,
        LiveRecordEntity::class,
        LiveEmotionDataEntity::class,
        LiveSpeechDataEntity::class,
        LiveInteractionDataEntity::class
    ],
    version = 2,
    exportSchema = false
)
/**
 * Room generates the concrete subclass at build time and implements each abstract DAO getter
 * there.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun practiceSessionDao(): PracticeSessionDao
    abstract fun scriptDao(): ScriptDao
    abstract fun settingDao(): SettingDao
    abstract fun liveRecordDao(): LiveRecordDao
    abstract fun liveEmotionDataDao(): LiveEmotionDataDao
    abstract fun liveSpeechDataDao(): LiveSpeechDataDao
    abstract fun liveInteractionDataDao(): LiveInteractionDataDao

    companion object {
        private const val DATABASE_NAME = "seldazo.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 版本1到版本2的迁移
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Runs once, when a version-1 file is opened; IF NOT EXISTS keeps each CREATE from
            // failing if the table is already present.
            override fun migrate(database: SupportSQLiteDatabase) {
                // 添加实时监控相关表
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS live_emotion_data (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        liveRecordId INTEGER NOT NULL,
                        emotion TEXT NOT NULL,
                        score REAL NOT NULL,
                        confidence REAL NOT NULL,
                        timestamp INTEGER NOT NULL
                    )
                """)
                
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS live_speech_data (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        liveRecordId INTEGER NOT NULL,
                        speechRate REAL NOT NULL,
                        volume REAL NOT NULL,
                        timestamp INTEGER NOT NULL
                    )
                """)
                
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS live_interaction_data (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        liveRecordId INTEGER NOT NULL,
                        interactionType TEXT NOT NULL,
                        content TEXT,
                        timestamp INTEGER NOT NULL
                    )
                """)
                
                // 更新live_records表，添加新字段
                database.execSQL("ALTER TABLE live_records ADD COLUMN avgSpeechRate REAL DEFAULT 0")
                // SQLite's ALTER TABLE adds only one column per statement, hence one execSQL per
                // column; rows already in live_records take the DEFAULT, for example 0 for
                // avgVolume and 'neutral' for avgEmotion.
                database.execSQL("ALTER TABLE live_records ADD COLUMN avgVolume REAL DEFAULT 0")
                database.execSQL("ALTER TABLE live_records ADD COLUMN avgEmotion TEXT DEFAULT 'neutral'")
                database.execSQL("ALTER TABLE live_records ADD COLUMN viewerCount INTEGER DEFAULT 0")
                database.execSQL("ALTER TABLE live_records ADD COLUMN maxViewerCount INTEGER DEFAULT 0")
                database.execSQL("ALTER TABLE live_records ADD COLUMN interactionCount INTEGER DEFAULT 0")
            }
        }

        /**
         * context.applicationContext is passed so the cached singleton holds the application
         * context rather than the caller's Activity or Service.
         */
        fun getInstance(context: Context): AppDatabase {
            // The fast path reads INSTANCE without locking; only a null result enters the lock on
            // the companion object.
            return INSTANCE ?: synchronized(this) {
                // Re-checks under the lock because two threads may both have seen null; the second
                // must return the first one's instance instead of opening a second database.
                INSTANCE?.let { return it }
                // Upgrades from 1 go through MIGRATION_1_2, while a file whose version is higher
                // than 2 has all its tables dropped and recreated, losing its data.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build()
                // Set inside the lock so every later call returns on the fast path.
                INSTANCE = instance
                instance
            }
        }
    }
}

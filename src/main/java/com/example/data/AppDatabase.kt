/*
 * Declares the Room database with ten entity tables at schema version 18 and exposes one DAO per
 * table. getDatabase lazily builds a single shared instance, guarded by a volatile field and a
 * lock. Upgrades from versions 15, 16 and 17 run the listed migrations in sequence. Any older
 * version has no migration path and falls back to destructive recreation.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration added in getDatabase, or else existing data is lost
 * through the destructive fallback.
 */
@Database(
    entities = [
        UserEntity::class,
        ContentEntity::class,
        WishlistEntity::class,
        EpisodeEntity::class,
        GenreEntity::class,
        DownloadEntity::class,
        PlaybackProgressEntity::class,
        SubtitleSettingEntity::class,
        PendingCommentEntity::class,
        OSTPartEntity::class
    ],
    version = 18,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun contentDao(): ContentDao
    abstract fun wishlistDao(): WishlistDao
    abstract fun episodeDao(): EpisodeDao
    abstract fun genreDao(): GenreDao
    abstract fun downloadDao(): DownloadDao
    abstract fun playbackProgressDao(): PlaybackProgressDao
    abstract fun subtitleSettingDao(): SubtitleSettingDao
    abstract fun pendingCommentDao(): PendingCommentDao
    abstract fun ostPartDao(): OSTPartDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // The try lets the migration complete even when the column already exists and
                    // ALTER throws.
                    db.execSQL("ALTER TABLE wishlists ADD COLUMN country TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) {}
            }
        }

        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE contents ADD COLUMN views INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) {}
            }
        }

        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // The two columns are added in separate try blocks, so a failure on the first
                    // still lets the second be attempted.
                    db.execSQL("ALTER TABLE subtitle_settings ADD COLUMN borderStyle TEXT NOT NULL DEFAULT 'NONE'")
                } catch (e: Exception) {}
                try {
                    db.execSQL("ALTER TABLE subtitle_settings ADD COLUMN borderColor TEXT NOT NULL DEFAULT '#000000'")
                } catch (e: Exception) {}
            }
        }

        /**
         * Double-checked locking: the outer read skips the lock once built, and the recheck inside
         * the lock stops a second waiting thread from building another instance.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding a short-lived context
                // such as an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "annyeong_cinema_db"
                )
                .addMigrations(MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18)
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}

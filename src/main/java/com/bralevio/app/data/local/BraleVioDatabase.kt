/*
 * Room database over the clipboard table that hands out ClipboardDao; callers reach it through a
 * single process-wide instance that is built lazily on first use.
 */
package com.bralevio.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ClipboardEntity::class],
    version = 1,
    exportSchema = false
)
abstract class BraleVioDatabase : RoomDatabase() {

    abstract fun clipboardDao(): ClipboardDao

    companion object {
        private const val DB_NAME = "bralevio.db"

        @Volatile
        private var instance: BraleVioDatabase? = null

        /**
         * Double-checked locking: the volatile field gives a lock-free fast path, and the second
         * null check inside the lock lets only one of several racing first callers build the
         * database.
         */
        fun getInstance(context: Context): BraleVioDatabase {
            return instance ?: synchronized(this) {
                instance ?: build(context).also { instance = it }
            }
        }

        /**
         * Building from the application context keeps the singleton from holding on to whichever
         * caller's context came first.
         */
        private fun build(context: Context): BraleVioDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                BraleVioDatabase::class.java,
                DB_NAME
            )
                // Schema changes drop and recreate the database instead of migrating.
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}

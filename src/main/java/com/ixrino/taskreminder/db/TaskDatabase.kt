/*
 * Room database with only the task table, exposed as a single shared instance through invoke.
 * Double-checked locking on the volatile instance builds it once, and destructive migration drops
 * the stored data instead of failing when the schema version changes.
 */
package com.ixrino.taskreminder.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TaskData::class],
    version = 1
)
abstract class TaskDatabase : RoomDatabase() {

    abstract fun getTaskDao(): TaskDAO

    companion object {

        // writes to this variable are visible to all threads at once
        @Volatile
        private var instance: TaskDatabase? = null
        private val LOCK = Any()

        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: buildDatabase(context).also {
                instance = it
            }
        }

        /**
         * Uses the application context, so the long-lived instance does not keep an activity
         * alive.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, TaskDatabase::class.java, "taskdatabase")
                .fallbackToDestructiveMigration()
                .build()
    }
}

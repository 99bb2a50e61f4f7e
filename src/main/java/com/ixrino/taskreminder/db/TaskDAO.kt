/*
 * Room data-access interface for the task table: suspend insert, delete and update by entity, plus
 * a query that returns every row, highest id first.
 */
package com.ixrino.taskreminder.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TaskDAO {

    @Insert
    suspend fun addTask(task: TaskData)

    @Delete
    suspend fun deleteTask(note: TaskData)

    @Update
    suspend fun updateTask(note: TaskData)

    @Query("SELECT * FROM task ORDER BY id DESC")
    suspend fun getAllTask(): MutableList<TaskData>
}

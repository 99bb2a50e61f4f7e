/*
 * Room entity for one task row; Serializable lets a row travel in Intent extras.
 */
package com.ixrino.taskreminder.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "task")
data class TaskData(
    val isChecked: Boolean,
    val title: String,
    val description: String,
    val currentTime: String,
    val futureTime: String,
    var notificationId: Int,
) : Serializable {

    /**
     * Declared outside the constructor, so equals and hashCode ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0
}

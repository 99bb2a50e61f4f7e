/*
 * Stores two integers in private shared preferences: a notes count and a notification id, each in
 * its own preferences file. Writes use commit, which saves synchronously, so a read right after
 * sees the new value.
 */
package com.ixrino.taskreminder.KeyPreferences

import android.content.Context

class AppStatePreference {

    fun updateSharePreference(context: Context, c: Int) {
        val sh = context.getSharedPreferences("count", Context.MODE_PRIVATE)
        val editor = sh.edit()
        editor.putInt("notesCount", c)
        editor.commit()
    }

    fun getSharedPreference(context: Context): Int {
        val preferences = context.getSharedPreferences("count", Context.MODE_PRIVATE)
        return preferences.getInt("notesCount", 0)
    }

    fun getNotificationId(context: Context): Int {
        val sh = context.getSharedPreferences("NOT_ID", Context.MODE_PRIVATE)
        // Defaults to 1 when no id has been stored yet, while the count above defaults to 0.
        return sh.getInt("notificationId", 1)
    }

    fun updateNotificationId(context: Context, notificationId: Int) {
        val sh = context.getSharedPreferences("NOT_ID", Context.MODE_PRIVATE)
        val editor = sh.edit()
        editor.putInt("notificationId", notificationId)
        editor.commit()
    }
}

package com.ixrino.taskreminder.ui

/**
 * Cancels the reminder alarm that was set with the given request code.
 */
interface AlarmDeleter {
    fun delete(code: Int)
}

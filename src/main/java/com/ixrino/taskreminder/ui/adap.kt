package com.ixrino.taskreminder.ui

/**
 * Single callback taking an Int code; its meaning is defined by implementers.
 */
interface adap {
    fun delete(code: Int)
}

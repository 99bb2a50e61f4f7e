// Stand-in for FancyToast (com.shashank.sony.fancytoastlib), which no registry here serves: a plain
// Toast with the given text and duration, without the library's styling.
package com.shashank.sony.fancytoastlib

import android.content.Context
import android.widget.Toast

object FancyToast {
    const val LENGTH_LONG = Toast.LENGTH_LONG
    const val INFO = 4

    fun makeText(context: Context, message: String, duration: Int, type: Int, androidIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}

/*
 * Starts MainActivity and finishes itself at once, so pressing back in MainActivity does not
 * return here.
 */
package com.ixrino.taskreminder.display

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixrino.taskreminder.ui.MainActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()

    }
}

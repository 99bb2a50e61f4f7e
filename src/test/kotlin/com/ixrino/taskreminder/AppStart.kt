/*
 * Renders the app's first screen on a fixed phone configuration under native graphics, so drawing
 * produces real pixels. The test prints each visible view with its id, text and bounds, then
 * encodes the decor view as a lossless PNG. It asserts nothing and passes whatever the screen
 * shows.
 */
package com.ixrino.taskreminder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app from its launcher, prints what its screen shows and saves target/screenshots/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart : AppTest() {
    @Test fun start() {
        val activity = startApp()
        // The wait totals twenty rounds with a 10 ms pause each, about 200 ms for background work
        // to post results.
        repeat(20) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }   // let Room/coroutines settle

        val root = activity.window.decorView
        println("== ${activity.javaClass.name} ${root.width}x${root.height}")
        dump(root, 0)

        // The size comes from the laid-out decor view. The configured screen of 411x891 dp is
        // 1233x2673 px at xxhdpi's factor of 3. A zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run, and missing folders are
        // created first.
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${out.absolutePath} (${out.length()} bytes)")
    }

    private fun dump(v: View, depth: Int) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // An id with no resource entry name prints nothing instead of failing the dump.
        val id = if (v.id != View.NO_ID) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + id + text + " [${v.left},${v.top} ${v.width}x${v.height}]")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

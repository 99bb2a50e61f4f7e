/*
 * Base for the Robolectric tests. startApp follows the launcher intent through the splash screen
 * into MainActivity, then waits for the home fragment's view. Other helpers read and write tasks
 * through the DAO, lay out the home list so rows can be fetched, and poll the main looper until a
 * condition holds. reset runs after every test.
 */
package com.ixrino.taskreminder

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.ixrino.taskreminder.db.TaskData
import com.ixrino.taskreminder.db.TaskDatabase
import com.ixrino.taskreminder.display.SplashActivity
import com.ixrino.taskreminder.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its users do and cleans up what Robolectric keeps between tests. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val dao get() = TaskDatabase(app).getTaskDao()

    fun startApp(): MainActivity {
        // The !! fails the test at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // MainActivity is built from the intent the splash actually started, so whatever the
        // splash puts in it reaches MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idleUntil { main.supportFragmentManager.findFragmentByTag("home")?.view != null }
        return main
    }

    /**
     * The DAO calls run inside runBlocking, so each helper returns only after the database call
     * completes.
     */
    fun tasks(): List<TaskData> = runBlocking { dao.getAllTask() }

    fun store(vararg tasks: TaskData) = runBlocking { tasks.forEach { dao.addTask(it) } }

    /**
     * The description is the title plus " notes", and the due time is passed as its decimal
     * string. For example, task("Gym", 5000, …) gives "Gym notes" and "5000".
     */
    fun task(title: String, due: Long, daily: Boolean, notificationId: Int) =
        TaskData(daily, title, "$title notes", "0", due.toString(), notificationId)

    /** The home list, laid out so that its rows exist. */
    fun list(activity: MainActivity): RecyclerView {
        val rv = activity.supportFragmentManager.findFragmentByTag("home")!!.requireView().findViewById<RecyclerView>(R.id.rv)
        // Measuring at exactly 1080x1920 and laying out makes the RecyclerView bind its visible
        // rows. Without this, findViewHolderForAdapterPosition finds no holders.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * The !! fails if the position is not among the rows bound by that layout pass.
     */
    fun row(activity: MainActivity, position: Int): View = list(activity).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Drains the main looper, then checks the condition, for up to 5 s of wall time with 10 ms
     * pauses. If the condition is still false at the end, check throws IllegalStateException.
     */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(10)
        }
    }

    @After fun reset() {
        // The database singleton lives in a static field that survives from test to test in the
        // process. Closing it and setting the field to null makes the next access build a new one.
        val field = TaskDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TaskDatabase?)?.close()
        field.set(null, null)
        // Owned purchases are static too. Without this clear, one test's purchase would make every
        // later test start subscribed.
        BillingClient.ownedPurchases.clear()
    }
}

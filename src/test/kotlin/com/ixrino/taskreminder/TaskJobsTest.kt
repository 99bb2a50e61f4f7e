/*
 * Exercises tasks end to end in MainActivity. It covers the home list's order and status labels,
 * adding through the form and its date and time pickers, editing a row into a daily reminder,
 * completing with undo, the alarms set with and without exact-alarm permission, and the
 * notification a fired alarm posts. Alarms are read from the shadow AlarmManager and matched to
 * tasks by each PendingIntent's request code, which the tests expect to equal the task's
 * notification id. The id counter is checked after adds, deletes and undo.
 */
package com.ixrino.taskreminder

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ixrino.taskreminder.KeyPreferences.AppStatePreference
import com.ixrino.taskreminder.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class TaskJobsTest : AppTest() {
    /**
     * Milliseconds in a day, 86,400,000: the interval of a daily alarm.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * 2 January 2030 at 09:30:00.000 in the default time zone (month 0 is January). It is far
     * enough ahead to stay upcoming. Seconds and milliseconds are zeroed so it equals a time
     * picked to the minute.
     */
    private val due = Calendar.getInstance().apply { set(2030, 0, 2, 9, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * Runs before each test. A test needing the denied case sets false afterwards, which overrides
     * this.
     */
    @Before fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    private fun alarms(activity: MainActivity) =
        shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Reduces alarms to their request codes, so assertions compare notification ids only.
     */
    private fun alarmCodes(activity: MainActivity) = alarms(activity).map { shadowOf(it.operation).requestCode }

    private fun counter() = AppStatePreference().getNotificationId(app)

    @Test fun listShowsTasksNewestFirst() {
        // Past at 1000 ms after the epoch is long over. Future is stored second, yet it must be
        // row 0.
        store(task("Past", 1000L, false, 1), task("Future", due, true, 2))
        val activity = startApp()
        idleUntil { list(activity).adapter?.itemCount == 2 }
        val newest = row(activity, 0)
        assertEquals("Future", text(newest, R.id.tvT))
        assertEquals("Future notes", text(newest, R.id.tvD))
        assertEquals("02 Jan 2030 09:30 AM", text(newest, R.id.tv3))
        assertEquals("Upcoming", text(newest, R.id.tvStatus))
        assertEquals(Color.parseColor("#006f73"), newest.findViewById<TextView>(R.id.tvStatus).currentTextColor)
        // A daily task shows the every-day mark. A one-time task hides it with INVISIBLE, not
        // GONE, so the row keeps its space.
        assertEquals(View.VISIBLE, newest.findViewById<View>(R.id.everyDay).visibility)
        val oldest = row(activity, 1)
        assertEquals("Completed", text(oldest, R.id.tvStatus))
        assertEquals(Color.parseColor("#25721e"), oldest.findViewById<TextView>(R.id.tvStatus).currentTextColor)
        assertEquals(View.INVISIBLE, oldest.findViewById<View>(R.id.everyDay).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notask).visibility)
    }

    @Test fun addStoresTaskWithCounterAndSchedulesItsAlarm() {
        store(task("First", due, false, 1))
        // One task is stored and the counter is at 2, so the new task must take id 2 and leave the
        // counter at 3.
        AppStatePreference().updateNotificationId(app, 2)
        val activity = startApp()
        activity.findViewById<View>(R.id.add).performClick()
        shadowOf(getMainLooper()).idle()
        val form = activity.supportFragmentManager.findFragmentByTag("add")!!.requireView()
        // A whitespace-only title counts as empty: the toast shows and nothing is saved.
        form.findViewById<EditText>(R.id.etTitle).setText("  ")
        form.findViewById<View>(R.id.push).performClick()
        assertEquals("Enter Both Title And Schedule Time", ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.etTitle).setText("Buy milk")
        form.findViewById<EditText>(R.id.etDes).setText("two litres")
        // A title and description without a picked time also save nothing: the table stays at one
        // task and no alarm is set.
        form.findViewById<View>(R.id.push).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(1, tasks().size)
        assertTrue(alarms(activity).isEmpty())

        // The time field opens a date picker whose OK then opens a time picker. Each dialog is
        // fetched as the latest one shown.
        form.findViewById<View>(R.id.time).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 2) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("02 Jan 2030 09:30 AM", text(form, R.id.timepicked))
        form.findViewById<View>(R.id.push).performClick()
        // Saving is asynchronous, so the test polls until both the table and the adapter hold two
        // rows.
        idleUntil { tasks().size == 2 && list(activity).adapter?.itemCount == 2 }
        // Both tasks share the same due time, and the newer row is expected first in the DAO's
        // order.
        val added = tasks()[0]
        assertEquals(listOf("Buy milk", "two litres", 2), listOf(added.title, added.description, added.notificationId))
        assertEquals(3, counter())
        assertEquals("Buy milk", text(row(activity, 0), R.id.tvT))
        val alarm = alarms(activity).single()
        assertEquals(2, shadowOf(alarm.operation).requestCode)
        // Truncating to whole minutes ignores any seconds the saved time carries. For example, due
        // plus 42,000 ms becomes due again.
        assertEquals(due, alarm.triggerAtTime / 60000 * 60000)
        // An interval of 0 means a one-shot alarm, as the daily switch was left off.
        assertEquals(0L, alarm.interval)
    }

    @Test fun editUpdatesSameRowAndReschedulesDaily() {
        store(task("Other", due, false, 1), task("Gym", due, false, 7))
        val activity = startApp()
        // Gym's alarm is scheduled first, so saving the edit must replace it, not add another; the
        // codes must end as [7].
        activity.pushNotification(due, "Gym", "Gym notes", 7, 0, false)
        idleUntil { list(activity).adapter?.itemCount == 2 }
        val before = tasks()[0]
        // Row 0 is Gym, stored second. Clicking it opens the add form filled from the stored task.
        row(activity, 0).performClick()
        shadowOf(getMainLooper()).idle()
        val form = activity.supportFragmentManager.findFragmentByTag("add")!!.requireView()
        assertEquals("Gym", text(form, R.id.etTitle))
        assertEquals("02 Jan 2030 09:30 AM", text(form, R.id.timepicked))
        form.findViewById<EditText>(R.id.etTitle).setText("Gym at six")
        form.findViewById<SwitchMaterial>(R.id.switch1).isChecked = true
        form.findViewById<View>(R.id.push).performClick()
        // The test polls until the title has changed and the only alarm repeats daily.
        idleUntil { tasks()[0].title == "Gym at six" && alarms(activity).single().interval == day }
        val after = tasks()[0]
        // The same id and notification id, the switch saved as isChecked, and still two rows show
        // an update rather than an insert.
        assertEquals(listOf(before.id, 7, true, 2), listOf(after.id, after.notificationId, after.isChecked, tasks().size))
        // This comparison is exact, not truncated, because the time came from the stored task and
        // was not picked again.
        assertEquals(due, alarms(activity).single().triggerAtTime)
        assertEquals(listOf(7), alarmCodes(activity))
    }

    @Test fun completeDeletesAndUndoRestores() {
        store(task("Keep", due, false, 1), task("Done", due, false, 2))
        // The counter starts at 3 so that deleting and undoing can be seen to move it down to 2
        // and back.
        AppStatePreference().updateNotificationId(app, 3)
        val activity = startApp()
        activity.pushNotification(due, "Keep", "", 1, 0, false)
        activity.pushNotification(due, "Done", "", 2, 0, false)
        idleUntil { list(activity).adapter?.itemCount == 2 }
        // Row 0 is Done. Ticking its box deletes the task at once, while the undo snackbar is
        // still showing.
        row(activity, 0).findViewById<CheckBox>(R.id.checkBox).performClick()
        idleUntil { tasks().size == 1 }
        assertEquals("Keep", tasks().single().title)
        assertEquals(1, list(activity).adapter!!.itemCount)
        // Only Keep's alarm, code 1, may remain after the delete.
        assertEquals(listOf(1), alarmCodes(activity))
        assertEquals(2, counter())
        assertEquals("Task will be deleted", text(activity.window.decorView, com.google.android.material.R.id.snackbar_text))
        // Undo must restore the row first in the list, put the counter back to 3 and reschedule
        // alarm 2.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { tasks().size == 2 }
        assertEquals("Done", tasks()[0].title)
        assertEquals("Done", text(row(activity, 0), R.id.tvT))
        assertEquals(3, counter())
        assertEquals(listOf(1, 2), alarmCodes(activity).sorted())
    }

    @Test fun withoutExactAlarmsRemindersStillKeepTheirTime() {
        // Only the values handed to AlarmManager are checked: without the permission, both alarms
        // must still be RTC_WAKEUP at the exact due time, and the daily one must repeat every day.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = startApp()
        activity.pushNotification(due, "Once", "", 5, 0, false)
        activity.pushNotification(due, "Daily", "", 6, 0, true)
        // Sorting by request code puts Once (5) before Daily (6) for the destructuring.
        val (once, daily) = alarms(activity).sortedBy { shadowOf(it.operation).requestCode }
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, due, 0L), listOf(once.type, once.triggerAtTime, once.interval))
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, due, day), listOf(daily.type, daily.triggerAtTime, daily.interval))
    }

    @Test fun firedAlarmPostsReminderThatOpensMain() {
        val activity = startApp()
        activity.pushNotification(due, "Call mum", "before six", 4, 0, false)
        val alarmManager = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // Firing sends the alarm's PendingIntent. Idling then lets the receiver post the
        // notification.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        shadowOf(getMainLooper()).idle()
        // The notification id must be the task's notification id, 4.
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(4)
        assertEquals("task_reminder", notification.channelId)
        // These are the standard Notification extras keys for the title and the text.
        assertEquals("Call mum", notification.extras.getString("android.title"))
        assertEquals("before six", notification.extras.getString("android.text"))
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}

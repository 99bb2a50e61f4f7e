package com.ixrino.taskreminder.notification

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

/**
 * Schedules a reminder for one task through AlarmManager, either once or repeating daily depending
 * on ischecked.
 */
class NotificationUtils {
    /*This function is used either send background notification after time span or by repeating daily*/
    fun setNotification(
        timeInMilliSeconds: Long,
        activity: Activity,
        title: String,
        desc: String,
        notificationId: Long,
        ischecked: Boolean
    ) {

        // A time of 0 or below schedules nothing and only shows the "Select time" toast.
        if (timeInMilliSeconds > 0) {
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager


            val alarmIntent =
                Intent(activity, receiver::class.java).let { intent ->

                    /*Pass some data to receiver class to pass them in background notification*/
                    intent.putExtra("title", title)
                    intent.putExtra("desc", desc)
                    // The id goes in as a String because the receiver reads it with getStringExtra
                    // and toInt; putting a Long here would make that read return null.
                    intent.putExtra("notificationId", "$notificationId")

                    /*pending intent will be used to send to receiver class
                       when notification should be displayed,
                       its like invoking receiver class after some time*/
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request code is notificationId truncated to Int, which keeps the
                        // broadcasts of different tasks apart.
                        PendingIntent.getBroadcast(
                            activity.applicationContext, notificationId.toInt(), intent,
                            PendingIntent.FLAG_IMMUTABLE
                        )
                    } else {
                        PendingIntent.getBroadcast(
                            activity.applicationContext, notificationId.toInt(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
                }

            /* On sdk 33 and above exact alarms are only used when canScheduleExactAlarms allows them,
            otherwise an inexact alarm is set.
            setExact
            this function is used to send background notification after certain time
            if set, otherwise it will be repeated after 24 hours daily
             */

            if (!ischecked) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   // The exact-alarm permission check only runs on API 33 and above; lower
                   // versions go straight to setExact.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                       // Without the permission, an inexact one-off alarm is set for
                       // timeInMilliSeconds instead.
                       if (alarmManager.canScheduleExactAlarms()) {
                           alarmManager.setExact(
                               AlarmManager.RTC_WAKEUP,
                               timeInMilliSeconds,
                               alarmIntent
                           )
                       } else
                           alarmManager.set(
                               AlarmManager.RTC_WAKEUP,
                               timeInMilliSeconds,
                               alarmIntent
                           )
                   } else alarmManager.setExact(
                       AlarmManager.RTC_WAKEUP,
                       timeInMilliSeconds,
                       alarmIntent
                   )
               } else
                   alarmManager.setExact(
                       AlarmManager.RTC_WAKEUP,
                       timeInMilliSeconds,
                       alarmIntent
                   )
           } else {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                       if (alarmManager.canScheduleExactAlarms()) {
                           // Fires at timeInMilliSeconds, then every 24 hours.
                           alarmManager.setRepeating(
                               AlarmManager.RTC_WAKEUP,
                               timeInMilliSeconds,
                               AlarmManager.INTERVAL_DAY, alarmIntent
                           )
                       } else {
                           // The interval is 86,400,000 ms (24 hours), and the first firing is
                           // at timeInMilliSeconds.
                           alarmManager.setInexactRepeating(
                               AlarmManager.RTC_WAKEUP,
                               timeInMilliSeconds,
                               AlarmManager.INTERVAL_DAY, alarmIntent
                           )
                       }
                   } else {
                       // Below API 33 the alarm repeats every 24 hours from the wall-clock time
                       // timeInMilliSeconds.
                       alarmManager.setRepeating(
                           AlarmManager.RTC_WAKEUP,
                           timeInMilliSeconds,
                           AlarmManager.INTERVAL_DAY, alarmIntent
                       )
                   }

               } else {
                   alarmManager.setRepeating(
                       AlarmManager.RTC_WAKEUP,
                       timeInMilliSeconds,
                       AlarmManager.INTERVAL_DAY, alarmIntent
                   )

               }
           }


        } else Toast.makeText(activity.applicationContext, "Select time", Toast.LENGTH_SHORT)
            .show()
    }
}

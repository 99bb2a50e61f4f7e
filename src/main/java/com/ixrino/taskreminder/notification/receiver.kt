/*
 * Turns an alarm broadcast into a posted notification. NotificationUtils schedules the broadcast
 * with title, desc and a numeric string notificationId as extras. onReceive reads these back,
 * builds a PendingIntent that opens MainActivity, and posts the notification under that same id,
 * so a later alarm with the same id replaces it.
 */
package com.ixrino.taskreminder.notification

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.ixrino.taskreminder.R
import com.ixrino.taskreminder.ui.MainActivity

class receiver : BroadcastReceiver() {
    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onReceive(context: Context, intent: Intent) {
        val resultIntent = Intent(context, MainActivity::class.java)
        // Reuses an existing MainActivity at the top of the task instead of stacking a new copy.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val resultPendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The notificationId extra must be present and numeric, as NotificationUtils
                // writes it. It doubles as the request code, so each task gets its own
                // PendingIntent.
                PendingIntent.getActivity(
                    context,
                    intent.getStringExtra("notificationId")!!.toInt(),
                    resultIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else
                PendingIntent.getActivity(
                    context,
                    intent.getStringExtra("notificationId")!!.toInt(),
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
        // The description fills both the collapsed text and the expanded BigTextStyle, and
        // setAutoCancel dismisses the notification on tap.
        val mBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                .setContentIntent(resultPendingIntent).setSmallIcon(R.drawable.ic_baseline_add_task_24)
                .setAutoCancel(true)
                .setContentTitle(intent.getStringExtra("title"))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(intent.getStringExtra("desc"))
                )
                .setContentText(intent.getStringExtra("desc"))
                .setPriority(NotificationCompat.PRIORITY_HIGH).setVibrate(longArrayOf(1L, 1L, 1L))

        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(intent.getStringExtra("notificationId")!!.toInt(), mBuilder.build())

    }

}

/*
 * Hosts the task list screen and joins subscription billing, exact-alarm scheduling and fragment
 * navigation. onCreate builds the billing client and an editor on the "SUBS" preferences, which
 * CheckSubs and verifySubPurchase both write through. It then swaps HomeFragment or MoreFragment
 * into the more container, while TextFragment is laid over the frame container to add or edit a
 * task. TextFragment and the adapter call back into this activity to schedule, cancel or delete,
 * and every cancel goes through deleteAlarm. The stored notification id counter acts as a task
 * count that limits users who have not subscribed.
 */
package com.ixrino.taskreminder.ui

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.shashank.sony.fancytoastlib.FancyToast
import com.ixrino.taskreminder.KeyPreferences.AppStatePreference
import com.ixrino.taskreminder.R
import com.ixrino.taskreminder.databinding.ActivityMainBinding
import com.ixrino.taskreminder.db.TaskDAO
import com.ixrino.taskreminder.db.TaskData
import com.ixrino.taskreminder.db.TaskDatabase
import com.ixrino.taskreminder.display.adapter
import com.ixrino.taskreminder.notification.NotificationUtils
import com.ixrino.taskreminder.notification.receiver
import com.ixrino.taskreminder.subscription.CheckSubs
import com.ixrino.taskreminder.subscription.SubsActivity

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Serves as TextFragment's save listener, the alarm deleter and the adapter's update callback, so
 * those callers drive navigation and alarm changes through this activity.
 */
class MainActivity : AppCompatActivity(), TextFragment.TaskSaveListener, AlarmDeleter, adapter.Update {
    lateinit var binding: ActivityMainBinding
    lateinit var frame: RelativeLayout
    lateinit var moreFrame: FrameLayout
    /**
     * Editor on the "SUBS" preferences. Key "name" set to 1 marks an active subscription, and the
     * add button and MoreFragment read that key back.
     */
    lateinit var editor: SharedPreferences.Editor
    /**
     * Built in onCreate and shared with CheckSubs and verifySubPurchase.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding =ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // On O and later, the channel must exist before NotificationUtils can show reminders on
        // it.
        createChannel()
        editor = getSharedPreferences("SUBS", Context.MODE_PRIVATE).edit()
        // Only the first purchase in an update is verified. A non-OK result, a null list or an
        // empty list is ignored.
        val purchasesUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
                purchases.apply { verifySubPurchase(get(0)) }
            }
        }
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdateListener)
            .enablePendingPurchases()
            .build()
        // Starts the billing connection, which reconnects itself whenever the service drops.
        establishConnection()
        CheckSubs(billingClient,this,editor).checkSubscription()
        val add = binding.add
        frame =  binding.frame
        moreFrame = binding.more
        val navBar = binding.bottomNavigation
        navBar.background = null
        navBar.menu.getItem(1).isEnabled = false

       add.setOnClickListener(View.OnClickListener {
            val subs =
                this.getSharedPreferences("SUBS", Context.MODE_PRIVATE).getInt("name", 0)
             // The notification id counter stands for the number of stored tasks. With more than
             // three, e.g. a count of 4, and a subscription flag other than 1, the user is sent to
             // SubsActivity instead of the editor.
             if (AppStatePreference().getNotificationId(this)>3&&subs!=1){
                 this.intent = Intent(this, SubsActivity::class.java)
                 this.startActivity(intent)
                 this.overridePendingTransition(R.anim.slideup, R.anim.fadeout)
             } else{
                 // Dims the content behind the editor overlay, and onBackPressed restores full
                 // opacity.
                 moreFrame.alpha = 0.5f
                 val textFragment = TextFragment()
                 val fragmentTransaction = supportFragmentManager.beginTransaction()
                 fragmentTransaction.setCustomAnimations(
                     R.anim.slideup,
                     R.anim.slideout,
                     R.anim.slideup,
                     R.anim.slideout
                 )
                 // The overlay goes on the back stack so that a back press, or the onBackPressed
                 // call in onTaskSaved, removes it.
                 fragmentTransaction.addToBackStack(null)
                 fragmentTransaction.add(R.id.frame, textFragment, "add")
                 fragmentTransaction.commit()
             }

        })
        // Runs in a main-thread coroutine scope, and only an empty task list shows the info toast.
        MainScope().launch {
        val tasks = TaskDatabase(this@MainActivity).getTaskDao().getAllTask()
        if (tasks.isEmpty()) {
            FancyToast.makeText(
                this@MainActivity, "You have no pending task", FancyToast.LENGTH_LONG, FancyToast.INFO, false)
                .show()
        }}
        // Home is shown on every creation and replaces whatever the more container held.
        currentFragment(HomeFragment(), "home")
        navBar.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home -> {

                    // Skips the replace when a fragment with this tag is already present, so
                    // selecting the current tab again does not rebuild it.
                    if (supportFragmentManager.findFragmentByTag("home") == null) {
                        currentFragment(HomeFragment(), "home")
                    }
                }
                R.id.menu -> {

                    if (supportFragmentManager.findFragmentByTag("more") == null) {
                        currentFragment(MoreFragment(), "more")
                    }
                }
            }
            // Returning true lets the tapped item show as selected.
            true
        }
        // The exact-alarm check runs only on API 33 and later, so no dialog appears on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        if (!alarmManager.canScheduleExactAlarms()) {
            // Permission is not granted, prompt user to grant permission
            showPermissionExplanationDialog()
        }
    }}

    private fun showPermissionExplanationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Permission Needed")
            .setMessage("Exact alarms are required for scheduling reminders on time. Please allow the permission in the settings.")
            .setPositiveButton("Go to Settings") { _, _ ->
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        // Opens the system screen where the user can allow exact alarms for this app.
        startActivity(intent)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                onPermissionDenied()
            }
            .show()
    }

    private fun onPermissionDenied() {
        Toast.makeText(this, "Permission denied. On time reminders feature won't be available.", Toast.LENGTH_LONG).show()
    }
    /**
     * Replaces the content of the more container, not the overlay frame. The replace is not added
     * to the back stack, so back does not return to the previous tab.
     */
    fun currentFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.slideup,
            R.anim.fadeout,
            R.anim.slideup,
            R.anim.fadeout
        )
        fragmentTransaction.replace(R.id.more, fragment, tag)
        fragmentTransaction.commit()
    }
    /**
     * Pops the editor overlay first, then replaces home with a fresh instance.
     */
    override fun onTaskSaved() {
        onBackPressed()
        currentFragment(HomeFragment(), "home")
    }
    /**
     * Every back press resets the dim, even when no overlay was open.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        moreFrame.alpha = 1.0f
    }

    /**
     * When oldnew is 1 the task is being edited, so the alarm with the same id is cancelled before
     * it is scheduled again. Any other value schedules directly. The cancel uses the id converted
     * to Int, which must match the request code used when the alarm was scheduled.
     */
    override fun pushNotification(timeInMilliSeconds :Long,title: String, desc: String, notificationId:Long, oldnew: Int,isChecked: Boolean) {
        if (oldnew == 1){
            delete(notificationId.toInt())
            NotificationUtils().setNotification(timeInMilliSeconds,this,title,desc, notificationId, isChecked)
        }else{
            NotificationUtils().setNotification(timeInMilliSeconds,this,title,desc, notificationId, isChecked)

        }

    }

    override fun delete(code: Int) {
        deleteAlarm(code)
    }

    /**
     * To match a scheduled alarm, the request code must be the same and the Intent must target
     * receiver with an equal filter. Extras play no part in that match.
     */
    private fun deleteAlarm(requestCode: Int) {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        val myIntent = Intent(applicationContext,  receiver::class.java)
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(
                this,
                requestCode,
                myIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }else{
            PendingIntent.getBroadcast(
                this,
                requestCode,
                myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // Cancels both the PendingIntent token and any alarm still registered with it.
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
    }
    /**
     * Channels exist only on O and later, so older versions skip this step.
     */
    private fun createChannel(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(
                getString(R.string.channel_id),getString(R.string.channel_name),importance
            )
            channel.apply {
                enableVibration(true)
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.parseColor("#e8334a")
                description = getString(R.string.notification_channel_description)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(channel)

        }
    }
    override fun update(notes:TaskData) {

        // Ignores the tap while an editor tagged "add" is already open, which keeps editors from
        // stacking.
        if (supportFragmentManager.findFragmentByTag("add") == null) {
            moreFrame.alpha = 0.5f
            val args = Bundle()
            // Passes the task as a Serializable under key "note" for TextFragment to read.
            args.putSerializable("note", notes)
            val fragobj = TextFragment()
            fragobj.arguments = args
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.setCustomAnimations(
                R.anim.slideup,
                R.anim.slideout,
                R.anim.slideup,
                R.anim.slideout
            )
            fragmentTransaction.add(R.id.frame, fragobj, "add")
            fragmentTransaction.commit()
        }

    }
    /**
     * The database delete runs in a coroutine, while the alarm cancel and the counter decrement
     * happen at once. Decrementing the counter, e.g. from 4 to 3, brings the count under the limit
     * that the add button checks.
     */
    override fun deleteNote(notes: TaskData) {
        MainScope().launch {
        val db :TaskDAO = TaskDatabase(baseContext).getTaskDao()
        db.deleteTask(notes) }
        delete(notes.notificationId)
        val pref = AppStatePreference()
        val newId=(pref.getNotificationId(this)-1)
        AppStatePreference().updateNotificationId(this, newId)

    }
    /*********************VERIFY SUB**************************/
    @SuppressLint("LongLogTag")
    fun verifySubPurchase(purchases: Purchase) {
        // Purchases that are not in the PURCHASED state are returned from without being
        // acknowledged.
        if (purchases.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchases.purchaseToken)
                .build()
        // The acknowledgement completes asynchronously. Only an OK result sets the subscription
        // flag, which is written at once with commit.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val responseCode = billingResult.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Toast.makeText(this, "Subscription activated, Enjoy!", Toast.LENGTH_SHORT).show()
                editor.putInt("name", 1)
                editor.commit()
            }
        }
        Log.d(TAG, "Purchase Time: " + purchases.purchaseTime)
        Log.d(TAG, "Purchase OrderID: " + purchases.orderId)
    }

    /**
     * Calls itself again whenever the service disconnects, and setup results are not inspected.
     */
    fun establishConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }
        })
    }

    /**
     * Checks the subscription again each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        CheckSubs(billingClient,this,editor).checkSubscription()
    }

}

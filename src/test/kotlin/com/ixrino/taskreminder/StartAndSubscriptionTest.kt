/*
 * Checks app start and the subscription gate through MainActivity. It covers the first screen and
 * its notification channel, the exact-alarm prompt, the task counter past which add opens the
 * subscription offer, how owned purchases set the stored flag, and the More screen's buttons. A
 * purchase exists only once a test adds it to BillingClient.ownedPurchases, which AppTest.reset
 * empties after each test.
 */
package com.ixrino.taskreminder

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrino.taskreminder.KeyPreferences.AppStatePreference
import com.ixrino.taskreminder.subscription.SubsActivity
import com.ixrino.taskreminder.ui.HomeFragment
import com.ixrino.taskreminder.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class StartAndSubscriptionTest : AppTest() {
    /**
     * The state is PURCHASED, so once this purchase is owned it passes both the state checks and
     * the token lookup on acknowledgement.
     */
    private val purchase = Purchase("token", Purchase.PurchaseState.PURCHASED, "order", 0)

    /**
     * Reads -1 when nothing was ever written, which tells "never checked" apart from a stored 0.
     */
    private fun subscribed() = app.getSharedPreferences("SUBS", Context.MODE_PRIVATE).getInt("name", -1)

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling after the click runs pending fragment transactions and posted work before the
        // test looks.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Each call removes the next started intent, so consecutive calls see successive launches in
     * order, or null once none remain.
     */
    private fun started(activity: MainActivity) = shadowOf(activity).nextStartedActivity

    private fun openMore(activity: MainActivity): MainActivity {
        // Setting the selected item runs the bottom bar's selection listener, as a tap would.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu
        shadowOf(getMainLooper()).idle()
        return activity
    }

    @Test fun startShowsHomeUnderBottomBar() {
        // The permission is set before startApp so that no prompt dialog appears on this start.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = startApp()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("home") is HomeFragment)
        idleUntil { activity.findViewById<View>(R.id.notask).visibility == View.VISIBLE }
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
        // Of the three bottom items, only the middle one must be disabled.
        assertEquals(listOf(true, false, true), (0..2).map { menu.getItem(it).isEnabled })
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("task_reminder")
        assertEquals("Task reminders", channel.name)
        assertEquals("Reminders for your scheduled tasks", channel.description)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // A fresh start with no owned purchase must write 0 rather than leave -1, which shows the
        // start-up check ran.
        assertEquals(0, subscribed())
    }

    @Test fun withoutExactAlarmsStartAsksForThePermission() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val first = startApp()
        // Without the permission, start must show the prompt; its positive button has to open the
        // exact-alarm settings screen.
        assertEquals("Permission Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started(first).action)
        // The permission is still denied, so the second start shows the prompt again; declining it
        // must toast.
        startApp()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("Permission denied. On time reminders feature won't be available."))
    }

    @Test fun aboveThreeTasksAddOpensSubscriptionUnlessSubscribed() {
        // The counter is set before start. At 3 the add form still opens; at 4 it does not and the
        // offer starts instead, so the gate falls between 3 and 4.
        AppStatePreference().updateNotificationId(app, 3)
        val atLimit = startApp()
        click(atLimit, R.id.add)
        assertNotNull(atLimit.supportFragmentManager.findFragmentByTag("add"))

        AppStatePreference().updateNotificationId(app, 4)
        val limited = startApp()
        click(limited, R.id.add)
        assertNull(limited.supportFragmentManager.findFragmentByTag("add"))
        val offer = started(limited)
        assertEquals(SubsActivity::class.java.name, offer.component!!.className)
        // The billing client here answers BILLING_UNAVAILABLE from launchBillingFlow, so
        // SubsActivity toasts and the flag stays 0.
        val subs = Robolectric.buildActivity(SubsActivity::class.java, offer).setup().get()
        subs.findViewById<View>(R.id.subscribe).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Subscription not available"))
        assertEquals(0, subscribed())

        BillingClient.ownedPurchases.add(purchase)
        // Billing callbacks here run synchronously, so the start-up check has already written 1
        // when startApp returns.
        val member = startApp()
        assertEquals(1, subscribed())
        click(member, R.id.add)
        // No intent is started: a subscriber reaches the form even though the counter is still 4.
        assertNull(started(member))
        assertNotNull(member.supportFragmentManager.findFragmentByTag("add"))
    }

    @Test fun purchaseIsActivatedOnlyWhenBillingOwnsIt() {
        val activity = startApp()
        // With the purchase not yet owned, acknowledgement answers ITEM_NOT_OWNED, so the 0
        // written at start must remain.
        activity.verifySubPurchase(purchase)
        assertEquals(0, subscribed())
        BillingClient.ownedPurchases.add(purchase)
        activity.verifySubPurchase(purchase)
        assertEquals("Subscription activated, Enjoy!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, subscribed())
    }

    @Test fun moreScreenOffersUpgradeAndLinks() {
        val activity = openMore(startApp())
        val more = activity.supportFragmentManager.findFragmentByTag("more")!!.requireView()
        // The expected version text is literal, so this assertion fails whenever the app's version
        // name changes.
        assertEquals("Current Version : 2.8", text(more, R.id.current_version))
        // A non-subscriber gets an empty pro label and an upgrade button that starts SubsActivity.
        assertEquals("", text(more, R.id.pro))
        assertEquals("Upgrade to Premium", text(more, R.id.cancel_subscription))
        click(activity, R.id.cancel_subscription)
        assertEquals(SubsActivity::class.java.name, started(activity).component!!.className)
        click(activity, R.id.privacy)
        // The privacy and rate buttons must open exactly the URLs held in string resources.
        assertEquals(app.getString(R.string.privacy_url), started(activity).dataString)
        click(activity, R.id.rateus)
        assertEquals(app.getString(R.string.share_url), started(activity).dataString)
        click(activity, R.id.shareus)
        val share = started(activity)
        assertEquals(Intent.ACTION_SEND, share.action)
        // Share must send the store URL inside its text, not as the data URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.share_url)))
        // Switching back must replace More with a HomeFragment tagged home.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.home
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("home") is HomeFragment)
    }

    @Test fun moreScreenForSubscriberManagesSubscription() {
        // The purchase is owned before start, so the start-up check records membership before More
        // is opened.
        BillingClient.ownedPurchases.add(purchase)
        val activity = openMore(startApp())
        assertEquals("Premium Member", text(activity.findViewById(R.id.more), R.id.pro))
        click(activity, R.id.cancel_subscription)
        // For a subscriber the same button links to the store's subscription management page
        // instead of SubsActivity.
        assertEquals("https://play.google.com/store/account/subscriptions", started(activity).dataString)
    }
}

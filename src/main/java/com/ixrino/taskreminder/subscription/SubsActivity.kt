/*
 * Runs the subscription purchase in stages. A tap on subscribe connects billing, then fetches
 * details for SUBSCRIPTION_ID, then launches the purchase flow. The outcome arrives later in the
 * purchases listener set in onCreate, which acknowledges the purchase, records it and closes the
 * screen. Any step that is not OK ends in a long toast carrying billing's debug message, and
 * nothing is stored.
 */
package com.ixrino.taskreminder.subscription

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.ixrino.taskreminder.R

/**
 * Offers the subscription through billing's purchase flow; a purchase made here is acknowledged
 * and stored as SUBS/name 1.
 */
class SubsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the click listener exists, so every tap finds it set.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subs)
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
                    // Only the first purchase of the update is handled. An OK result with a null
                    // or empty list is treated as a failure, as is any non-OK code, including a
                    // user cancelling.
                    acknowledge(purchases[0])
                } else showFailure(billingResult)
            }
            .enablePendingPurchases()
            .build()
        // Each tap starts a fresh connection and reruns the whole query-and-launch chain.
        findViewById<View>(R.id.subscribe).setOnClickListener {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The return hands back showFailure's Unit, so after the toast nothing further
                    // in the callback runs.
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return showFailure(billingResult)
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(listOf(SUBSCRIPTION_ID)).setType(BillingClient.SkuType.SUBS).build()
                    // Only one id is requested, so details[0] is that subscription. An empty or
                    // null list goes to the failure toast.
                    billingClient.querySkuDetailsAsync(params) { result, details ->
                        if (result.responseCode != BillingClient.BillingResponseCode.OK || details.isNullOrEmpty()) {
                            showFailure(result)
                        } else {
                            val flow = BillingFlowParams.newBuilder().setSkuDetails(details[0]).build()
                            val launched = billingClient.launchBillingFlow(this@SubsActivity, flow)
                            // This result only says whether the flow could open. What the user
                            // buys comes later through the listener built in onCreate.
                            if (launched.responseCode != BillingClient.BillingResponseCode.OK) showFailure(launched)
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    private fun acknowledge(purchase: Purchase) {
        // A purchase in any state but PURCHASED is dropped silently: it is neither acknowledged
        // nor stored.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@acknowledgePurchase showFailure(result)
            // The flag is stored only after billing accepts the acknowledgement. commit finishes
            // writing before finish closes the screen.
            getSharedPreferences("SUBS", Context.MODE_PRIVATE).edit().putInt("name", 1).commit()
            finish()
        }
    }

    private fun showFailure(result: BillingResult) {
        Toast.makeText(this, "Subscription not available: ${result.debugMessage}", Toast.LENGTH_LONG).show()
    }

    companion object {
        const val SUBSCRIPTION_ID = "premium_subscription"
    }
}

/*
 * Refreshes the stored subscription flag from billing. checkSubscription connects first, then
 * queries subscription purchases, and writes 1 or 0 through the editor it was given. Nothing is
 * written unless both the setup and the query answer OK.
 */
package com.ixrino.taskreminder.subscription

import android.content.Context
import android.content.SharedPreferences

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Asks billing for the user's subscriptions and stores SUBS/name: 1 when one is purchased, else 0.
 */
class CheckSubs(val billingClient: BillingClient, val context: Context, val editor: SharedPreferences.Editor) {
    fun checkSubscription() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // If setup fails, the method returns without writing, so the flag keeps whatever
                // value was stored before.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Only PURCHASED counts. An empty list, or purchases all in some other
                        // state, writes 0.
                        val subscribed = purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                        editor.putInt("name", if (subscribed) 1 else 0)
                        // commit writes synchronously. The same editor is reused on every call, so
                        // each call overwrites the one key.
                        editor.commit()
                    }
                }
            }

            // A dropped connection is ignored with no retry, so the last stored flag stays in
            // force.
            override fun onBillingServiceDisconnected() {}
        })
    }
}

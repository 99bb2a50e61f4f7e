// Stand-in for Google Play Billing (com.android.billingclient:billing), a store service that no
// registry here serves: only the members this app calls. No store stands behind it, so it answers
// unpaid: the user owns no purchase and the purchase flow buys nothing. Only a test's own call may
// add an owned purchase to BillingClient.ownedPurchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val purchaseToken: String, val purchaseState: Int, val orderId: String?, val purchaseTime: Long) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetails(val sku: String)

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(skuType: String) = apply { type = skuType }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor() {
    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val SUBS = "subs"
    }

    /** No purchase is ever made here, so the listener is never called. */
    class Builder {
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    /**
     * Answers OK at once, on the calling thread, without connecting to anything. The real client
     * binds to the Google Play service and reports setup asynchronously, where it can fail.
     */
    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK),
            if (skuType == SkuType.SUBS) ownedPurchases.toMutableList() else mutableListOf())

    /**
     * Returns one SkuDetails for every requested id, whatever the id, and ignores the type. The
     * real client returns details only for products the store knows.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it) }.toMutableList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store to buy from here")

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(BillingResult(
            if (ownedPurchases.any { it.purchaseToken == params.purchaseToken }) BillingResponseCode.OK
            else BillingResponseCode.ITEM_NOT_OWNED))

    companion object {
        val ownedPurchases = mutableListOf<Purchase>()
        fun newBuilder(context: Context) = Builder()
    }
}

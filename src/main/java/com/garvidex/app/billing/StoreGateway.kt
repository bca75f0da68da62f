package com.garvidex.app.billing

import android.app.Activity

/** Store abstraction for Google Play Billing. */
interface StoreGateway : PurchaseGateway {
    var onPurchaseResult: (Int) -> Unit
    suspend fun connect()
    suspend fun loadPrice(): String?
    /**
     * An Activity is required because the store purchase flow is shown on top of it.
     */
    fun launch(activity: Activity): Int
}

/*
 * Wraps the Play Billing client for the single one-time product "geoshot_pro", turning its
 * callbacks into suspending calls that resume on an OK code and otherwise throw PlayFailure
 * carrying that code. Callers connect first, then loadPrice caches the product details and offer
 * token that launch needs. Purchase outcomes arrive later through the client's listener as a bare
 * code passed to onPurchaseResult, while purchases and acknowledge read owned items and confirm
 * them.
 */
package com.garvidex.app.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/** Google Play Billing. */
class PlayGateway(context: Context) : StoreGateway {
    /**
     * Set only by loadPrice; null when no one-time offer was found or the last lookup failed.
     */
    private var offerToken: String? = null
    private var product: ProductDetails? = null
    /**
     * Gets only the response code of each purchase update; the listener drops the purchase list,
     * so owned items must be read back through purchases().
     */
    override var onPurchaseResult: (Int) -> Unit = {}
    private val client = BillingClient.newBuilder(context.applicationContext)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .setListener { result, _ -> onPurchaseResult(result.responseCode) }
        .build()

    override suspend fun connect() {
        // Skips setup when already connected; otherwise suspends until setup reports back.
        if (!client.isReady) suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // A cancelled caller has already left the suspension, so a late callback must
                    // not resume it.
                    if (!cont.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) cont.resume(Unit)
                    else cont.resumeWithException(PlayFailure(result.responseCode))
                }
                // Reconnecting is left to the automatic reconnection enabled in the builder.
                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }

    override suspend fun loadPrice(): String? {
        // Cleared before querying so that a throwing query leaves launch reporting
        // ITEM_UNAVAILABLE instead of reusing stale details.
        product = null
        offerToken = null
        val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("geoshot_pro")
                .setProductType(BillingClient.ProductType.INAPP)
                .build(),
        )).build()
        val details = suspendCancellableCoroutine<List<ProductDetails>> { cont ->
            client.queryProductDetailsAsync(query, object : ProductDetailsResponseListener {
                override fun onProductDetailsResponse(
                    result: BillingResult,
                    query: QueryProductDetailsResult,
                ) {
                    if (!cont.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        cont.resume(query.productDetailsList)
                    } else cont.resumeWithException(PlayFailure(result.responseCode))
                }
            })
        }
        product = details.firstOrNull { it.productId == "geoshot_pro" }
        val offer = product?.oneTimePurchaseOfferDetailsList?.firstOrNull()
        val price = offer?.formattedPrice
        offerToken = offer?.offerToken
        // A product without a priced one-time offer is dropped, so launch cannot open a flow for
        // an item whose price was never shown.
        if (price == null) product = null
        return price
    }

    override fun launch(activity: Activity): Int {
        val selected = product ?: return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
        val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(selected)
        offerToken?.let { detailsParams.setOfferToken(it) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(detailsParams.build())).build()
        // This code only tells whether the purchase screen opened; the buying result comes later
        // through onPurchaseResult.
        return client.launchBillingFlow(activity, params).responseCode
    }

    override suspend fun purchases(): List<Receipt> = suspendCancellableCoroutine { cont ->
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params, object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
                if (!cont.isActive) return
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Purchases of other products are skipped, so two owned purchases where one is
                    // for another product yield one Receipt.
                    cont.resume(
                        purchases
                            .filter { "geoshot_pro" in it.products }
                            .map { Receipt(it.originalJson, it.signature) },
                    )
                } else cont.resumeWithException(PlayFailure(result.responseCode))
            }
        })
    }

    override suspend fun acknowledge(token: String) = suspendCancellableCoroutine<Unit> { cont ->
        client.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
            object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                    if (!cont.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) cont.resume(Unit)
                    else cont.resumeWithException(PlayFailure(result.responseCode))
                }
            },
        )
    }
}

package com.garvidex.app.billing

/**
 * Whether Pro is unlocked: offline from the cached receipt, online from the store's purchases.
 * Only receipts the [verifier] accepts count.
 */
class Entitlement(
    private val verifier: ReceiptVerifier,
    private val cache: ReceiptCache,
    private val gateway: PurchaseGateway,
) {
    var unlocked = false
        private set

    /** Unlocks from the cached receipt when it still verifies as purchased. */
    fun loadOffline() {
        unlocked = cache.read()?.let { verifier.verify(it) }?.purchased == true
    }

    /**
     * Reads the store's receipts. A verified purchase is acknowledged if needed, cached and
     * unlocks; no receipt at all clears the cache and locks again.
     */
    suspend fun refresh(): PurchaseStatus {
        val receipts = gateway.purchases()
        if (receipts.isEmpty()) {
            cache.write(null)
            unlocked = false
            return PurchaseStatus.NONE
        }
        val verified = receipts.mapNotNull { receipt -> verifier.verify(receipt)?.let { receipt to it } }
        val (receipt, purchase) = verified.firstOrNull { it.second.purchased }
            ?: return if (verified.isEmpty()) PurchaseStatus.INVALID else PurchaseStatus.PENDING
        if (!purchase.acknowledged) gateway.acknowledge(purchase.token)
        cache.write(receipt)
        unlocked = true
        return PurchaseStatus.PURCHASED
    }
}

package com.garvidex.app.billing

/** Verifies signed purchase receipts. */
interface ReceiptVerifier {
    /**
     * Null means the receipt was rejected; otherwise returns its parsed purchase state.
     */
    fun verify(receipt: Receipt): VerifiedPurchase?
}

package com.garvidex.app.billing

import com.android.billingclient.api.Purchase
import org.json.JSONObject

/** Verifies signed receipts against the package name and the pro product identifier. */
class SignedReceiptVerifier(
    private val key: String,
    private val packageName: String,
) : ReceiptVerifier {
    override fun verify(receipt: Receipt): VerifiedPurchase? {
        // The signature is checked before any parsing, so unsigned JSON is never parsed.
        if (!PurchaseSignature.verify(key, receipt)) return null
        // Any parse exception, such as malformed JSON, is turned into null by getOrNull.
        return runCatching {
            val parsed = Purchase(receipt.json, receipt.signature)
            val raw = JSONObject(receipt.json)
            // The raw receipt must carry an explicit boolean "acknowledged" field.
            // Raw purchase states 0 and 4 are accepted; the parsed state must also be PURCHASED(1).
            if (raw.opt("acknowledged") !is Boolean) return@runCatching null
            // Rejects receipts for another package, without the pro product, or without a purchase
            // token.
            if (
                parsed.packageName != packageName ||
                "geoshot_pro" !in parsed.products ||
                parsed.purchaseToken.isBlank()
            ) return@runCatching null
            val state = raw.opt("purchaseState")
            val paidOrPending = state == 0 || state == 4
            VerifiedPurchase(
                token = parsed.purchaseToken,
                purchased = paidOrPending && parsed.purchaseState == Purchase.PurchaseState.PURCHASED,
                acknowledged = parsed.isAcknowledged,
            )
        }.getOrNull()
    }
}

package com.garvidex.app.billing

/** Result of a signature-verified receipt. */
data class VerifiedPurchase(val token: String, val purchased: Boolean, val acknowledged: Boolean)

package com.garvidex.app.billing

/** Received purchase data with its signature. */
data class Receipt(val json: String, val signature: String)

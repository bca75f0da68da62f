package com.garvidex.app.billing

/** A Google Play Billing call that ended with a non-OK BillingResponseCode [code]. */
class PlayFailure(val code: Int) : Exception("Google Play Billing: Antwortcode $code")

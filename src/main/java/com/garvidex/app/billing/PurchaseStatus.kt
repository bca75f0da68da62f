/*
 * Outcomes of an entitlement refresh; ProStore.refresh handles each one separately.
 */
package com.garvidex.app.billing

enum class PurchaseStatus { NONE, INVALID, PENDING, PURCHASED }

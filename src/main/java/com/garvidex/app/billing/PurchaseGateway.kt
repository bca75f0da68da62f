/*
 * Suspending access to store receipts and to acknowledging purchase tokens.
 */
package com.garvidex.app.billing

interface PurchaseGateway {
    suspend fun purchases(): List<Receipt>

    suspend fun acknowledge(token: String)
}

package com.garvidex.app.billing

/**
 * Stores a signed [Receipt] locally and reads it back.
 */
interface ReceiptCache {
    /**
     * Null means no receipt is stored or it cannot be read back.
     */
    fun read(): Receipt?
    fun write(receipt: Receipt?)
}

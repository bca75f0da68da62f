/*
 * Keeps at most one receipt in private shared preferences under two keys.
 */
package com.garvidex.app.billing

import android.content.Context
import android.content.SharedPreferences

class PlayReceiptCache(context: Context) : ReceiptCache {
    private val preferences = context.getSharedPreferences("verified_purchase", Context.MODE_PRIVATE)

    override fun read(): Receipt? {
        // No JSON means no receipt; a missing signature reads as empty.
        val json = preferences.getString("json", null) ?: return null
        return Receipt(json, preferences.getString("signature", "").orEmpty())
    }

    override fun write(receipt: Receipt?) {
        // Clearing first makes writing null erase the receipt; commit is synchronous, so a failed
        // save throws instead of passing silently.
        val editor = preferences.edit().clear()
        receipt?.let { editor.putString("json", it.json).putString("signature", it.signature) }
        check(editor.commit()) { "Kaufstatus konnte nicht gespeichert werden." }
    }
}

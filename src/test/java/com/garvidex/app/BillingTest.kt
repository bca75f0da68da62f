/*
 * Tests ProStore against a key pair generated for each test instance. receipt builds the purchase
 * JSON and signs it with the private key, and the verifier gets the matching public key and the
 * package name. Each test feeds receipts or failures into FakeGateway and calls refresh or a
 * purchase callback. It then reads unlocked, message, price, busy and the cache. Inside runTest,
 * advanceUntilIdle runs the store's coroutines to the end on virtual time before any assertion.
 */
package com.garvidex.app

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.garvidex.app.billing.PlayFailure
import com.garvidex.app.billing.ProStore
import com.garvidex.app.billing.Receipt
import com.garvidex.app.billing.SignedReceiptVerifier
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProStore with the real SignedReceiptVerifier; the store service and cache are test parts. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * A 2048-bit RSA key pair made once per test instance, so every receipt signed with it passes
     * signature checking unless it is altered on purpose.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val verifier = SignedReceiptVerifier(Base64.getEncoder().encodeToString(keys.public.encoded), "com.garvidex.app")
    private val gateway = FakeGateway()
    private val cache = MemoryCache()

    /**
     * The defaults give a purchased (state 0), not yet acknowledged receipt for the app's own
     * package. acknowledged = null leaves that key out of the JSON entirely. signWith signs bytes
     * other than the JSON, so the signature no longer matches.
     */
    private fun receipt(state: Int = 0, pkg: String = "com.garvidex.app", acknowledged: Boolean? = false, signWith: ByteArray? = null): Receipt {
        val json = JSONObject().put("orderId", "GPA.1").put("packageName", pkg).put("productId", "geoshot_pro")
            .put("purchaseToken", "tok-1").put("purchaseState", state)
            .apply { if (acknowledged != null) put("acknowledged", acknowledged) }.toString()
        // Signs with SHA1withRSA, either over the JSON bytes or over signWith when it is given.
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(signWith ?: json.toByteArray()) }
        return Receipt(json, Base64.getEncoder().encodeToString(signer.sign()))
    }

    /**
     * Passes timeoutMillis = 1_000, which the timeout test exceeds with a 5_000 ms connect delay
     * on the virtual clock. The scope defaults to the test scope so that advanceUntilIdle also
     * drives the store's work.
     */
    private fun TestScope.store(scope: CoroutineScope = this) = ProStore(gateway, verifier, cache, true, scope, timeoutMillis = 1_000)

    @Test
    fun verifiedPurchaseUnlocksIsAcknowledgedOnceAndCached() = runTest {
        gateway.receipts = listOf(receipt())
        val store = store()
        store.refresh(); advanceUntilIdle()
        assertTrue(store.unlocked)
        assertNull(store.message)
        // The token appears exactly once, so the verified purchase was acknowledged a single time.
        assertEquals(listOf("tok-1"), gateway.acknowledged)
        assertEquals(gateway.receipts.single(), cache.receipt)
        // A new start unlocks offline from the cached receipt, before any store call.
        gateway.receipts = emptyList()
        // The cache still holds the receipt. A fresh ProStore is already unlocked at construction,
        // before refresh runs and while the gateway has no receipts.
        assertTrue(ProStore(gateway, verifier, cache, true, this).unlocked)
    }

    @Test
    fun pendingPurchaseWaitsAndStaysLocked() = runTest {
        // With purchaseState 4 the store reports a waiting purchase and stays locked, yet it still
        // loads the price from the gateway.
        gateway.receipts = listOf(receipt(state = 4))
        val store = store()
        store.refresh(); advanceUntilIdle()
        assertFalse(store.unlocked)
        assertEquals("Der Kauf wartet noch auf eine Bestätigung.", store.message)
        assertEquals("4,99 €", store.price)
    }

    @Test
    fun refusedReceiptsAreInvalid() = runTest {
        // There are three receipts, each refused for one reason: a signature over other bytes, a
        // foreign package name, and a missing acknowledged field.
        val refused = listOf(
            receipt(signWith = "other".toByteArray()),
            receipt(pkg = "com.example.other"),
            receipt(acknowledged = null),
        )
        for (r in refused) {
            gateway.receipts = listOf(r)
            val store = store()
            store.refresh(); advanceUntilIdle()
            assertFalse(store.unlocked)
            assertEquals("Der Kauf konnte nicht geprüft werden.", store.message)
        }
        // None of the refused receipts may reach acknowledgement.
        assertTrue(gateway.acknowledged.isEmpty())
    }

    @Test
    fun restoreWithoutPurchaseSaysSoAndLocks() = runTest {
        // A cached receipt unlocks the store at construction. A restoring refresh that finds no
        // purchase then locks it again and clears the cache.
        cache.receipt = receipt()
        val store = store()
        assertTrue(store.unlocked)
        store.refresh(showRestoreResult = true); advanceUntilIdle()
        assertFalse(store.unlocked)
        assertNull(cache.receipt)
        assertEquals("Mit diesem Google-Konto wurde GeoShot Pro noch nicht gekauft.", store.message)
    }

    @Test
    fun failuresAndTimeoutEndBusyWithTheirMessage() = runTest {
        // The first round fails on connecting. The second round connects too slowly, and both
        // rounds must clear busy.
        gateway.connectFailure = PlayFailure(BillingResponseCode.BILLING_UNAVAILABLE)
        val store = store()
        store.refresh(); advanceUntilIdle()
        assertFalse(store.busy)
        assertEquals("Der Kauf ist gerade nicht verfügbar. Bitte später erneut versuchen.", store.message)

        gateway.connectFailure = null
        // A connect delay of 5_000 ms is past the store's 1_000 ms timeout, so on the virtual
        // clock the refresh times out and no price is loaded.
        gateway.connectDelayMillis = 5_000
        store.refresh(); advanceUntilIdle()
        assertFalse(store.busy)
        assertNull(store.price)
        assertEquals("Google Play ist gerade nicht erreichbar. Bitte später erneut versuchen.", store.message)
    }

    @Test
    fun refreshWhileBusyRunsOnceAfterwardsKeepingRestore() = runTest {
        // The store gets its own StandardTestDispatcher on the same scheduler, so the first
        // refresh does not run during the call and busy stays true while the next two calls
        // arrive. Those two calls are expected to collapse into one later run that keeps
        // showRestoreResult true, even though the last call did not set it.
        val store = store(CoroutineScope(StandardTestDispatcher(testScheduler)))
        store.refresh()
        assertTrue(store.busy)
        store.refresh(showRestoreResult = true)
        store.refresh()
        advanceUntilIdle()
        assertFalse(store.busy)
        // Only the queued restore reports the missing purchase.
        assertEquals("Mit diesem Google-Konto wurde GeoShot Pro noch nicht gekauft.", store.message)
    }

    @Test
    fun purchaseResultCodes() = runTest {
        val store = store()
        // Purchase callbacks are driven directly: a cancel leaves no message, ITEM_UNAVAILABLE
        // gives the same unavailable text as BILLING_UNAVAILABLE, and OK fetches receipts and
        // unlocks once the coroutines have run.
        gateway.onPurchaseResult(BillingResponseCode.USER_CANCELED)
        assertNull(store.message)
        gateway.onPurchaseResult(BillingResponseCode.ITEM_UNAVAILABLE)
        assertEquals("Der Kauf ist gerade nicht verfügbar. Bitte später erneut versuchen.", store.message)
        gateway.receipts = listOf(receipt())
        gateway.onPurchaseResult(BillingResponseCode.OK); advanceUntilIdle()
        assertTrue(store.unlocked)
    }
}

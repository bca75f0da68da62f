/*
 * Holds Compose-observable purchase state and runs store work one operation at a time. refresh and
 * buy each start a coroutine through operation, which sets busy, applies a timeout and turns
 * failures into message text. A refresh requested while busy is queued and runs when the current
 * operation ends. unlocked is only ever copied from the Entitlement, starting with its offline
 * load.
 */
package com.garvidex.app.billing

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.android.billingclient.api.BillingClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ProStore(
    private val gateway: StoreGateway,
    verifier: ReceiptVerifier,
    cache: ReceiptCache,
    val configured: Boolean,
    private val scope: CoroutineScope,
    private val timeoutMillis: Long = 30_000
) {
    /**
     * loadOffline runs before unlocked is initialised, so unlocked starts with the cached state;
     * entitlement must stay declared above unlocked.
     */
    private val entitlement = Entitlement(verifier, cache, gateway).also { it.loadOffline() }
    var unlocked by mutableStateOf(entitlement.unlocked)
        private set
    var busy by mutableStateOf(false)
        private set
    var price by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    /**
     * null means nothing is queued; false or true means a refresh is queued, with the value saying
     * whether to show the restore result.
     */
    private var queuedRestore: Boolean? = null

    constructor(context: Context) : this(
        PlayGateway(context),
        SignedReceiptVerifier("", context.packageName),
        PlayReceiptCache(context),
        "".isNotBlank(),
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    )

    init {
        // USER_CANCELED maps to a null text, so a cancelled purchase clears the message instead of
        // showing one.
        gateway.onPurchaseResult = { code ->
            when (code) {
                BillingClient.BillingResponseCode.OK,
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refresh()
                else -> message = errorText(code)
            }
        }
    }

    fun refresh(showRestoreResult: Boolean = false) {
        if (!configured) return
        if (busy) {
            // The flags are ORed, so once any queued call asks for the restore result it stays
            // requested.
            queuedRestore = queuedRestore == true || showRestoreResult
            return
        }
        operation {
            gateway.connect()
            when (entitlement.refresh()) {
                PurchaseStatus.PURCHASED -> {
                    unlocked = entitlement.unlocked
                    message = null
                }
                PurchaseStatus.PENDING -> {
                    unlocked = entitlement.unlocked
                    message = "Der Kauf wartet noch auf eine Bestätigung."
                }
                PurchaseStatus.INVALID -> {
                    unlocked = entitlement.unlocked
                    message = "Der Kauf konnte nicht geprüft werden."
                }
                PurchaseStatus.NONE -> {
                    unlocked = entitlement.unlocked
                    message = if (showRestoreResult) "Mit diesem Google-Konto wurde GeoShot Pro noch nicht gekauft." else null
                }
            }
            // The price is fetched only while still locked; loadPrice may return null.
            if (!unlocked) price = gateway.loadPrice()
        }
    }

    fun buy(activity: Activity) {
        if (busy || unlocked || !configured) return
        operation {
            gateway.connect()
            // A missing price throws PlayFailure(ITEM_UNAVAILABLE), which operation turns into the
            // not-available text.
            price = gateway.loadPrice() ?: throw PlayFailure(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
            when (val code = gateway.launch(activity)) {
                BillingClient.BillingResponseCode.OK -> Unit
                // busy is still true here, so this refresh is queued as false and runs after the
                // finally block.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refresh()
                else -> message = errorText(code)
            }
        }
    }

    private fun operation(block: suspend () -> Unit) {
        // busy is set before launching, so the busy guards in refresh and buy take effect at once.
        busy = true
        message = null
        scope.launch {
            try {
                withTimeout(timeoutMillis) { block() }
            } catch (_: TimeoutCancellationException) {
                price = null
                message = errorText(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                price = null
                // Exceptions other than PlayFailure fall back to ERROR, which gives the
                // Play-unreachable text.
                message = errorText((exception as? PlayFailure)?.code ?: BillingClient.BillingResponseCode.ERROR)
            } finally {
                // busy must be cleared before the queued refresh runs, or that refresh would only
                // queue itself again.
                busy = false
                val restore = queuedRestore
                if (restore != null) {
                    queuedRestore = null
                    refresh(restore)
                }
            }
        }
    }

    /**
     * Returns null for a user cancel. The four listed codes give the not-available text, and every
     * other code, including SERVICE_UNAVAILABLE and ERROR, gives the unreachable text.
     */
    private fun errorText(code: Int): String? = when (code) {
        BillingClient.BillingResponseCode.USER_CANCELED -> null
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.DEVELOPER_ERROR,
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Der Kauf ist gerade nicht verfügbar. Bitte später erneut versuchen."
        else -> "Google Play ist gerade nicht erreichbar. Bitte später erneut versuchen."
    }
}

package com.garvidex.app

import android.app.Activity
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.garvidex.app.billing.ProStore
import com.garvidex.app.billing.Receipt
import com.garvidex.app.billing.ReceiptCache
import com.garvidex.app.billing.ReceiptVerifier
import com.garvidex.app.billing.StoreGateway
import com.garvidex.app.billing.VerifiedPurchase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.PlaceInfo
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.stores.dataStore
import com.garvidex.app.ui.screens.WhatsNewContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Test-only store parts. Only test code may set Pro to paid, through these. */
class FakeGateway : StoreGateway {
    override var onPurchaseResult: (Int) -> Unit = {}
    var receipts = listOf<Receipt>()
    val acknowledged = mutableListOf<String>()
    var price: String? = "4,99 €"
    var connectFailure: Exception? = null
    var connectDelayMillis = 0L
    var launchCode = 0

    override suspend fun connect() {
        if (connectDelayMillis > 0) kotlinx.coroutines.delay(connectDelayMillis)
        connectFailure?.let { throw it }
    }
    override suspend fun loadPrice() = price
    override fun launch(activity: Activity) = launchCode
    override suspend fun purchases() = receipts
    override suspend fun acknowledge(token: String) { acknowledged += token }
}

class MemoryCache(var receipt: Receipt? = null) : ReceiptCache {
    override fun read() = receipt
    override fun write(receipt: Receipt?) { this.receipt = receipt }
}

/** Accepts every receipt; its json decides: "purchased" or "pending". */
object TrustingVerifier : ReceiptVerifier {
    override fun verify(receipt: Receipt) =
        VerifiedPurchase(token = "token-" + receipt.json, purchased = receipt.json == "purchased", acknowledged = false)
}

object TestPro {
    /** Pro unlocked offline from a cached receipt, as a bought app starts. */
    fun paid() = install(MemoryCache(Receipt("purchased", "sig")))

    /** The free edition: nothing cached, store unconfigured. */
    fun free() = install(MemoryCache())

    private fun install(cache: MemoryCache) {
        AppConfig.proStore = ProStore(FakeGateway(), TrustingVerifier, cache, false, CoroutineScope(Dispatchers.Main.immediate))
        AppConfig.requestedFeature = null
    }

    /** Marks the current "Was ist neu" as seen, so the sheet stays closed at start. */
    fun whatsNewSeen(context: Context, seen: Boolean = true) = runBlocking {
        context.dataStore.edit { it[stringPreferencesKey("lastSeenWhatsNewVersion")] = if (seen) WhatsNewContent.marke else "" }
    }
}

/** Stores a plain photo through the app's own MediaStore, as a capture would. */
fun storePhoto(
    context: Context, city: String, point: GeoPoint = GeoPoint(52.52, 13.40),
    timestamp: Long = System.currentTimeMillis(), store: MediaStore = MediaStore(context),
): MediaEntry =
    runBlocking {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.rgb(90, 140, 200)) }
        store.addPhoto(bitmap, timestamp, point, PlaceInfo(street = "Hauptstraße 1", city = city))!!
    }

/** The rules of a test that starts the app: [setUp] runs before MainActivity is launched. */
fun startingApp(compose: TestRule, setUp: () -> Unit): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        // FileProvider caches its roots per process, but Robolectric gives every test new app dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        setUp()
        // Robolectric's native runtime sets up its JNI references on the first file decode; thumbnail
        // loads racing to do that on IO threads abort the JVM, so one decode on this thread goes first.
        val warm = File.createTempFile("warm", ".png")
        warm.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        BitmapFactory.decodeFile(warm.path)
    }
}).around(compose)

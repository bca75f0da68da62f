/*
 * Exercises the camera screen and the photo and video save paths. The UI tests open the camera
 * from MainActivity, with permissions either withheld or granted, and check texts, the permission
 * request and the purchase sheet. The save tests call savePhotoCapture and recordAndSaveVideo
 * directly with a fixed location fix and a light grey 800x600 bitmap. Through MediaStore they then
 * check the stored JPEG's pixels, its EXIF tags and its thumbnail, or check that nothing was
 * stored. AppSettings loads from DataStore, so savePhoto waits for that load before it applies the
 * test's setting changes.
 */
package com.garvidex.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.garvidex.app.composing.StampRenderer
import com.garvidex.app.composing.StampTemplate
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.PlaceInfo
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationFix
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.ui.screens.WhatsNewContent
import com.garvidex.app.ui.screens.recordAndSaveVideo
import com.garvidex.app.ui.screens.savePhotoCapture
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read as a getter, so each use fetches the application context that Robolectric has set up
     * for the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules = startingApp(compose) {
        TestPro.free()
        TestPro.whatsNewSeen(ApplicationProvider.getApplicationContext())
    }

    /**
     * The fix has a 4 m accuracy and is stamped with the current time; the photo tests stamp and
     * tag the picture with this point.
     */
    private val fix = LocationFix(GeoPoint(48.52345, 9.05678), System.currentTimeMillis(), 4f)
    /**
     * A uniform light grey (225 per channel), so a darker stamp bar at the bottom and a strongly
     * green logo both stand out against it.
     */
    private val photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(225, 225, 225)) }

    private fun openCamera() {
        compose.onNodeWithContentDescription("Kamera").performClick()
        compose.waitForIdle()
    }

    /**
     * Waits up to 15 s for any node whose text contains the given string.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs savePhotoCapture with settings loaded from DataStore and then changed by [setup]. */
    private fun savePhoto(store: MediaStore = MediaStore(app), setup: (AppSettings) -> Unit = {}) = runBlocking {
        // AppSettings is bound to the runBlocking scope, so its loading work runs inside this
        // blocking call.
        val settings = AppSettings(app, this)
        // Polls every 10 ms until the stored what's-new marker written in setup has been read
        // back. That shows the settings have loaded from DataStore before setup changes them.
        while (settings.lastSeenWhatsNewVersion.value != WhatsNewContent.marke) delay(10)
        setup(settings)
        // processing starts as true, and the save must reset it to false as well as calling
        // onDone.
        val processing = mutableStateOf(true)
        var done = false
        savePhotoCapture(LocationManager(app, this), fix, photo, settings, store, { done = true }, processing)
        assertTrue("onDone", done)
        assertFalse("processing", processing.value)
        // single() fails if the save stored no entry or more than one.
        store.entries.value.single()
    }

    /**
     * Decodes the stored file of the entry into a Bitmap for pixel checks.
     */
    private fun MediaStore.jpeg(entry: MediaEntry) = fileFor(entry).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * The mean green value of row y, sampled at every 8th column (100 samples for an 800 px
     * width). On a grey picture, green stands for brightness.
     */
    private fun brightness(bmp: Bitmap, y: Int) =
        (0 until bmp.width step 8).map { Color.green(bmp.getPixel(it, y)) }.average()

    @Test
    fun withoutCameraPermissionAsksAndOffersWayBack() {
        openCamera()
        waitForText("Kein Zugriff auf die Kamera")
        // Opening the camera without grants must ask for the camera and for both location
        // permissions in the last request.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)))
        compose.onNodeWithText("Zurück zur Galerie").performClick()
        compose.onNodeWithText("Galerie").assertExists()
    }

    @Test
    fun withPermissionsShowsNoCameraAndBackReturnsToGallery() {
        // Location granted, so the screen begins and ends fused updates; that end is not
        // observable here (no Play services under Robolectric).
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        openCamera()
        waitForText("Keine Kamera verfügbar")
        // The address text stays pending because no location result arrives here.
        compose.onNodeWithText("Adresse wird ermittelt…").assertExists()
        Screenshots.capture("camera-no-camera")
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Galerie").assertExists()
        compose.onNodeWithText("Kamera").assertDoesNotExist()
    }

    @Test
    fun savedPhotoHasStampBarGpsExifAndThumbnail() {
        val store = MediaStore(app)
        val entry = savePhoto(store) { it.setSaveLocationInPhotoFile(true) }
        assertEquals("PHOTO", entry.kind.name)
        val jpeg = store.jpeg(entry)
        // The row two pixels from the bottom must average below 160 while the top row stays above
        // 200, which means a dark bar lies across the bottom edge only.
        assertTrue(brightness(jpeg, jpeg.height - 2) < 160 && brightness(jpeg, 2) > 200)
        val latLong = ExifInterface(store.fileFor(entry).path).latLong!!
        // Latitude and longitude read back from EXIF must match the fix to within 1e-5 degrees.
        assertEquals(fix.point.latitude, latLong[0], 1e-5)
        assertEquals(fix.point.longitude, latLong[1], 1e-5)
        assertTrue(store.fileFor(entry.thumbnailName).exists())
    }

    @Test
    fun photoWithoutLocationInFileKeepsOnlyDateTags() {
        val store = MediaStore(app)
        val exif = ExifInterface(store.fileFor(savePhoto(store) { it.setSaveLocationInPhotoFile(false) }).path)
        // With saving the location switched off, no GPS tag is written, but the original date tag
        // is kept.
        assertNull(exif.latLong)
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
    }

    @Test
    fun freeEditionStampsStandardWithoutLogoAndSortsIntoNoFolder() {
        // This folder is centred on the fix point with a 500 m radius and so would contain the
        // photo. A null folderID shows that the free edition does not sort photos into folders.
        val store = MediaStore(app).apply { addFolder("Kunde", "", fix.point, 500.0) }
        // A pure green logo. The check below looks for any pixel with high green and low red and
        // blue, which the grey photo (red 225) cannot produce, so finding none means no logo was
        // drawn.
        val logo = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val entry = savePhoto(store) {
            it.setStampTemplate(StampTemplate.KOORDINATEN)
            it.setCompanyLogo(logo)
        }
        assertNull(entry.folderID)
        val jpeg = store.jpeg(entry)
        val pixels = IntArray(jpeg.width * jpeg.height).also { jpeg.getPixels(it, 0, jpeg.width, 0, 0, jpeg.width, jpeg.height) }
        assertTrue("logo drawn", pixels.none { Color.green(it) > 180 && Color.red(it) < 90 && Color.blue(it) < 90 })
        // The stored stamp is nearer to a STANDARD rendering than to the template the settings hold.
        fun distance(t: StampTemplate): Double {
            val ref = StampRenderer.compose(photo, fix.point, PlaceInfo(), entry.timestampMillis, template = t, accuracyMeters = fix.accuracyMeters)
            return (jpeg.height * 3 / 4 until jpeg.height).sumOf { y ->
                (0 until jpeg.width step 2).sumOf { x -> abs(Color.green(jpeg.getPixel(x, y)) - Color.green(ref.getPixel(x, y))).toDouble() }
            }
        }
        // The stored stamp must lie closer to STANDARD than to the KOORDINATEN template chosen in
        // the settings.
        assertTrue(distance(StampTemplate.STANDARD) < distance(StampTemplate.KOORDINATEN))
    }

    @Test
    fun freeVideoModeOpensPurchaseSheetAndRecordsNothing() {
        openCamera()
        compose.onNodeWithText("Video").performClick()
        waitForText("Video mit GPS-Stempel")
        // The feature that opened the purchase sheet is recorded as "Video".
        assertEquals("Video", AppConfig.requestedFeature)
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        // In the sheet, the video entry must sit above each of the three other listed features.
        assertTrue(listOf("Eigenes Firmenlogo", "Kunden-Ordner", "Stempel-Vorlagen").all { top("Video mit GPS-Stempel") < top(it) })
        // The mode stays on photo, no stop-recording control appears, and no .mp4 file exists in
        // the cache directory.
        compose.onNode(hasText("Foto")).assertIsSelected()
        compose.onNodeWithContentDescription("Aufnahme beenden").assertDoesNotExist()
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.endsWith(".mp4") })
    }

    @Test
    fun recordedVideoWithoutCodecsEndsInErrorAndStoresNothing() {
        // 1024 zero bytes under an .mp4 name, which is not a playable clip.
        val recorded = File(app.cacheDir, "aufnahme.mp4").apply { writeBytes(ByteArray(1024)) }
        val store = MediaStore(app)
        val processing = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        var done = false
        // Runs on Dispatchers.Default, so the save proceeds off this thread while this thread
        // keeps pumping the main looper.
        val scope = CoroutineScope(Dispatchers.Default)
        val job = scope.launch {
            val settings = AppSettings(app, this)
            recordAndSaveVideo(LocationManager(app, this), fix, app, recorded, fix.timestampMillis, settings, store, { done = true }, processing, error)
        }
        // The main looper keeps running, so a hop to the main thread (Transformer) cannot hang.
        val until = System.currentTimeMillis() + 20_000
        // Advances the main looper in 10 ms steps until the job completes or 20 s of wall time
        // have passed.
        while (!job.isCompleted && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(job.isCompleted)
        assertFalse(processing.value)
        // The failure must set an error message, skip onDone and leave the store empty.
        assertNotNull(error.value)
        assertFalse(done)
        assertTrue(store.entries.value.isEmpty())
    }

    @Test
    fun videoWhoseThumbnailFailsKeepsTheStampedClip() {
        val stamped = File(app.cacheDir, "stamped.mp4").apply { writeBytes(ByteArray(1024)) }
        // The poster is recycled before use, so no thumbnail can be made from it. addVideo must
        // then return null while the stamped file keeps its 1024 bytes and no entry is stored.
        val poster = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { recycle() }
        val store = MediaStore(app)
        assertNull(runBlocking { store.addVideo(stamped, poster, fix.timestampMillis, fix.point, PlaceInfo()) })
        assertEquals(1024L, stamped.length())
        assertTrue(store.entries.value.isEmpty())
    }
}

/*
 * Drives the gallery screen of MainActivity under Robolectric, working on three entries that are
 * stored before launch. The tests check order, search, detail paging, deletion, sharing, folder
 * moves and import, and for the free edition the paywall it opens in place of Pro actions.
 * GalleryFixture builds that state inside the rule chain from startingApp, so the Pro store, the
 * date-grouping preference and the MediaStore entries all exist before the activity starts. The
 * fields a, b and c then hold the stored entries, whose titles identify their thumbnails. The
 * nested classes under the Enclosed runner choose edition and grouping through the fixture's
 * constructor flags, and most tests wait for loaded() before acting.
 */
package com.garvidex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Address
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.PlaceInfo
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.stores.dataStore
import com.garvidex.app.ui.screens.ImportOutcome
import com.garvidex.app.ui.screens.ProFeature
import com.garvidex.app.ui.screens.importPhoto
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Stores photo A (Berlin, 1 March), photo B (Hamburg, 2 March) and video C (Köln, 2 March) before
 * the app starts, shown as C, B, A. Pro first adds folder "Kunde Müller" around A.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class GalleryFixture(private val pro: Boolean, private val grouped: Boolean = false) {
    /**
     * Not a rule by itself: it runs only inside the chain built below, after the setup block, so
     * the stores are written before MainActivity launches.
     */
    val compose = createAndroidComposeRule<MainActivity>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set only inside the setup block; rules run before each test method, so tests can read them,
     * but any earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var a: MediaEntry
    lateinit var b: MediaEntry
    lateinit var c: MediaEntry

    /**
     * The chain runs the setup lambda first and only then the compose rule, so the edition, the
     * preference and the entries are fixed before the first frame.
     */
    @get:Rule
    val rules = startingApp(compose) {
        if (pro) TestPro.paid() else TestPro.free()
        TestPro.whatsNewSeen(context)
        runBlocking { context.dataStore.edit { it[booleanPreferencesKey("groupGalleryByDate")] = grouped } }
        val store = MediaStore(context)
        // The folder is added before any photo and sits on A's own point; movesSelectionIntoFolder
        // expects A in it without moving A, so this order matters.
        if (pro) store.addFolder("Kunde Müller", "Hauptstraße 1", GeoPoint(52.52, 13.405), 100.0)
        // The `!!` fails the setup at once if addPhoto returns null. Timestamps at(1, 12), at(2,
        // 12) and at(2, 13) rise in that order, which gives the newest-first order C, B, A.
        a = runBlocking { store.addPhoto(image(Color.RED), at(1, 12), GeoPoint(52.52, 13.405), PlaceInfo("Hauptstraße 1", "Berlin"))!! }
        b = runBlocking { store.addPhoto(image(Color.GREEN), at(2, 12), GeoPoint(53.55, 9.99), PlaceInfo("Marktplatz 2", "Hamburg"))!! }
        // The clip is 64 zero bytes; addVideo takes the blue bitmap as a separate argument for its
        // picture.
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(64)) }
        c = runBlocking { store.addVideo(clip, image(Color.BLUE), at(2, 13), GeoPoint(50.94, 6.96), PlaceInfo("Domplatz 3", "Köln"))!! }
    }

    /**
     * A 400 by 300 bitmap filled with one colour, so each entry's image differs from the others.
     */
    fun image(color: Int): Bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    /**
     * Converts a day and hour in the system time zone to epoch milliseconds; for example, at(2,
     * 13) lies 3,600,000 ms after at(2, 12).
     */
    fun at(day: Int, hour: Int) =
        LocalDateTime.of(2026, 3, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Polls for up to 5000 ms until at least one node matches and throws a timeout exception if
     * none appears.
     */
    fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(5000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks once without waiting, so callers idle or wait before using it.
     */
    fun gone(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()
    /**
     * Thumbnails are found by a content description equal to the entry's title; the detail view is
     * matched by text instead.
     */
    fun thumb(e: MediaEntry) = compose.onNodeWithContentDescription(e.title)
    fun loaded() = waitFor(hasContentDescription(a.title))
    /**
     * A long press on the first entry starts selection mode and plain taps add the rest; an empty
     * call throws NoSuchElementException from first().
     */
    fun select(vararg es: MediaEntry) {
        thumb(es.first()).performTouchInput { longClick() }
        es.drop(1).forEach { thumb(it).performClick() }
    }
    fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Removes the next started intent from the shadow's queue and returns null when none was
     * started, so each call consumes one intent.
     */
    fun started(): Intent? = shadowOf(compose.activity).nextStartedActivity
    /**
     * A new MediaStore reads the persisted entries, not the copy the screen holds.
     */
    fun stored() = MediaStore(context).entries.value
}

/**
 * Enclosed runs each nested class as its own test class with its own fixture flags.
 */
@RunWith(Enclosed::class)
class GalleryScreenTest {

    class Free : GalleryFixture(pro = false) {
        @Test
        fun showsThreeThumbnailsNewestFirstWithVideoMark() {
            loaded()
            // Each lookup fails unless that thumbnail is shown.
            val lefts = listOf(c, b, a).map { thumb(it).getUnclippedBoundsInRoot().left.value }
            assertEquals(lefts.sorted(), lefts)
            // Exactly one node carries the "Video" description, so only C is marked.
            assertEquals(1, compose.onAllNodes(hasContentDescription("Video")).fetchSemanticsNodes().size)
            compose.onNodeWithText("Galerie").assertExists()
            // The ungrouped layout shows no day header.
            assertTrue(gone(hasText("Sonntag, 01.03.2026")))
            Screenshots.capture("gallery-free")
        }

        @Test
        fun searchNarrowsToPlace() {
            loaded()
            // The search field is the only node with a set-text action; the lowercase query still
            // finds "Hamburg", so matching ignores case.
            compose.onNode(hasSetTextAction()).performTextInput("hamburg")
            compose.waitForIdle()
            thumb(b).assertExists()
            assertTrue(gone(hasContentDescription(a.title)) && gone(hasContentDescription(c.title)))
        }

        @Test
        fun tapOpensDetailOverTheShownEntries() {
            loaded()
            // The query matches the streets of B and C but not A's.
            compose.onNode(hasSetTextAction()).performTextInput("platz")
            compose.waitForIdle()
            thumb(b).performClick()
            waitFor(hasText(b.title))
            // B is the last page: A is filtered out.
            compose.onRoot().performTouchInput { swipeLeft() }
            compose.onNodeWithText(b.title).assertExists()
            // Swiping right goes back one page, to the newer entry C.
            compose.onRoot().performTouchInput { swipeRight() }
            waitFor(hasText(c.title))
        }

        @Test
        fun deletesTwoSelectedAfterConfirm() {
            loaded()
            select(a, b)
            compose.onNodeWithText("2 ausgewählt").assertExists()
            // The toolbar action is found by its description; the confirm button below is found by
            // its text.
            tap("Löschen")
            compose.onNodeWithText("Löschen").performClick()
            compose.waitForIdle()
            assertEquals(listOf(c.id), stored().map { it.id })
            val media = File(context.filesDir, "media")
            // Both the media file and the thumbnail file of each deleted entry must be gone from
            // filesDir/media.
            listOf(a, b).flatMap { listOf(it.fileName, it.thumbnailName) }.forEach { assertFalse(File(media, it).exists()) }
            assertTrue(gone(hasContentDescription(a.title)))
        }

        @Test
        fun sharesBothInOneChooser() {
            loaded()
            select(a, b)
            tap("Teilen")
            // The `!!` fails the test if sharing started no activity.
            val chooser = started()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
            val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The stream URIs end in the stored file names and use the app's FileProvider
            // authority.
            assertEquals(setOf(a.fileName, b.fileName), uris.map { it.lastPathSegment }.toSet())
            assertTrue(uris.all { it.authority == "com.garvidex.app.fileprovider" })
        }

        @Test
        fun folderAndImportOpenThePaywallInstead() {
            loaded()
            tap("Ordner")
            paywallFor(ProFeature.Folders)
            tap("Importieren")
            paywallFor(ProFeature.Import)
            // After the paywall closes, the gallery is still shown.
            compose.onNodeWithText("Galerie").assertExists()
        }

        @Test
        fun pdfAndMoveOpenThePaywallInstead() {
            loaded()
            select(a)
            tap("PDF-Bericht")
            paywallFor(ProFeature.Export)
            tap("Verschieben")
            paywallFor(ProFeature.Folders)
            // The selection survives the paywall.
            compose.onNodeWithText("1 ausgewählt").assertExists()
        }

        /** The sheet leads with the feature; closing it leaves entries, folders and intents untouched. */
        private fun paywallFor(feature: ProFeature) {
            waitFor(hasText("Alles freischalten"))
            assertEquals(feature.title, AppConfig.requestedFeature)
            val top = { f: ProFeature -> compose.onNodeWithText(f.title).getUnclippedBoundsInRoot().top.value }
            ProFeature.entries.filter { it != feature }.forEach { assertTrue(top(feature) < top(it)) }
            tap("Schließen")
            compose.waitForIdle()
            assertNull(started())
            assertEquals(3, stored().size)
            assertTrue(MediaStore(context).folders.value.isEmpty())
        }
    }

    /**
     * grouped = true writes the date-grouping preference before launch.
     */
    class ByDate : GalleryFixture(pro = false, grouped = true) {
        @Test
        fun groupsUnderDayHeaders() {
            loaded()
            // Top to bottom: Monday's header, B, Sunday's header, A.
            val day = { t: String -> compose.onNodeWithText(t) }
            val tops = listOf(day("Montag, 02.03.2026"), thumb(b), day("Sonntag, 01.03.2026"), thumb(a))
                .map { it.getUnclippedBoundsInRoot().top.value }
            // sorted().distinct() equals the list only if the values rise strictly; two equal tops
            // would shorten it and fail the check.
            assertEquals(tops.sorted().distinct(), tops)
        }
    }

    /**
     * The shadowed geocoder applies to every test in this class; only the import test sets its
     * addresses.
     */
    @Config(shadows = [FixedGeocoder::class])
    class Pro : GalleryFixture(pro = true) {
        @Test
        fun folderShowsOnlyItsEntries() {
            loaded()
            tap("Ordner")
            compose.onNodeWithText("Kunde Müller").performClick()
            waitFor(hasContentDescription(a.title))
            compose.onNodeWithText("Kunde Müller").assertExists()
            assertTrue(gone(hasContentDescription(b.title)) && gone(hasContentDescription(c.title)))
        }

        @Test
        fun movesSelectionIntoFolder() {
            loaded()
            select(b, c)
            tap("Verschieben")
            compose.onNodeWithText("Kunde Müller").performClick()
            compose.waitForIdle()
            // single() fails unless exactly one folder exists.
            val folder = MediaStore(context).folders.value.single().id
            // This covers A too, which setup had already placed in the folder.
            assertTrue(stored().all { it.folderID == folder })
        }

        @Test
        fun pdfReportWithoutAResultSaysSo() {
            // Robolectric has no PdfDocument backend, so makePDF returns null here: the gallery
            // reports that instead of sharing.
            loaded()
            select(a, c)
            tap("PDF-Bericht")
            waitFor(hasText("PDF-Bericht konnte nicht erstellt werden."))
            // No share intent may be started when no PDF was made.
            assertNull(started())
        }

        @Test
        fun importStampsPhotoWithGeocodedPlace() = runBlocking {
            // The shadowed geocoder returns this one address, from which the entry's title is
            // built.
            FixedGeocoder.addresses = listOf(Address(Locale.GERMANY).apply {
                thoroughfare = "Marienplatz"; subThoroughfare = "8"; locality = "München"; countryName = "Deutschland"
            })
            val location = LocationManager(context, CoroutineScope(Dispatchers.IO))
            val store = MediaStore(context)
            // Calls importPhoto directly, without the UI; AppSettings gets the runBlocking scope.
            val outcome = importPhoto(context, Uri.fromFile(jpeg(gps = true)), location, store, AppSettings(context, this))
            // The cast fails the test if the import returned any outcome other than Stored.
            val entry = (outcome as ImportOutcome.Stored).entry
            assertEquals("Marienplatz 8, München", entry.title)
            // The latitude comes from the EXIF data that jpeg(gps = true) wrote, within 1e-4.
            assertEquals(48.137, entry.latitude, 1e-4)
            // The stamp darkens the bottom of the white photo and leaves the top white.
            val photo = store.fullImage(entry)!!
            // Pure white has a red value of 255, so below 200 near the bottom-right corner means
            // darkened and above 240 at the top centre means untouched.
            assertTrue(Color.red(photo.getPixel(photo.width - 2, photo.height - 2)) < 200)
            assertTrue(Color.red(photo.getPixel(photo.width / 2, 2)) > 240)
        }

        @Test
        fun importRefusesPhotoWithoutGps() {
            loaded()
            tap("Importieren")
            // The picker is launched for a result with ACTION_GET_CONTENT.
            val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // Returns the GPS-less file as the picker's result, as if the user had chosen it.
            shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(gps = false))))
            waitFor(hasText("Ein Foto ohne GPS-Daten wurde übersprungen.", substring = true))
            // Nothing is added: the store still holds the three fixture entries.
            assertEquals(3, stored().size)
        }

        /**
         * Writes a white 400 by 300 JPEG at quality 95; with gps set, saveAttributes rewrites the
         * file with the coordinates in its EXIF data.
         */
        private fun jpeg(gps: Boolean) = File.createTempFile("import", ".jpg").apply {
            outputStream().use { image(Color.WHITE).compress(Bitmap.CompressFormat.JPEG, 95, it) }
            if (gps) ExifInterface(this).apply { setLatLong(48.137, 11.575); saveAttributes() }
        }
    }
}

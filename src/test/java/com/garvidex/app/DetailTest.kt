/*
 * Tests the detail view reached from the gallery. Setup stores two photos, an older one at
 * timestamp 1_000_000 and a newer one at 2_000_000, and writes a recipient e-mail into DataStore.
 * The mail and share tests read the chooser intent that Robolectric recorded. The save test reads
 * the content resolver's insert, the delete test checks the files on disk and the return to the
 * gallery, and the video test recreates the activity and walks the view tree for the VideoView's
 * URI.
 */
package com.garvidex.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onRoot
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.PlaceInfo
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.stores.dataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned in the rule's setup block before each test and used by the tests to open, find and
     * delete entries.
     */
    private lateinit var older: MediaEntry
    private lateinit var newer: MediaEntry

    @get:Rule
    val rules = startingApp(compose) {
        TestPro.free()
        TestPro.whatsNewSeen(context)
        // Writes the recipient key straight into DataStore so that the mail intent carries an
        // address.
        runBlocking { context.dataStore.edit { it[stringPreferencesKey("recipientEmail")] = "chef@firma.de" } }
        older = storePhoto(context, "Potsdam", timestamp = 1_000_000)
        newer = storePhoto(context, "Berlin", timestamp = 2_000_000)
    }

    /**
     * Waits up to 5 s for a node whose whole text equals the given string.
     */
    private fun shown(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun open(entry: MediaEntry) {
        // Gallery tiles are found by the entry title as content description. Waiting for the
        // "Mailen" action shows that the detail view is open.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription(entry.title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(entry.title).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Mailen")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun chosen(): Intent {
        // The last started activity must be a chooser. Its wrapped EXTRA_INTENT is the actual mail
        // or share intent, and the non-null assertion fails if none was wrapped.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun tapOpensTheEntryAndSwipingReachesTheOthers() {
        open(newer)
        shown(newer.title)
        // Swiping left from the newer entry must bring the older one on screen.
        compose.onRoot().performTouchInput { swipeLeft() }
        shown(older.title)
    }

    @Test
    fun mailAndShareHandOnTheFile() {
        open(newer)
        // Both the mail and the share intent must attach this FileProvider URI of the newer
        // entry's file.
        val fileUri = Uri.parse("content://com.garvidex.app.fileprovider/media/${newer.fileName}")
        compose.onNodeWithContentDescription("Mailen").performClick()
        val mail = chosen()
        // The mail uses the rfc822 type, the stored recipient and a subject built from the newer
        // photo's address text.
        assertEquals("message/rfc822", mail.type)
        assertEquals(listOf("chef@firma.de"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("GPS-Aufnahme – Hauptstraße 1, Berlin", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(fileUri, mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        compose.onNodeWithContentDescription("Teilen").performClick()
        val share = chosen()
        assertEquals("image/jpeg", share.type)
        assertEquals(fileUri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun saveExportsToPicturesGeoShot() {
        open(newer)
        compose.onNodeWithContentDescription("Sichern").performClick()
        shown("In der Galerie gesichert.")
        // Exactly one insert must reach the content resolver, into Pictures/GeoShot under the
        // entry's file name.
        val insert = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals("Pictures/GeoShot", insert.contentValues.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(newer.fileName, insert.contentValues.getAsString(MediaColumns.DISPLAY_NAME))
    }

    @Test
    fun deleteAsksFirstAndTheLastReturnsToTheGallery() {
        val store = MediaStore(context)
        open(newer)
        compose.onNodeWithContentDescription("Löschen").performClick()
        // Cancelling the confirmation must leave the file in place.
        compose.onNodeWithText("Abbrechen").performClick()
        assertTrue(store.fileFor(newer).exists())

        // Deletes the newer entry and then the older one. After the first delete the older entry
        // is shown next, and each delete removes the file and its thumbnail.
        for (entry in listOf(newer, older)) {
            shown(entry.title)
            compose.onNodeWithContentDescription("Löschen").performClick()
            compose.onNodeWithText("Löschen").performClick()
            compose.waitForIdle()
            assertFalse(store.fileFor(entry).exists())
            assertFalse(store.fileFor(entry.thumbnailName).exists())
        }
        // A fresh MediaStore reads the saved state, which must now be empty, and the gallery with
        // its camera button returns.
        assertTrue(MediaStore(context).entries.value.isEmpty())
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Kamera")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Walks the view tree recursively and collects the URI of every VideoView found in it.
     */
    private fun videoUris(view: View): List<String?> = when (view) {
        is VideoView -> listOf(shadowOf(view).videoURIString)
        is ViewGroup -> (0 until view.childCount).flatMap { videoUris(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun deletingAVideoPlaysTheNextVideoInItsPlace() {
        // Stores two clips; the destructuring makes the Bonn clip (3_000_000) next and the newer
        // Köln clip (4_000_000) the one deleted. addVideo's result is asserted non-null.
        val (next, deleted) = listOf("Bonn" to 3_000_000L, "Köln" to 4_000_000L).map { (city, at) ->
            val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(64)) }
            val poster = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            runBlocking { MediaStore(context).addVideo(clip, poster, at, GeoPoint(52.52, 13.40), PlaceInfo("Hauptstraße 1", city))!! }
        }
        // The new activity reads the store again.
        compose.activityRule.scenario.recreate()
        open(deleted)
        compose.onNodeWithContentDescription("Löschen").performClick()
        compose.onNodeWithText("Löschen").performClick()
        compose.waitForIdle()
        val shown = videoUris(compose.activity.window.decorView)
        // After the delete exactly one VideoView remains, and it plays the Bonn clip.
        assertEquals(listOf("content://com.garvidex.app.fileprovider/media/${next.fileName}"), shown)
    }
}

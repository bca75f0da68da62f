/*
 * Tests customer folders with Pro enabled through a cached receipt, a verifier that accepts it and
 * FixedGeocoder answering from a single address at the shop point. Setup stores one photo at
 * 52.5205, 13.4050, which is about 55 m north of that point. The tests create, edit and delete a
 * folder through the UI, and check sorting by distance and radius directly on MediaStore. They
 * also check list order by favourite and by search, and what happens when Pro is lost while a
 * folder screen is open.
 */
package com.garvidex.app

import android.location.Address
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.test.core.app.ApplicationProvider
import com.garvidex.app.billing.ProStore
import com.garvidex.app.billing.Receipt
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.stores.MediaStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the edit form does not scroll, and its delete button sits at the bottom.
@Config(shadows = [FixedGeocoder::class], qualifiers = "w411dp-h891dp")
class FolderTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The folder centre used across the tests; the geocoder address carries the same coordinates.
     */
    private val shop = GeoPoint(52.5200, 13.4050)
    private val gateway = FakeGateway()

    @get:Rule
    val rules = startingApp(compose) {
        // Paid, as a cached purchase; the store service can later take it back.
        AppConfig.proStore = ProStore(gateway, TrustingVerifier, MemoryCache(Receipt("purchased", "sig")), true, CoroutineScope(Dispatchers.Main.immediate))
        // Cleared so that a requested feature left over from an earlier test does not count here.
        AppConfig.requestedFeature = null
        TestPro.whatsNewSeen(context)
        FixedGeocoder.addresses = listOf(Address(Locale.GERMANY).apply {
            setAddressLine(0, "Alexanderplatz 1, Berlin"); latitude = shop.latitude; longitude = shop.longitude
        })
        // 0.0005 degrees of latitude is about 55 m, which is inside the 100 m and 300 m radii used
        // below.
        storePhoto(context, "Berlin", GeoPoint(52.5205, 13.4050))
    }

    private fun shown(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The text fields in screen order: index 0 is the name, index 1 is the address field or the
     * list's search field.
     */
    private fun fields() = compose.onAllNodes(hasSetTextAction())

    @Test
    fun createEditAndDeleteAFolderFromTheGallery() {
        compose.onNodeWithContentDescription("Ordner").performClick()
        shown("Neuer Ordner")
        // Saving stays disabled until both a name and a location are set.
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        // No current location is available in the test, so a notice appears instead.
        compose.onNodeWithText("Aktueller Standort").performClick()
        shown("Standort noch nicht verfügbar")
        compose.onNodeWithText("OK").performClick()

        fields()[0].performTextInput("Bäckerei Müller")
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        // "Nirgendwo" is not part of the only address line, so the lookup returns nothing and a
        // not-found notice appears.
        fields()[1].performTextInput("Nirgendwo")
        compose.onNodeWithText("Adresse finden").performClick()
        shown("Adresse konnte nicht gefunden werden")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Speichern").assertIsNotEnabled()

        // "Alexanderplatz" matches that address line, so the location becomes the shop point,
        // shown with five decimals.
        fields()[1].performTextReplacement("Alexanderplatz")
        compose.onNodeWithText("Adresse finden").performClick()
        shown("Standort: 52.52000, 13.40500")
        // The radius slider is found by its range info (value 150, range 30 to 1000, 96 steps) and
        // is set to 300.
        compose.onNode(hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(150f, 30f..1000f, 96)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        shown("Radius: 300 m")
        compose.onNodeWithText("Speichern").assertIsEnabled().performClick()

        // The list row shows the address and a count of one photo, the one 55 m away that was
        // sorted into the new folder.
        shown("Alexanderplatz  ·  1 Foto")
        val folder = MediaStore(context).folders.value.single()
        assertEquals(300.0, folder.radiusMeters, 0.5)
        assertEquals(folder.id, MediaStore(context).entries.value.single().folderID)

        // A long press opens the editor. Deleting the folder there must remove it and clear the
        // photo's folderID.
        compose.onNodeWithText("Bäckerei Müller").performTouchInput { longClick() }
        shown("Ordner bearbeiten")
        compose.onNodeWithText("Ordner löschen").performClick()
        shown("Noch keine Ordner")
        assertTrue(MediaStore(context).folders.value.isEmpty())
        assertNull(MediaStore(context).entries.value.single().folderID)
    }

    @Test
    fun photosSortByPlaceAndTheListByFavouriteAndSearch() {
        val store = MediaStore(context)
        val near = store.addFolder("Nah", "Alexanderplatz", shop, 100.0)
        // Adding a folder sorts the existing unsorted photo into it.
        assertEquals(near.id, store.entries.value.single().folderID) // an unsorted photo is picked up
        // The Weit centre is about 1.06 km from the new photo, inside its 2 km radius. The photo
        // is about 55 m from Nah, so both folders contain it.
        store.addFolder("Weit", "Spandau", GeoPoint(52.5300, 13.4050), 2_000.0)
        val inBoth = storePhoto(context, "Berlin", GeoPoint(52.5205, 13.4050), store = store)
        assertEquals(near.id, inBoth.folderID) // nearest wins
        // Seen from the shop point, this photo is about 13 km south and 23 km west, roughly 27 km
        // in total, outside both radii. Widening Nah to 30 km then takes it in.
        val outside = storePhoto(context, "Potsdam", GeoPoint(52.40, 13.06), store = store)
        assertNull(outside.folderID)
        store.updateFolder(near.copy(radiusMeters = 30_000.0))
        assertEquals(near.id, store.entries.value.first { it.id == outside.id }.folderID)

        // Recreated so that the new activity reads the folders and entries written directly to the
        // store.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Ordner").performClick()
        shown("Weit")
        // Favouring the second row must move Weit ahead of Nah.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Favorisieren"))[1].performClick()
        compose.waitForIdle()
        // Rows are found by their text containing "Fotos", and the first text of each row is the
        // folder name.
        val names = compose.onAllNodes(hasText("Fotos", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("Weit", "Nah"), names)
        // The lower-case "spandau" finds Weit through its address, and Nah is filtered out.
        fields()[0].performTextInput("spandau")
        compose.onNodeWithText("Nah").assertDoesNotExist()
        compose.onNodeWithText("Weit").assertExists()
    }

    @Test
    fun withoutProTheFolderIsNotStoredAndTheSheetOpens() {
        compose.onNodeWithContentDescription("Ordner").performClick()
        shown("Neuer Ordner")
        fields()[0].performTextInput("Kunde")
        fields()[1].performTextInput("Alexanderplatz")
        compose.onNodeWithText("Adresse finden").performClick()
        shown("Standort: ")
        // Pro is gone by the time of saving, without the screen having noticed.
        TestPro.free()
        compose.onNodeWithText("Speichern").performClick()
        // Saving without Pro opens the purchase sheet, records the folder feature and stores no
        // folder.
        shown("Alles freischalten")
        assertEquals("Kunden-Ordner", AppConfig.requestedFeature)
        assertTrue(MediaStore(context).folders.value.isEmpty())
    }

    @Test
    fun folderScreensCloseWhenProIsTakenBack() {
        compose.onNodeWithContentDescription("Ordner").performClick()
        shown("Neuer Ordner")
        AppConfig.proStore.refresh() // the store service reports no purchase
        // Once the refresh takes Pro back, the new-folder screen must close on its own, leaving
        // the camera button visible.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Neuer Ordner")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Kamera").assertExists()
    }
}

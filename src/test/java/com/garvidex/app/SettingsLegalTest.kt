/*
 * Tests the settings area of MainActivity: the what's-new sheet, the three legal pages, and
 * whether theme, toggle and email field survive activity recreation. Each test starts with the
 * free edition and an empty DataStore, and what's new is then marked seen so the sheet stays
 * closed at start. Native graphics mode makes topBarPixel draw real pixels. The stored helper
 * polls DataStore until a check holds, so writes have landed before the activity is recreated.
 */
package com.garvidex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.garvidex.app.legal.LegalDocuments
import com.garvidex.app.stores.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsLegalTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startingApp(compose) {
        TestPro.free()
        // Clearing has to come before whatsNewSeen; the reverse order would erase the seen mark.
        runBlocking { context.dataStore.edit { it.clear() } }
        TestPro.whatsNewSeen(context)
    }

    private fun shown(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettingsRow(text: String) {
        // Scrolls the list until the row is composed, since it may lie below the 640dp screen.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun stored(check: (androidx.datastore.preferences.core.Preferences) -> Boolean) =
        compose.waitUntil(5_000) { runBlocking { check(context.dataStore.data.first()) } }

    @Test
    fun whatsNewShowsOncePerVersionAndAgainFromSettings() {
        TestPro.whatsNewSeen(context, seen = false)
        // The rule already launched the activity with the mark set, so only a recreation shows the
        // sheet.
        compose.activityRule.scenario.recreate()
        shown("Was ist neu")
        listOf("Foto-Suche nach Ort", "Mehrfachauswahl", "Erscheinungsbild", "Detailansicht").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("Weiter").performClick()
        // Pressing "Weiter" stores the shown version as seen.
        stored { it[stringPreferencesKey("lastSeenWhatsNewVersion")] == "1.2.0" }
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        // After this recreation the sheet stays closed.
        compose.onNodeWithText("Mehrfachauswahl").assertDoesNotExist()

        compose.onNodeWithContentDescription("Einstellungen").performClick()
        openSettingsRow("Was ist neu")
        shown("Mehrfachauswahl")
    }

    @Test
    fun legalPagesShowEverySectionAndReturnToSettings() {
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        val rows = mapOf(
            "Datenschutzerklärung" to LegalDocuments.privacyPolicy,
            "Nutzungsbedingungen" to LegalDocuments.termsOfUse,
            "Impressum" to LegalDocuments.imprint,
        )
        for ((row, document) in rows) {
            openSettingsRow(row)
            // The "Stand:" line with the document's lastUpdated confirms that the page is open.
            shown("Stand: ${document.lastUpdated}")
            // The title can match more than one node, so only the first match is checked.
            compose.onAllNodesWithText(document.navTitle).onFirst().assertExists()
            document.sections.forEach { compose.onNodeWithText(it.heading).assertExists() }
            // The last section's body must be shown too, not just the headings.
            compose.onNodeWithText(document.sections.last().body).assertExists()
            compose.onNodeWithContentDescription("Zurück").performClick()
            shown("Einstellungen")
        }
    }

    @Test
    fun appearanceAndSettingsOutliveRecreation() {
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.waitForIdle()
        // The light theme is the default, so the top bar pixel is white until "Dunkel" is chosen.
        assertEquals(android.graphics.Color.WHITE, topBarPixel())
        compose.onNodeWithText("Dunkel").performClick()
        compose.waitForIdle()
        assertEquals(android.graphics.Color.BLACK, topBarPixel())

        compose.onAllNodes(isToggleable())[0].performClick() // "Bildraster einblenden", on by default
        compose.onNode(hasSetTextAction()).performTextInput("chef@firma.de")
        // Both the toggle and the email must be persisted before recreating, or the checks after
        // it would read old values.
        stored { it[booleanPreferencesKey("showGrid")] == false && it[stringPreferencesKey("recipientEmail")] == "chef@firma.de" }

        compose.activityRule.scenario.recreate()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        // The first toggle is still off after recreation.
        compose.onAllNodes(isToggleable())[0].assertIsOff()
        compose.onNodeWithText("chef@firma.de").assertExists()
    }

    private fun topBarPixel(): Int {
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // At xhdpi a density of 2 puts 60 px at 30dp from the top, and the pixel sits 10 px from
        // the right edge.
        return bitmap.getPixel(root.width - 10, 60)
    }
}

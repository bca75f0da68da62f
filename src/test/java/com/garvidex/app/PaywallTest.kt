/*
 * Checks the paywall sheet of the free edition with ProStore(context) installed instead of the
 * fake store from TestPro, so buying is disabled and a restore leaves Pro off. The rule chain
 * installs that store and clears the requested feature before MainActivity launches.
 * listedFeatures reads the sheet's texts to find which feature it puts first.
 */
package com.garvidex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.garvidex.app.billing.ProStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The free app as shipped: the store is the unconfigured ProStore(context). */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startingApp(compose) {
        AppConfig.proStore = ProStore(context)
        AppConfig.requestedFeature = null
        TestPro.whatsNewSeen(context)
    }

    /** Feature titles in the order the sheet lists them. */
    private fun listedFeatures(): List<String> {
        val titles = com.garvidex.app.ui.screens.ProFeature.entries.map { it.title }
        // An empty substring matches every node with text; the feature titles are kept in the
        // order fetchSemanticsNodes returns them.
        return compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            .filter { it in titles }
    }

    @Test
    fun proCardOpensTheSheetThatCannotSellHere() {
        compose.onNodeWithText("GeoShot Pro freischalten").performClick()
        compose.onNodeWithText("Alles freischalten").assertExists()
        // With this store the buy button shows as disabled.
        compose.onNodeWithText("Nicht verfügbar").assertIsNotEnabled()
        compose.onNodeWithText("Kauf wiederherstellen").performClick()
        compose.waitForIdle()
        // A restore with this store does not unlock Pro.
        assertFalse(AppConfig.isProEdition)
        compose.onNodeWithContentDescription("Schließen").performClick()
        compose.waitForIdle()
        // Closing the sheet clears the requested feature.
        assertNull(AppConfig.requestedFeature)
        compose.onNodeWithText("Alles freischalten").assertDoesNotExist()
    }

    @Test
    fun lockedActionsPutTheirFeatureFirst() {
        // Each locked button is paired with the feature title its sheet must list first.
        for ((button, feature) in listOf("Ordner" to "Kunden-Ordner", "Importieren" to "Fotos nachträglich stempeln")) {
            compose.onNodeWithContentDescription(button).performClick()
            compose.waitForIdle()
            assertEquals(feature, listedFeatures().first())
            // The sheet is closed so the next button in the loop can be reached.
            compose.onNodeWithContentDescription("Schließen").performClick()
        }
    }
}

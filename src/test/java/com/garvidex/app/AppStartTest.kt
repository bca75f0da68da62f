/*
 * Starts the main activity under Robolectric in the free edition with the what's-new marker reset.
 * It checks that the app opens on the gallery with the what's-new content shown over it.
 */
package com.garvidex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startingApp(compose) {
        TestPro.free()
        TestPro.whatsNewSeen(ApplicationProvider.getApplicationContext(), seen = false)
    }

    @Test
    fun startsOnGalleryWithWhatsNew() {
        // Waits up to 5 s because the what's-new content may appear only after the first frames.
        // The gallery assertions run after that point.
        compose.waitUntil(5000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Was ist neu")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Galerie").assertExists()
        compose.onNodeWithText("Foto-Suche nach Ort").assertExists()
    }
}

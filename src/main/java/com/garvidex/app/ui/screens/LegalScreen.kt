/*
 * Renders one LegalDocument as a single scrolling page under a top bar whose back arrow calls
 * onBack. The page shows, in order, the title, the intro if there is one, each section's heading
 * and body in list order, and a closing "Stand:" line. All text comes from the document; apart
 * from the scroll position the screen holds no state of its own.
 */
package com.garvidex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvidex.app.legal.LegalDocument

/**
 * Zeigt ein rechtliches Dokument: Titel, Einleitung, alle Abschnitte und den Stand.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalScreen(document: LegalDocument, onBack: () -> Unit) {
    // The Scaffold padding comes before the scroll so the text starts below the top bar, while the
    // inner 16dp padding sits inside the scroll and moves with the text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(document.navTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow points the other way in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
    ) { padding ->
        // Text keeps the bodies' \n breaks, so bullets and address lines stay on their own lines.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(document.title, style = MaterialTheme.typography.headlineSmall)
            // With no intro nothing is drawn here, so the first heading follows the title, spaced
            // only by its own top padding.
            document.intro?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
            }
            document.sections.forEach { section ->
                Text(
                    section.heading,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
                )
                Text(section.body, style = MaterialTheme.typography.bodyMedium)
            }
            // The lastUpdated value is printed as it stands after the label, with no formatting
            // here.
            Text(
                "Stand: ${document.lastUpdated}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
    }
}

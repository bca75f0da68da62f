/*
 * Shows the release notes from WhatsNewContent in a modal bottom sheet: title, version line, one
 * row for each entry, and a full-width button. Swiping the sheet away and pressing the button both
 * only call onDismiss, so what closing means is up to the caller.
 */
package com.garvidex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * „Was ist neu“: die Neuerungen der aktuellen Version als Bottom Sheet. Der Button und das
 * Wegwischen rufen beide [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsNewSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls inside the sheet, so a long list of entries still reaches the button
        // on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            Text(WhatsNewContent.title, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Version ${WhatsNewContent.version}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            WhatsNewContent.entries.forEach { entry ->
                Row(modifier = Modifier.padding(top = 16.dp)) {
                    // The icon has no content description, because the entry's title beside it
                    // already gives the meaning.
                    Icon(entry.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    // The start padding keeps title and detail clear of the icon, and wrapped
                    // detail lines stay aligned under the title.
                    Column(modifier = Modifier.padding(start = 16.dp)) {
                        Text(entry.title, style = MaterialTheme.typography.titleSmall)
                        Text(
                            entry.detail,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // The vertical padding leaves room between the last entry and the button, and below
            // the button at the sheet's bottom edge.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
                Text("Weiter")
            }
        }
    }
}

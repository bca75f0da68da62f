/*
 * Creates or edits a customer folder with a name, an address text, a coordinate and a capture
 * radius, and hands the result to the caller through callbacks. All form values live in local
 * Compose state. The coordinate comes either from forward geocoding of the typed address or from
 * the device location, whose reverse lookup can also fill the address field. Both lookups run in
 * the composition's coroutine scope and share the isGeocoding flag, which disables the lookup
 * buttons until the running one finishes. Failures show up as a single message in an alert dialog.
 */
package com.garvidex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvidex.app.models.CustomerFolder
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.stores.LocationManager
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Anlegen/Bearbeiten eines Kundenordners.
 *
 * Die Adresse wird per Forward-Geocoding über den [LocationManager]
 * aufgelöst oder aus dem aktuellen Standort übernommen; [onSave] bekommt
 * den fertigen [CustomerFolder].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderEditScreen(
    existing: CustomerFolder?,
    locationManager: LocationManager,
    onBack: () -> Unit,
    onSave: (CustomerFolder) -> Unit,
    onDelete: ((CustomerFolder) -> Unit)?
) {
    // The scope is tied to this composition, so a lookup still running when the screen leaves is
    // cancelled and its result is never written back.
    val scope = rememberCoroutineScope()
    // remember has no key, so the fields are seeded from existing only on first composition; a
    // different existing passed later does not reset them.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var address by remember { mutableStateOf(existing?.address ?: "") }
    var coordinate by remember { mutableStateOf(existing?.coordinate) }
    // New folders start at 150 m; the value is kept as Float for the slider and converted back to
    // Double on save.
    var radius by remember { mutableFloatStateOf((existing?.radiusMeters ?: 150.0).toFloat()) }
    var isGeocoding by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Saving needs a non-blank name and some coordinate; the address may stay empty.
    val canSave = name.isNotBlank() && coordinate != null

    // The save action repeats both checks and trims the name, but stores the address as typed.
    // When editing it keeps the existing id and favorite flag; a new folder gets a fresh random
    // UUID.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (existing == null) "Neuer Ordner" else "Ordner bearbeiten") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                TextButton(onClick = {
                    val co = coordinate ?: return@TextButton
                    val n = name.trim()
                    if (n.isEmpty()) return@TextButton
                    onSave(
                        CustomerFolder(
                            id = existing?.id ?: UUID.randomUUID().toString(),
                            name = n,
                            address = address,
                            latitude = co.latitude,
                            longitude = co.longitude,
                            radiusMeters = radius.toDouble(),
                            isFavorite = existing?.isFavorite ?: false
                        )
                    )
                }, enabled = canSave) { Text("Speichern") }
            }
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                modifier = Modifier.fillMaxWidth()
            )

            SectionSpacer()
            Text("Standort", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                label = { Text("Adresse / Standort") },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Forward geocoding only sets the coordinate; the address text stays as the user
                // typed it. A blank query does nothing, and the button is disabled while any
                // lookup runs.
                OutlinedButton(
                    onClick = {
                        val query = address.trim()
                        if (query.isEmpty()) return@OutlinedButton
                        isGeocoding = true
                        scope.launch {
                            val co = locationManager.geocodeAddress(query)
                            isGeocoding = false
                            // When no match is found the previous coordinate is kept and only the
                            // message is shown.
                            if (co != null) coordinate = co
                            else message = "Adresse konnte nicht gefunden werden. Bitte genauer eingeben."
                        }
                    },
                    enabled = address.isNotBlank() && !isGeocoding
                ) { Text("Adresse finden") }

                // Aktueller Standort: übernimmt die Koordinate und füllt das
                // Adressfeld nur auf aktives Tippen.
                Button(
                    onClick = {
                        val fresh = locationManager.freshLocation()
                        if (fresh == null) {
                            // The location is read synchronously; if none is available nothing
                            // changes and isGeocoding is never set.
                            message = "Standort noch nicht verfügbar. Bitte kurz warten (GPS) und erneut tippen."
                            return@Button
                        }
                        coordinate = fresh
                        isGeocoding = true
                        scope.launch {
                            // The coordinate is already taken before this reverse lookup, so it
                            // stays even if no place data comes back.
                            val place = locationManager.place(fresh)
                            isGeocoding = false
                            when {
                                // A result with data replaces the address field whatever it
                                // contains. Without data, only the fallback branch below can
                                // change the field.
                                place.hasData -> address = place.oneLine
                                address.isBlank() || address == ALTER_PLATZHALTER ->
                                    // Eigenen Platzhalter ersetzen/ausfuellen — echter
                                    // eingetragener Text dagegen NIE ueberschreiben.
                                    address = koordinatentext(fresh)
                            }
                        }
                    },
                    enabled = !isGeocoding
                ) { Text("Aktueller Standort") }
            }
            // Locale.US forces a dot as decimal separator; five decimals round, for example, a
            // latitude of 52.123456 to "52.12346".
            coordinate?.let { co ->
                Text(
                    text = "Standort: %.5f, %.5f".format(Locale.US, co.latitude, co.longitude),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            // Shown during either lookup, since both use the same flag.
            if (isGeocoding) {
                Text(
                    "Adresse wird gesucht…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            SectionSpacer()
            Text(
                "Radius: ${radius.roundToInt()} m",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            // With 96 steps the slider has 98 stops over 97 equal intervals of (1000 − 30) / 97 =
            // 10 m, so the selectable values are 30, 40, … 1000.
            Slider(
                value = radius,
                onValueChange = { radius = it },
                valueRange = 30f..1000f,
                steps = 96
            )
            Text(
                "Aufnahmen in diesem Umkreis um den Standort werden automatisch in diesen Ordner gelegt. Kleiner Radius, wenn mehrere Kunden nah beieinander liegen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Deleting is offered only when editing an existing folder and the caller passed a
            // delete callback. The handler calls onDelete first and then onBack, with no
            // confirmation step.
            if (existing != null && onDelete != null) {
                SectionSpacer()
                Button(
                    onClick = { onDelete(existing); onBack() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Ordner löschen") }
                Text(
                    "Die Aufnahmen bleiben erhalten und werden „Unsortiert“.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }

    // Only one message exists at a time, and a newer failure replaces the previous text.
    // Dismissing the dialog or tapping OK clears the message, which removes the dialog.
    message?.let {
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("OK") } },
            title = { Text("Hinweis") },
            text = { Text(it) }
        )
    }
}

/**
 * Formats the same five-decimal, dot-separated text as the coordinate line, without its prefix.
 */
private fun koordinatentext(point: GeoPoint): String =
    "%.5f, %.5f".format(Locale.US, point.latitude, point.longitude)

/**
 * Equals the location button's label, so an address field holding exactly this text counts as
 * replaceable rather than as user input.
 */
private const val ALTER_PLATZHALTER = "Aktueller Standort"

@Composable
private fun SectionSpacer() {
    // A spacer with only top padding gives a 20 dp vertical gap between sections.
    Spacer(modifier = Modifier.padding(top = 20.dp))
}

/*
 * Builds the settings screen as one scrolling list in which every control reads its current value
 * from a lifecycle-aware state and writes changes straight back through an AppSettings setter.
 * Recomposition then shows the new value, so the screen keeps no copy of its own. The edition flag
 * picks between a read-only video notice and the Pro block, which holds video quality and length,
 * stamp look, company logo and CSV export. A picked logo is decoded on a background dispatcher
 * before it is stored. The CSV share hands a FileProvider URI to the system chooser, and
 * SectionHeader and LegalRow give the list its repeated look.
 */
package com.garvidex.app.ui.screens

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.app.AppConfig
import com.garvidex.app.composing.GPSLogExporter
import com.garvidex.app.legal.LegalDocument
import com.garvidex.app.legal.LegalDocuments
import com.garvidex.app.stores.AppAppearance
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.stores.VideoQualitySetting
import com.garvidex.app.composing.StampLogoSize
import com.garvidex.app.composing.StampTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Einstellungen: Kamera-Optionen, CSV-Export und rechtliche Dokumente
 * (Datenschutz, Nutzungsbedingungen, Impressum). Rechtliche Zeilen öffnen das
 * Dokument über [onOpenLegal].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: AppSettings,
    mediaStore: MediaStore,
    onBack: () -> Unit,
    onOpenLegal: (LegalDocument) -> Unit,
    onShowWhatsNew: () -> Unit = {},
) {
    // These collectAsStateWithLifecycle calls take no initial value, so each source is a
    // StateFlow. They only collect while the lifecycle is at least STARTED, and each delegate
    // re-reads the flow's latest value on recomposition.
    val recipient by settings.recipientEmail.collectAsStateWithLifecycle()
    val appearanceValue by settings.appearance.collectAsStateWithLifecycle()
    val gridValue by settings.showGrid.collectAsStateWithLifecycle()
    val frontCameraValue by settings.useFrontCamera.collectAsStateWithLifecycle()
    val autoSaveValue by settings.autoSaveToGallery.collectAsStateWithLifecycle()
    val saveLocationValue by settings.saveLocationInPhotoFile.collectAsStateWithLifecycle()
    val groupGalleryValue by settings.groupGalleryByDate.collectAsStateWithLifecycle()
    val videoMaxSecondsValue by settings.videoMaxSeconds.collectAsStateWithLifecycle()
    val videoQualityValue by settings.videoQuality.collectAsStateWithLifecycle()
    val stampTemplateValue by settings.stampTemplate.collectAsStateWithLifecycle()
    val stampLogoSizeValue by settings.stampLogoSize.collectAsStateWithLifecycle()
    val companyLogoValue by settings.companyLogo.collectAsStateWithLifecycle()
    // The recorded media entries are collected here only to decide whether the CSV row is enabled
    // and to supply its content.
    val entries by mediaStore.entries.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The scope is tied to this composition, so a logo decode still running when the screen leaves
    // composition is cancelled and nothing is stored.
    val scope = rememberCoroutineScope()

    // The launcher must be registered during composition, not inside the click handler. Its
    // callback receives null when the user closes the picker without choosing an image.
    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (AppConfig.isProEdition && uri != null) {
            // The launch runs on the composition's main dispatcher, so after the IO block returns,
            // setCompanyLogo is called back on the main thread.
            scope.launch {
                // Decode the picked image off the main thread before storing it as the logo.
                val bitmap = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
                // The bitmap is null when openInputStream returned null or BitmapFactory could not
                // decode the stream, and in that case the stored logo stays unchanged.
                if (bitmap != null) settings.setCompanyLogo(bitmap)
            }
        }
    }

    // Scaffold supplies padding for the top bar, and the list applies it so the first section
    // header is not drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Einstellungen") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxWidth()) {
            item { SectionHeader("E-Mail") }
            item {
                Text(
                    "Empfänger für Aufnahmen, die per E-Mail geteilt werden",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            item {
                // The field is controlled: it always shows the flow's recipient value. A typed
                // character therefore appears only once setRecipientEmail has updated that flow,
                // and each keystroke calls the setter.
                OutlinedTextField(
                    value = recipient,
                    onValueChange = settings::setRecipientEmail,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    label = { Text("Empfänger-E-Mail") },
                )
            }

            item { SectionHeader("Darstellung") }
            item {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // There is one segment per AppAppearance entry, in enum order. Selection
                    // compares against the collected value, so exactly the stored appearance is
                    // highlighted.
                    AppAppearance.entries.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = appearanceValue == option,
                            onClick = { settings.setAppearance(option) },
                            shape = SegmentedButtonDefaults.itemShape(index, AppAppearance.entries.size),
                            modifier = Modifier.weight(1f),
                            label = { Text(option.label) },
                        )
                    }
                }
            }

            item { SectionHeader("Kamera") }
            item {
                // Each switch passes its setter reference as onCheckedChange, so toggling writes
                // the new Boolean and the switch position follows the flow on the next
                // recomposition.
                ListItem(
                    headlineContent = { Text("Bildraster einblenden") },
                    trailingContent = { Switch(checked = gridValue, onCheckedChange = settings::setShowGrid) },
                )
            }
            item {
                ListItem(
                    headlineContent = { Text("Frontkamera als Standard") },
                    trailingContent = {
                        Switch(checked = frontCameraValue, onCheckedChange = settings::setUseFrontCamera)
                    },
                )
            }
            item { SectionHeader("GPS") }
            // This toggle only stores the preference; whether GPS EXIF tags are written is decided
            // wherever saveLocationInPhotoFile is read.
            item {
                ListItem(
                    headlineContent = { Text("Standort in Bilddatei schreiben") },
                    supportingContent = {
                        Text("Fotos bekommen echte GPS-Tags (EXIF)", style = MaterialTheme.typography.bodySmall)
                    },
                    trailingContent = {
                        Switch(
                            checked = saveLocationValue,
                            onCheckedChange = settings::setSaveLocationInPhotoFile,
                        )
                    },
                )
            }
            item { SectionHeader("Galerie") }
            item {
                ListItem(
                    headlineContent = { Text("Nach Datum gruppieren") },
                    supportingContent = {
                        Text("Galerie in Tage unterteilen", style = MaterialTheme.typography.bodySmall)
                    },
                    trailingContent = {
                        Switch(checked = groupGalleryValue, onCheckedChange = settings::setGroupGalleryByDate)
                    },
                )
            }
            // This row is placed under the gallery header but controls autoSaveToGallery, a
            // separate setting from the date grouping above.
            item {
                ListItem(
                    headlineContent = { Text("Aufnahmen automatisch im Geräte-Album speichern") },
                    supportingContent = {
                        Text(
                            "Bilder und Videos zusätzlich in \u201EGPS Stamp Kamera\u201C (Fotos-App)",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    trailingContent = {
                        Switch(
                            checked = autoSaveValue,
                            onCheckedChange = settings::setAutoSaveToGallery,
                        )
                    },
                )
            }

            item { SectionHeader("Video") }
            // In the free edition only the fixed video notice rows are shown. The else branch
            // covers everything down to the CSV export row, so stamp look, company logo and CSV
            // sharing are also listed only in the Pro edition.
            if (!AppConfig.isProEdition) {
                item {
                    Text(
                        "Videos mit GPS/Zeit-Einblendung sind in GPS Stamp Kamera Organisation " +
                            "enthalten — Videos werden hier bewusst ohne Einblendung aufgezeichnet " +
                            "(nur im Pro-Build einstellbar).",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
                    )
                }
                item {
                    ListItem(
                        headlineContent = { Text("Länge: max. 30 s / Qualität: Basis") },
                        supportingContent = {
                            Text("Projekt-Konvention für die Gratis-Stufe", style = MaterialTheme.typography.bodySmall)
                        },
                    )
                }
                item {
                    ListItem(
                        headlineContent = { Text("Upgrade ansehen") },
                        trailingContent = {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        },
                    )
                }
            } else {
            // The Pro block opens with a second header under "Video". The segments below map
            // one-to-one to VideoQualitySetting entries, in enum order.
            item { SectionHeader("Video-Qualität") }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The segmented row fills the outer Row, so the Row's arrangement and
                    // alignment have no visible effect on placement.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        VideoQualitySetting.entries.forEachIndexed { index, quality ->
                            SegmentedButton(
                                selected = videoQualityValue == quality,
                                onClick = { settings.setVideoQuality(quality) },
                                shape = SegmentedButtonDefaults.itemShape(index, VideoQualitySetting.entries.size),
                                modifier = Modifier.weight(1f),
                                label = { Text(quality.label) },
                            )
                        }
                    }
                }
            }
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Text("Max. Länge: ${videoMaxSecondsValue} s")
                    // A range of 10 to 300 with 28 steps gives 30 snap points, each 10 apart: (300
                    // − 10) / 29 = 10. For example, the third point is 10 + 2 × 10 = 30, so the
                    // label reads "30 s". toInt truncates the snapped float before it is stored.
                    Slider(
                        value = videoMaxSecondsValue.toFloat(),
                        onValueChange = { settings.setVideoMaxSeconds(it.toInt()) },
                        valueRange = 10f..300f,
                        steps = 28,
                    )
                }
            }

            item { SectionHeader("Stempel Aussehen") }
            item {
                // Template labels are limited to one line with an ellipsis, because
                // Modifier.weight gives every segment an equal share of the row width however many
                // templates exist.
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    StampTemplate.entries.forEachIndexed { index, template ->
                        SegmentedButton(
                            selected = stampTemplateValue == template,
                            onClick = { settings.setStampTemplate(template) },
                            shape = SegmentedButtonDefaults.itemShape(index, StampTemplate.entries.size),
                            modifier = Modifier.weight(1f),
                            label = {
                                Text(
                                    template.label,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            },
                        )
                    }
                }
            }
            item {
                // A stored logo switches this item to the preview, size and remove controls, and a
                // null logo shows only the upload row. Which one appears follows companyLogo after
                // every change.
                if (companyLogoValue != null) {
                    Column {
                        ListItem(
                            headlineContent = { Text("Firmenlogo ausgewählt") },
                            trailingContent = {
                                Image(
                                    bitmap = companyLogoValue!!.asImageBitmap(),
                                    contentDescription = "Firmenlogo",
                                    modifier = Modifier.height(28.dp),
                                )
                            },
                        )
                        // Logo size segments appear only while a logo is stored, so a size chosen
                        // here is kept in settings even after the logo is removed.
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            StampLogoSize.entries.forEachIndexed { index, size ->
                                SegmentedButton(
                                    selected = stampLogoSizeValue == size,
                                    onClick = { settings.setStampLogoSize(size) },
                                    shape = SegmentedButtonDefaults.itemShape(index, StampLogoSize.entries.size),
                                    modifier = Modifier.weight(1f),
                                    label = { Text(size.label) },
                                )
                            }
                        }
                        // Storing null removes the logo, and the next recomposition shows the
                        // upload row instead of these controls.
                        ListItem(
                            headlineContent = { Text("Logo entfernen") },
                            modifier = Modifier.clickable { settings.setCompanyLogo(null) },
                        )
                    }
                } else {
                    ListItem(
                        headlineContent = { Text("Firmenlogo hochladen (optional)") },
                        modifier = Modifier.clickable {
                            // ImageOnly limits the system photo picker to images. The chosen URI
                            // comes back through the logoPicker callback, which decodes and stores
                            // it.
                            logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        leadingContent = {
                            Icon(Icons.Filled.Star, contentDescription = null)
                        },
                    )
                }
            }

            item { SectionHeader("Exporte & Tracks") }
            item {
                // This row has no click action and only describes the track and GPX features in
                // text.
                ListItem(
                    headlineContent = { Text("Aufgezeichnete Tracks / Strecken") },
                    supportingContent = { Text("GPX-Export, Verlauf samt Stopps") },
                )
            }
            item { HorizontalDivider() }
            item {
                ListItem(
                    headlineContent = { Text("Ereignisse als CSV teilen") },
                    modifier = Modifier.clickable(enabled = entries.isNotEmpty()) {
                        // The export file is written synchronously inside the click handler on the
                        // main thread. Its size therefore grows with the number of entries being
                        // written.
                        val file = GPSLogExporter.write(context, entries)
                        // FileProvider builds a content URI from the authority and the file. The
                        // authority must match the provider entry for this package, and
                        // getUriForFile throws IllegalArgumentException for a file outside the
                        // provider's configured paths.
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.fileprovider", file,
                        )
                        // The ACTION_SEND intent carries the file as EXTRA_STREAM with a text/csv
                        // type, so the chooser offers only apps that accept that kind of stream.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/csv"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The read grant lets the chosen app open the content URI without
                            // holding any storage permission itself.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Wrapping the send intent in a chooser makes the system ask for a target
                        // app each time instead of reusing a remembered default.
                        context.startActivity(Intent.createChooser(send, "CSV teilen"))
                    },
                    leadingContent = { Icon(Icons.Filled.Share, contentDescription = null) },
                )
            }
            }

            item { SectionHeader("Rechtliches") }
            // Each legal row passes a fixed LegalDocuments entry to onOpenLegal, and opening the
            // document is left to the caller.
            item { LegalRow("Datenschutzerklärung") { onOpenLegal(LegalDocuments.privacyPolicy) } }
            item { LegalRow("Nutzungsbedingungen") { onOpenLegal(LegalDocuments.termsOfUse) } }
            item { LegalRow("Impressum") { onOpenLegal(LegalDocuments.imprint) } }
            item { SectionHeader("Hilfe") }
            item {
                ListItem(
                    headlineContent = { Text("Was ist neu") },
                    modifier = Modifier.clickable { onShowWhatsNew() },
                    leadingContent = { Icon(Icons.Filled.Info, contentDescription = null) },
                )
            }

            item { SectionHeader("Über") }
            item {
                ListItem(
                    headlineContent = { Text("Version 1.0 (Build 1)") },
                    supportingContent = { Text("Offline-Kamera mit GPS-Stempel") },
                )
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String) {
    // Headers use the primary color and extra top padding so that each group stands apart from the
    // list item above it.
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp),
    )
}

@Composable
private fun LegalRow(title: String, onClick: () -> Unit) {
    // The whole width is clickable, so a tap anywhere on the row, not only on the arrow, calls
    // onClick.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        trailingContent = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        },
    )
    // The divider is emitted after every legal row, so the last legal entry is also separated from
    // the "Hilfe" header below it.
    HorizontalDivider()
}

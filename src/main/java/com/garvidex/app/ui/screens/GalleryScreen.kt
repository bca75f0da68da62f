/*
 * Builds the gallery: a grid of the stored captures, newest first as the MediaStore keeps them,
 * narrowed by the folder filter and the search field and optionally split into days. A tap opens
 * the detail pager over exactly the entries shown; a long press starts a multiple selection that
 * can be shared or deleted, and in the Pro edition turned into a PDF report or moved into a folder.
 * Pro also imports existing photos and stamps them from their EXIF location. In the free edition
 * every Pro action stays visible but only sets AppConfig.requestedFeature, which opens the
 * purchase sheet that GarviDexApp composes over every screen.
 */
package com.garvidex.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.app.AppConfig
import com.garvidex.app.composing.PDFReportComposer
import com.garvidex.app.composing.PhotoImporter
import com.garvidex.app.composing.StampRenderer
import com.garvidex.app.composing.StampTemplate
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.MediaKind
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Galerie: Raster der Aufnahmen mit Suche nach Ort, optional nach Tagen gruppiert. Tippen öffnet
 * die Detailansicht, langes Drücken startet die Mehrfachauswahl.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    mediaStore: MediaStore,
    onOpenCamera: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDetail: (MediaEntry, List<String>) -> Unit,
    onOpenFolders: () -> Unit,
    onAddFolder: () -> Unit,
    folderFilter: FolderFilter,
    locationManager: LocationManager,
    settings: AppSettings,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val entries by mediaStore.entries.collectAsStateWithLifecycle()
    val folders by mediaStore.folders.collectAsStateWithLifecycle()
    val groupByDate by settings.groupGalleryByDate.collectAsStateWithLifecycle()

    var search by remember { mutableStateOf("") }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showMove by remember { mutableStateOf(false) }

    // Folder filter first, then the query. The query is trimmed and lowercased and runs over the
    // title and every place field joined by spaces, so "berlin" finds "Hauptstraße 1, Berlin".
    val shown = remember(entries, folderFilter, search) {
        val q = search.trim().lowercase()
        entries.filter { e ->
            when (folderFilter) {
                FolderFilter.All -> true
                FolderFilter.Unsorted -> e.folderID == null
                is FolderFilter.Folder -> e.folderID == folderFilter.id
            }
        }.filter { e ->
            q.isEmpty() || with(e.place) { "${e.title} $street $city $state $country" }.lowercase().contains(q)
        }
    }
    val sections = remember(shown, groupByDate) { if (groupByDate) daySections(shown) else emptyList() }
    // The order on screen: with grouping, days can reorder the store's list, so the detail pager
    // gets the entries in the order of the sections.
    val displayed = if (groupByDate) sections.flatMap { it.entries } else shown
    // Only entries still shown count as selected, so a deleted entry leaves the selection on its
    // own and a filtered-out one is left out while hidden. No shown selection ends the mode.
    val selected = displayed.filter { it.id in selectedIds }
    val selecting = selected.isNotEmpty()

    val title = when (folderFilter) {
        FolderFilter.All -> "Galerie"
        FolderFilter.Unsorted -> "Ohne Ordner"
        // A folder deleted meanwhile has no name left, so the plain title is shown.
        is FolderFilter.Folder -> folders.firstOrNull { it.id == folderFilter.id }?.name ?: "Galerie"
    }

    // A free user gets the purchase sheet for the feature instead of the action.
    fun requirePro(feature: ProFeature, action: () -> Unit) {
        if (AppConfig.isProEdition) action() else AppConfig.requestedFeature = feature.title
    }

    // The launcher must be registered during composition. An empty list means the picker was
    // closed without a choice. Photos are imported one after another and the outcome is reported
    // in one message at the end.
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (!AppConfig.isProEdition || uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            val outcomes = uris.map { importPhoto(context, it, locationManager, mediaStore, settings) }
            val stored = outcomes.count { it is ImportOutcome.Stored }
            val skipped = outcomes.filterIsInstance<ImportOutcome.Skipped>().map { it.message }.distinct()
            // The count is left out when nothing was stored, so only the reasons remain.
            val imported = if (stored == 1) "1 Foto importiert." else "$stored Fotos importiert."
            snackbar.showSnackbar((listOfNotNull(imported.takeIf { stored > 0 }) + skipped).joinToString(" "))
        }
    }

    Scaffold(
        topBar = {
            if (selecting) {
                TopAppBar(
                    // The smaller style keeps the count on one line beside the four actions.
                    title = { Text("${selected.size} ausgewählt", maxLines = 1, style = MaterialTheme.typography.titleMedium) },
                    navigationIcon = {
                        IconButton(onClick = { selectedIds = emptySet() }) {
                            Icon(Icons.Filled.Close, contentDescription = "Auswahl aufheben")
                        }
                    },
                    actions = {
                        IconButton(onClick = { shareEntries(context, mediaStore, selected) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Teilen")
                        }
                        IconButton(onClick = {
                            requirePro(ProFeature.Export) {
                                scope.launch {
                                    if (!shareReport(context, mediaStore, selected)) {
                                        snackbar.showSnackbar("PDF-Bericht konnte nicht erstellt werden.")
                                    }
                                }
                            }
                        }) { Icon(Icons.Filled.PictureAsPdf, contentDescription = "PDF-Bericht") }
                        IconButton(onClick = { requirePro(ProFeature.Folders) { showMove = true } }) {
                            Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = "Verschieben")
                        }
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Löschen")
                        }
                    },
                )
            } else {
                TopAppBar(
                    title = { Text(title) },
                    actions = {
                        // With no folder yet, the button leads straight to creating the first one.
                        IconButton(onClick = {
                            requirePro(ProFeature.Folders) { if (folders.isEmpty()) onAddFolder() else onOpenFolders() }
                        }) { Icon(Icons.Filled.Folder, contentDescription = "Ordner") }
                        IconButton(onClick = { requirePro(ProFeature.Import) { importPicker.launch("image/*") } }) {
                            Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "Importieren")
                        }
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Filled.Settings, contentDescription = "Einstellungen")
                        }
                    },
                )
            }
        },
        floatingActionButton = {
            if (!selecting) {
                FloatingActionButton(onClick = onOpenCamera) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = "Kamera")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (!AppConfig.isProEdition) ProCard()
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Ort oder Adresse suchen") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
            )

            if (entries.isEmpty()) {
                EmptyGallery(onOpenCamera)
            } else if (displayed.isEmpty()) {
                // Entries exist, but the folder or the query leaves none.
                Text(
                    "Keine Aufnahme gefunden.",
                    modifier = Modifier.padding(32.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // In selection mode a tap toggles the entry; otherwise it opens the detail pager
                // over the ids in the order shown. A long press always adds to the selection.
                val cell: @Composable (MediaEntry) -> Unit = { entry ->
                    Thumbnail(
                        entry = entry,
                        mediaStore = mediaStore,
                        selected = entry.id in selectedIds,
                        onClick = {
                            if (selecting) {
                                selectedIds = if (entry.id in selectedIds) selectedIds - entry.id else selectedIds + entry.id
                            } else {
                                onOpenDetail(entry, displayed.map { it.id })
                            }
                        },
                        onLongClick = { selectedIds = selectedIds + entry.id },
                    )
                }
                // The bottom padding keeps the last row clear of the camera button.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 110.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 88.dp),
                ) {
                    if (groupByDate) {
                        for (section in sections) {
                            // A header takes a whole row, so each day starts on a new line.
                            item(key = section.day.toString(), span = { GridItemSpan(maxLineSpan) }) {
                                Text(
                                    section.label,
                                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            }
                            items(section.entries, key = { it.id }) { cell(it) }
                        }
                    } else {
                        items(shown, key = { it.id }) { cell(it) }
                    }
                }
            }
        }
    }

    if (confirmDelete) {
        // The selection is copied, so the dialog deletes exactly what it announced.
        val toDelete = selected
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(if (toDelete.size == 1) "Aufnahme löschen?" else "${toDelete.size} Aufnahmen löschen?") },
            text = { Text("Die ausgewählten Aufnahmen werden endgültig vom Gerät entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    mediaStore.delete(toDelete)
                    selectedIds = emptySet()
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
        )
    }

    if (showMove) {
        // Every folder is offered, then "Ohne Ordner", which takes the entries out of any folder.
        val toMove = selected
        val moveTo: (String?) -> Unit = { id ->
            showMove = false
            mediaStore.move(toMove, id)
            selectedIds = emptySet()
        }
        AlertDialog(
            onDismissRequest = { showMove = false },
            title = { Text("Verschieben nach") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    for (folder in folders) {
                        MoveTarget(folder.name, Icons.Filled.Folder) { moveTo(folder.id) }
                    }
                    MoveTarget("Ohne Ordner", Icons.Filled.FolderOpen) { moveTo(null) }
                }
            },
            confirmButton = { TextButton(onClick = { showMove = false }) { Text("Abbrechen") } },
        )
    }
}

/** Outcome of importing one picked photo; [Skipped] carries the message shown for it. */
internal sealed interface ImportOutcome {
    data class Stored(val entry: MediaEntry) : ImportOutcome
    data class Skipped(val message: String) : ImportOutcome
}

/**
 * Imports one photo: reads it, resolves the place of its EXIF coordinate, stamps it like a
 * capture and stores it. A photo that won't decode or carries no GPS data is skipped.
 */
internal suspend fun importPhoto(
    context: Context,
    uri: Uri,
    locationManager: LocationManager,
    mediaStore: MediaStore,
    settings: AppSettings,
): ImportOutcome {
    // An unreadable URI and undecodable bytes end the same way: parse never sees data or gives null.
    val imported = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?.let { PhotoImporter.parse(it) }
    } ?: return ImportOutcome.Skipped("Ein Foto konnte nicht gelesen werden und wurde übersprungen.")
    val coordinate = imported.coordinate
        ?: return ImportOutcome.Skipped("Ein Foto ohne GPS-Daten wurde übersprungen.")
    // An empty place (no geocoder, no answer) still stamps the coordinate and time.
    val place = locationManager.place(coordinate)
    // The stamp carries the photo's own capture time from EXIF, or the import time without one.
    // Logo and template follow the camera's rules.
    val stamped = withContext(Dispatchers.Default) {
        StampRenderer.compose(
            photo = imported.image,
            coordinate = coordinate,
            place = place,
            epochMillis = imported.epochMillis,
            logo = if (AppConfig.isProEdition) settings.companyLogo.value else null,
            template = if (AppConfig.isProEdition) settings.stampTemplate.value else StampTemplate.STANDARD,
            logoSize = settings.stampLogoSize.value,
        )
    }
    val entry = mediaStore.addPhoto(
        stamped = stamped,
        timestampMillis = imported.epochMillis,
        coordinate = coordinate,
        place = place,
        saveToGallery = settings.autoSaveToGallery.value,
        includeLocationInExif = settings.saveLocationInPhotoFile.value,
    ) ?: return ImportOutcome.Skipped("Ein Foto konnte nicht gespeichert werden.")
    return ImportOutcome.Stored(entry)
}

/** Weekday and date in German, e.g. "Montag, 02.03.2026". */
private val dayFormatter = DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", Locale.GERMANY)

/**
 * Splits the entries into calendar days of the device's zone, newest day first. Within a day the
 * entries keep the store's order.
 */
private fun daySections(entries: List<MediaEntry>): List<GalleryDaySection> =
    entries.groupBy { Instant.ofEpochMilli(it.timestampMillis).atZone(ZoneId.systemDefault()).toLocalDate() }
        .map { (day, list) -> GalleryDaySection(day, dayFormatter.format(day), list) }
        .sortedByDescending { it.day }

/** Shares all entries in one ACTION_SEND_MULTIPLE through the system chooser. */
private fun shareEntries(context: Context, mediaStore: MediaStore, entries: List<MediaEntry>) {
    val uris = ArrayList(entries.map { fileUri(context, mediaStore.fileFor(it)) })
    val kinds = entries.map { it.kind }.toSet()
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        // A mix of photos and videos has no common type narrower than any.
        type = when (kinds) {
            setOf(MediaKind.PHOTO) -> "image/jpeg"
            setOf(MediaKind.VIDEO) -> "video/mp4"
            else -> "*/*"
        }
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Teilen"))
}

/**
 * Writes a PDF report of the entries, one page each, and shares it. Photos go in at full size,
 * videos with their thumbnail. Returns false when no PDF could be written.
 */
private suspend fun shareReport(context: Context, mediaStore: MediaStore, entries: List<MediaEntry>): Boolean {
    val file = withContext(Dispatchers.IO) {
        // An entry whose image can't be decoded gets no page.
        val items = entries.mapNotNull { e ->
            val image = if (e.kind == MediaKind.PHOTO) mediaStore.fullImage(e) else mediaStore.loadThumbnail(e)
            image?.let {
                PDFReportComposer.ReportItem(it, e.place, e.coordinate, e.timestampMillis, e.kind == MediaKind.VIDEO)
            }
        }
        PDFReportComposer.makePDF(context, items)
    } ?: return false
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, fileUri(context, file))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "PDF-Bericht teilen"))
    return true
}

/** Content URI of an app file through the app's FileProvider (media and export paths). */
private fun fileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

/** Ein Rasterfeld: Vorschaubild, Video-Kennzeichen und, falls ausgewählt, ein Häkchen. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Thumbnail(
    entry: MediaEntry,
    mediaStore: MediaStore,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Keyed to the id, so a reused cell never shows the previous entry's picture. Until the
    // thumbnail is loaded the cell stays an empty tile.
    var bitmap by remember(entry.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(entry.id) { bitmap = mediaStore.loadThumbnail(entry) }

    Box(
        Modifier
            .aspectRatio(1f)
            .padding(1.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = entry.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (entry.kind == MediaKind.VIDEO) {
            Icon(
                Icons.Filled.Videocam,
                contentDescription = "Video",
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp),
                tint = Color.White,
            )
        }
        if (selected) {
            // A light veil over the picture marks the selection besides the check.
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.35f)))
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = "Ausgewählt",
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** Empty gallery: says so and offers the camera. */
@Composable
private fun EmptyGallery(onOpenCamera: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            "Noch keine Aufnahmen",
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Fotos und Videos mit GPS-Stempel erscheinen hier.",
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = onOpenCamera) { Text("Kamera öffnen") }
    }
}

/** One row of the move dialog. */
@Composable
private fun MoveTarget(label: String, icon: ImageVector, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

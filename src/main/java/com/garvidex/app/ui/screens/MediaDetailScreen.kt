/*
 * Shows a swipeable detail view of stored recordings and offers mail, share, gallery export and
 * delete for the page in view. The requested ids are resolved against the store's live entry list.
 * MediaDetailScreen owns the pager state, the snackbar and the delete-confirm flag, and hands the
 * current entry to the top-level action functions. Mail and share expose files through a
 * FileProvider URI whose authority is built from the package name. Gallery export runs on the IO
 * dispatcher and, before Android 10, first goes through a permission launcher. Each page shows
 * either a photo bitmap loaded off the main thread or a VideoView that is paused when its page
 * loses focus or the lifecycle stops.
 */
package com.garvidex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvidex.app.composing.GalleryExporter
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.MediaKind
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.MediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detailansicht einer (oder mehrerer) Aufnahmen: horizontal wischbar, darunter die
 * Aktionsleiste Mailen · Teilen · Sichern · Löschen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaDetailScreen(
    entryIds: List<String>,
    initialId: String,
    mediaStore: MediaStore,
    settings: AppSettings,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Collected with lifecycle awareness, so every change in the store (such as a delete)
    // recomposes this screen and re-derives the visible list.
    val entries by mediaStore.entries.collectAsStateWithLifecycle()

    // Keeps the order of entryIds and drops ids the store no longer holds. For example, ids [a, b,
    // c] with b deleted give [a, c]. It is recomputed only when entries or entryIds change.
    val visible = remember(entries, entryIds) { entryIds.mapNotNull { id -> entries.find { it.id == id } } }

    // The early return below skips the whole Scaffold, so nothing tries to render an empty pager.
    if (visible.isEmpty()) {
        // Keine der Aufnahmen ist mehr vorhanden.
        LaunchedEffect(Unit) { onDeleted() }
        return
    }

    // This remember has no keys, so the start index is computed only on the first composition. If
    // initialId is not found, indexOfFirst yields -1, which is coerced to page 0.
    val startIndex = remember { visible.indexOfFirst { it.id == initialId }.coerceAtLeast(0) }
    // The page count is a lambda that reads visible each time it is called, so the pager shrinks
    // as soon as an entry disappears from the store.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { visible.size })
    // After a deletion, currentPage can briefly point past the shortened list. With three pages,
    // viewing page 2 and deleting it leaves two entries, getOrNull(2) returns null, and the last
    // entry is used instead.
    val current = visible.getOrNull(pagerState.currentPage) ?: visible.last()
    var confirmDelete by remember { mutableStateOf(false) }

    // When permission is granted, this runs the same export as the direct path. When it is denied,
    // the only effect is a snackbar message.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) performSaveToGallery(current, scope, mediaStore, context, snackbar)
        else showMessage(scope, snackbar, "Kein Zugriff auf den Speicher. Bitte in den Geräte-Einstellungen erlauben.")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current.title, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
        bottomBar = {
            BottomAppBar {
                // Each of the four actions gets weight 1f, so they split the bottom bar evenly.
                IconButton(
                    onClick = { mailEntry(context, mediaStore, current, settings, scope, snackbar) },
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Filled.Email, contentDescription = "Mailen") }
                IconButton(
                    onClick = { shareEntry(context, mediaStore, current) },
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Filled.Share, contentDescription = "Teilen") }
                IconButton(
                    onClick = { saveToGallery(current, scope, mediaStore, context, snackbar, storagePermissionLauncher) },
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Filled.Download, contentDescription = "Sichern") }
                IconButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Filled.Delete, contentDescription = "Löschen") }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        HorizontalPager(state = pagerState, key = { visible[it].id }, modifier = Modifier.padding(padding).fillMaxSize()) { page ->
            MediaPageContent(visible[page], mediaStore, isActive = page == pagerState.currentPage)
        }
    }

    // The dialog sits outside the Scaffold and is driven only by confirmDelete. Dismissing it or
    // pressing cancel just resets the flag, and only the confirm button deletes.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Aufnahme löschen?") },
            text = { Text("Die Aufnahme wird endgültig vom Gerät entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    deleteCurrent(current, visible, mediaStore, onDeleted)
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
        )
    }
}

/** Zeigt eine kurze Meldung in der Snackbar an. */
private fun showMessage(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    // Launched in a coroutine so callers from click handlers do not suspend. SnackbarHostState
    // shows one message at a time, so a newer message waits until the current one has been shown.
    scope.launch { snackbar.showSnackbar(text) }
}

/** Teilt die aktuelle Aufnahme über den System-Auswahldialog. */
internal fun shareEntry(context: Context, mediaStore: MediaStore, current: MediaEntry) {
    // The authority is the package name plus ".fileprovider". getUriForFile throws if the file
    // lies outside the paths configured for that provider.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", mediaStore.fileFor(current))
    val intent = Intent(Intent.ACTION_SEND).apply {
        // The MIME type depends only on the kind: PHOTO maps to image/jpeg and any other kind to
        // video/mp4.
        type = if (current.kind == MediaKind.PHOTO) "image/jpeg" else "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag, the receiving app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Teilen"))
}

/** Versendet die aktuelle Aufnahme per Mail, vorbelegt mit dem eingestellten Empfänger. */
internal fun mailEntry(
    context: Context,
    mediaStore: MediaStore,
    current: MediaEntry,
    settings: AppSettings,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", mediaStore.fileFor(current))
    // The recipient is read once, at tap time, from the settings state.
    val recipient = settings.recipientEmail.value
    val intent = Intent(Intent.ACTION_SEND).apply {
        // The type message/rfc822 narrows the chooser to apps that handle mail.
        type = "message/rfc822"
        // A blank recipient adds no EXTRA_EMAIL, so the mail app opens with an empty To field.
        if (recipient.isNotBlank()) putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        putExtra(Intent.EXTRA_SUBJECT, "GPS-Aufnahme – ${current.title}")
        putExtra(Intent.EXTRA_TEXT, "Anbei die gestempelte Aufnahme.")
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // runCatching catches any throwable from startActivity, for example when no activity matches,
    // and turns it into a snackbar message instead of a crash.
    runCatching { context.startActivity(Intent.createChooser(intent, "Mailen")) }
        .onFailure { showMessage(scope, snackbar, "Auf diesem Gerät ist keine Mail-App eingerichtet.") }
}

/** Exportiert die aktuelle Aufnahme im Hintergrund in die Galerie und meldet das Ergebnis. */
private fun performSaveToGallery(
    current: MediaEntry,
    scope: CoroutineScope,
    mediaStore: MediaStore,
    context: Context,
    snackbar: SnackbarHostState,
) {
    // Runs in the composable's coroutine scope, so the export is cancelled if the screen leaves
    // composition.
    scope.launch {
        // The export is blocking file work, so it is moved to the IO dispatcher. Any result other
        // than SUCCESS is reported as a failure.
        val result = withContext(Dispatchers.IO) {
            exportToGallery(mediaStore, current, context)
        }
        showMessage(
            scope,
            snackbar,
            if (result == GalleryExporter.ExportResult.SUCCESS) "In der Galerie gesichert." else "Sichern fehlgeschlagen.",
        )
    }
}

/** Vor Android 10 wird für das Sichern zuerst die Schreibberechtigung angefragt. */
internal fun saveToGallery(
    current: MediaEntry,
    scope: CoroutineScope,
    mediaStore: MediaStore,
    context: Context,
    snackbar: SnackbarHostState,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Permission is requested only below API 29 and only if WRITE_EXTERNAL_STORAGE is not yet
    // granted. On API 28 with the permission already granted, or on any API 29+ device, the export
    // starts directly.
    val needsRuntimePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    if (needsRuntimePermission) {
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        performSaveToGallery(current, scope, mediaStore, context, snackbar)
    }
}

/** Zeigt den Inhalt genau einer Aufnahme (Foto als Vollbild, Video mit Wiedergabe). */
@Composable
private fun MediaPageContent(entry: MediaEntry, mediaStore: MediaStore, isActive: Boolean, modifier: Modifier = Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both holders are keyed on entry.id, so a page reused for another entry starts with no bitmap
    // and no video view.
    var fullBitmap by remember(entry.id) { mutableStateOf<Bitmap?>(null) }
    var videoHolder by remember(entry.id) { mutableStateOf<VideoView?>(null) }

    // Only photos load a bitmap here. The load restarts whenever the id changes and is cancelled
    // if the page leaves composition.
    LaunchedEffect(entry.id) {
        if (entry.kind == MediaKind.PHOTO) {
            fullBitmap = withContext(Dispatchers.IO) { loadFullImage(mediaStore, entry) }
        }
    }

    // Wenn der Nutzer zur nächsten Seite wischt, wird das bisherige Video angehalten.
    LaunchedEffect(isActive) {
        // This runs on every change of isActive but only ever pauses. Becoming active again does
        // not resume playback.
        if (!isActive) videoHolder?.pause()
    }
    // Beim Verlassen der Detailansicht wird das Video angehalten.
    DisposableEffect(lifecycleOwner, entry.id) {
        // ON_STOP arrives when the app goes to the background. Removing the observer on dispose
        // ensures that a discarded page's observer no longer receives lifecycle events.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) videoHolder?.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (entry.kind) {
            MediaKind.PHOTO -> {
                val bitmap = fullBitmap
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = entry.title,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // The spinner shows for as long as fullBitmap is still null.
                    CircularProgressIndicator()
                }
            }
            MediaKind.VIDEO -> {
                // There is no update lambda, so the URI and listeners are set only once, when the
                // factory creates the view.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", mediaStore.fileFor(entry))
                            setVideoURI(uri)
                            // The controller is anchored to the VideoView itself, giving the user
                            // play and seek controls over the video.
                            setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                            // Looping is switched off, so playback stops at the end of the video.
                            setOnPreparedListener { mp -> mp.isLooping = false }
                            // Stored in state so that the pause effects above can reach this view.
                            videoHolder = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/** Löscht die aktuelle Aufnahme und schließt die Ansicht, wenn nichts mehr übrigbleibt. */
private fun deleteCurrent(
    current: MediaEntry,
    visible: List<MediaEntry>,
    mediaStore: MediaStore,
    onDeleted: () -> Unit,
) {
    // Both branches delete the entry from the store, and only the last remaining entry also
    // triggers onDeleted. With more entries left, the store update shrinks visible and the pager
    // shows a neighbouring page.
    if (visible.size <= 1) {
        mediaStore.delete(listOf(current))
        onDeleted()
    } else {
        mediaStore.delete(listOf(current))
    }
}

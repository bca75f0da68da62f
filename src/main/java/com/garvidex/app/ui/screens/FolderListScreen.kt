/*
 * Shows the customer folders from MediaStore as a searchable list. It collects the store's folders
 * and entries as lifecycle-aware state, filters them by the search text and sorts the result, then
 * shows one of three views: an empty-state hint, a no-match message, or a lazy list of FolderRow
 * items followed by an optional "Ohne Ordner" row. Navigation, creating folders and editing go out
 * through the callbacks. Favourite toggling and photo counts call mediaStore directly during
 * composition.
 */
package com.garvidex.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garvidex.app.models.CustomerFolder
import com.garvidex.app.stores.MediaStore
import com.garvidex.app.ui.theme.ProGold

/**
 * Customer folders: a searchable list with favourites first, long-press to edit, new folders
 * via the top-bar "+". Photos without a folder are listed at the bottom when there are any.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FolderListScreen(
    mediaStore: MediaStore,
    onBack: () -> Unit,
    onOpenFolder: (String?) -> Unit,
    onNewFolder: () -> Unit,
    onEditFolder: (CustomerFolder) -> Unit,
) {
    // Both flows are collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen is below STARTED, and every store emission triggers a recomposition.
    val folders by mediaStore.folders.collectAsStateWithLifecycle()
    val entries by mediaStore.entries.collectAsStateWithLifecycle()

    var search by remember { mutableStateOf("") }
    var folderPendingDelete by remember { mutableStateOf<CustomerFolder?>(null) }

    // Keyed on folders and search, so the filter and sort run again only when one of those
    // changes; changes to entries alone leave the cached list in place.
    val filtered = remember(folders, search) {
        // A blank query such as "   " trims to empty and keeps every folder; otherwise matching
        // ignores case.
        val q = search.trim().lowercase()
        // Name and address are joined with a space before matching, so a query can span both
        // fields: name "Meier" with address "Hauptstr 5" matches "meier haupt".
        val base = if (q.isEmpty()) folders
        else folders.filter { f ->
            ("${f.name} ${f.address}").lowercase().contains(q)
        }
        // compareByDescending on the Boolean puts true before false, so favourites come first, and
        // names are then compared in lowercase; a favourite "zeta" sorts above a plain "Alpha",
        // and "apfel" sorts above "Birne".
        base.sortedWith(
            compareByDescending<CustomerFolder> { it.isFavorite }
                .thenBy { it.name.lowercase() },
        )
    }
    // Checks all entries, regardless of the search text, and runs again on every recomposition
    // rather than being remembered.
    val hasUnsorted = entries.any { it.folderID == null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = onNewFolder) {
                        Icon(
                            Icons.Default.Add,
                            contentDescription = "Neu",
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding).fillMaxSize()) {
            // Each keystroke writes search directly, which changes the key of filtered and so
            // refilters on the next composition.
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                label = { Text("Suchen") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )

            // Tests the unfiltered folder list, so when no folders exist only the hint is shown
            // and the "Ohne Ordner" row, which lives in the else branch, does not appear.
            if (folders.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(40.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Default.FolderOpen, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "Noch keine Ordner",
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Lege je Kunde einen Ordner mit Adresse und Radius an \u2013 neue Aufnahmen in der N\u00e4he sortieren sich dann automatisch ein.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // When the query matches nothing, only this message is shown and the "Ohne Ordner"
                // row is hidden as well.
                if (filtered.isEmpty()) {
                    Text(
                        "Kein Ordner gefunden.",
                        modifier = Modifier.padding(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    LazyColumn {
                        // Using the folder id as key keeps each row's identity when the order
                        // changes, for example when toggling a favourite moves a row to the top.
                        // The toggle sends the negation of the isFavorite value captured when the
                        // row was composed.
                        items(filtered, key = { it.id }) { folder ->
                            FolderRow(
                                folder = folder,
                                photoCount = mediaStore.photoCount(folder.id),
                                onClick = { onOpenFolder(folder.id) },
                                onLongClick = { onEditFolder(folder) },
                                onToggleFavorite = { mediaStore.setFavorite(folder.id, !folder.isFavorite) },
                            )
                        }
                        // Added after the folder rows inside the same LazyColumn, so it scrolls
                        // with them and always comes last.
                        if (hasUnsorted) {
                            item {
                                // Opens through the same onOpenFolder callback as the folder rows,
                                // passing null as the folder id, and shows the count that
                                // mediaStore.photoCount(null) returns.
                                ListItem(
                                    headlineContent = { Text("Ohne Ordner") },
                                    leadingContent = {
                                        Icon(Icons.Default.FolderOpen, contentDescription = null)
                                    },
                                    trailingContent = {
                                        Text("${mediaStore.photoCount(null)}")
                                    },
                                    modifier = Modifier.clickable { onOpenFolder(null) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (folderPendingDelete != null) {
        val f = folderPendingDelete!!
        AlertDialog(
            onDismissRequest = { folderPendingDelete = null },
            title = { Text(f.name) },
            text = {
                Text("Der Ordner wird geloescht. Die enthaltenen Aufnahmen bleiben erhalten und werden sichtbar als ohne Ordner.")
            },
            confirmButton = {
                TextButton(onClick = {
                    mediaStore.deleteFolder(f.id)
                    folderPendingDelete = null
                }) { Text("Loeschen") }
            },
            dismissButton = {
                TextButton(onClick = { folderPendingDelete = null }) { Text("Abbrechen") }
            },
        )
    }
}

/**
 * Shows one folder as a ListItem: the name as headline, the address and photo count as a subtitle,
 * and a star button as leading content for toggling the favourite flag.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FolderRow(
    folder: CustomerFolder,
    photoCount: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // combinedClickable on the whole row opens the folder on tap and edits it on long press; the
    // star IconButton handles its own clicks, so tapping the star does not open the folder.
    ListItem(
        headlineContent = { Text(folder.name) },
        supportingContent = {
            val sub = buildString {
                // The address and its separator are added only when the address is non-empty, so
                // no separator is left dangling: an empty address with 3 photos gives "3 Fotos",
                // and "Ring 2" with 1 photo gives "Ring 2  ·  1 Foto".
                if (folder.address.isNotEmpty()) {
                    append(folder.address)
                    append("  \u00b7  ")
                }
                append(if (photoCount == 1) "1 Foto" else "$photoCount Fotos")
            }
            Text(sub)
        },
        leadingContent = {
            IconButton(onClick = onToggleFavorite) {
                // The icon, description and tint all follow isFavorite: a filled star in ProGold
                // when set, otherwise an outlined star in onSurfaceVariant. The description names
                // what a tap will do.
                Icon(
                    if (folder.isFavorite) Icons.Filled.Star else Icons.Outlined.Star,
                    contentDescription = if (folder.isFavorite) "Favorit entfernen" else "Favorisieren",
                    tint = if (folder.isFavorite) ProGold
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

package com.garvidex.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore

// PLACEHOLDER: replaced by the real gallery.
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
    androidx.compose.foundation.layout.Column {
    Text("Galerie")
    androidx.compose.material3.IconButton(onClick = onOpenSettings) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Settings, contentDescription = "Einstellungen") }
    androidx.compose.material3.IconButton(onClick = onOpenCamera) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Settings, contentDescription = "Kamera") }
    }
}

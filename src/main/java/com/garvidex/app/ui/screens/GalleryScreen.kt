package com.garvidex.app.ui.screens

import androidx.compose.material3.Text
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
    Text("Galerie")
}

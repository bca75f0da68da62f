package com.garvidex.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore

// PLACEHOLDER: replaced by the real camera screen.
@Composable
fun CameraScreen(
    locationManager: LocationManager,
    mediaStore: MediaStore,
    settings: AppSettings,
    onBack: () -> Unit,
    onCaptured: () -> Unit,
) {
    Text("Kamera")
}

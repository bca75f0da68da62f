/*
 * Lets a Compose disposable effect return this object to end location updates.
 */
package com.garvidex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.garvidex.app.stores.LocationManager

/** Stoppt Standort-Updates, sobald die Kamera-Ansicht verlassen wird. */
class LocationUpdatesDisposable(
    private val locationManager: LocationManager
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        locationManager.endUpdates()
    }
}

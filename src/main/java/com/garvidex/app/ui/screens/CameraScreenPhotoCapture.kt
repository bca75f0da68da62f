/*
 * Stamps a captured photo with its place, coordinate, time and accuracy, stores it, then clears
 * the processing flag and calls onDone. One place lookup feeds both the rendered stamp and the
 * stored entry, so the two always show the same place.
 */
package com.garvidex.app.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.garvidex.app.AppConfig
import com.garvidex.app.composing.StampRenderer
import com.garvidex.app.composing.StampTemplate
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationFix
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore

internal suspend fun savePhotoCapture(
    locationManager: LocationManager,
    fix: LocationFix,
    bitmap: Bitmap,
    settings: AppSettings,
    store: MediaStore,
    onDone: () -> Unit,
    isProcessing: MutableState<Boolean>
) {
    val place = locationManager.stampPlace(fix.point)   // adresse / ort
    // Logo and template settings apply only in the pro edition. Otherwise the stamp gets no logo
    // and the standard template, while the logo size is passed either way.
    val stamped = StampRenderer.compose(
        photo = bitmap,
        coordinate = fix.point,
        place = place,
        epochMillis = System.currentTimeMillis(),
        logo = if (AppConfig.isProEdition) settings.companyLogo.value else null,
        template = if (AppConfig.isProEdition) settings.stampTemplate.value else StampTemplate.STANDARD,
        logoSize = settings.stampLogoSize.value,
        accuracyMeters = fix.accuracyMeters
    )
    store.addPhoto(
        stamped = stamped,
        timestampMillis = System.currentTimeMillis(),
        coordinate = fix.point,
        place = place,
        saveToGallery = settings.autoSaveToGallery.value,
        accuracyMeters = fix.accuracyMeters,
        includeLocationInExif = settings.saveLocationInPhotoFile.value
    )
    // The flag is cleared before onDone, so the caller already sees processing as finished when it
    // reacts.
    isProcessing.value = false
    onDone()
}

/*
 * Burns a location stamp into a finished recording and stores the stamped copy. Success is
 * reported through onDone and failure through errorMessage. Both the stamp date and the stored
 * timestamp use recordingStart, not the moment of saving. An exception from the place lookup, from
 * composing or from storing ends in the catch branch, where onDone is not called.
 */
package com.garvidex.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvidex.app.AppConfig
import com.garvidex.app.composing.StampTemplate
import com.garvidex.app.composing.VideoStampComposer
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.LocationFix
import com.garvidex.app.stores.LocationManager
import com.garvidex.app.stores.MediaStore

import java.io.File

internal suspend fun recordAndSaveVideo(
    locationManager: LocationManager,
    fix: LocationFix,
    context: Context,
    outputFile: File,
    recordingStart: Long,
    settings: AppSettings,
    store: MediaStore,
    onDone: () -> Unit,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        // The stamp timeline runs from recordingStart to this moment, taken before the place
        // lookup.
        val recordingEnd = System.currentTimeMillis()
        val place = locationManager.stampPlace(fix.point)
        // The recorded outputFile is the source. The composer returns a stamped file and a poster
        // frame, and only that result is stored. Logo and template follow the same pro-edition
        // rule as photos.
        val result = VideoStampComposer.compose(
            context = context,
            sourceVideo = outputFile,
            point = fix.point,
            place = place,
            date = recordingStart,
            logo = if (AppConfig.isProEdition) settings.companyLogo.value else null,
            template = if (AppConfig.isProEdition) settings.stampTemplate.value else StampTemplate.STANDARD,
            logoSize = settings.stampLogoSize.value,
            accuracyMeters = fix.accuracyMeters,
            timelineEndMs = recordingEnd
        )
        store.addVideo(
            source = result.file,
            posterFrame = result.poster,
            timestampMillis = recordingStart,
            coordinate = fix.point,
            place = place,
            saveToGallery = settings.autoSaveToGallery.value
        )
        isProcessing.value = false
        onDone()
    } catch (e: Exception) {
        isProcessing.value = false
        // If the exception carries no message, a fixed German text is shown instead.
        errorMessage.value = e.message ?: "Video konnte nicht verarbeitet werden."
    }
}

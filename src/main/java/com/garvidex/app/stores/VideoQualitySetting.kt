package com.garvidex.app.stores

import androidx.camera.video.Quality

/**
 * Nutzerwahl der Video-Aufnahmequalitaet. `HIGH` fordert die hoechste vom
 * Geraet unterstuetzte Qualitaet an, `MEDIUM`/`LOW` fordern feste Ziele an.
 */
enum class VideoQualitySetting(val label: String) {
    HIGH("Hoch"),
    MEDIUM("Mittel"),
    LOW("Niedrig");

    /**
     * HIGHEST asks for the top quality the device supports; FHD and SD are fixed targets.
     */
    val cameraXQuality: Quality
        get() = when (this) {
            HIGH -> Quality.HIGHEST
            MEDIUM -> Quality.FHD
            LOW -> Quality.SD
        }
}

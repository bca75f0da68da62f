/*
 * Writes location, accuracy, description and capture-time tags into an existing JPEG file. embed
 * loads the EXIF block and sets the GPS group only when includeLocation is true. It then sets the
 * three date-time tags and rewrites the file with saveAttributes, whose IOException reaches the
 * caller.
 */
package com.garvidex.app.composing

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** Bettet GPS/Datum/Beschreibung nativ ins JPEG ein. */
object PhotoMetadataEmbedder {

    /**
     * DateTimeFormatter is immutable, so these shared instances serve every call.
     */
    private val gpsDateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy:MM:dd", Locale.US)
    private val gpsTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
    private val exifDateTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss", Locale.US)

    /**
     * @param includeLocation GPS-Koordinaten, GPS-Zeit, Genauigkeit und Beschreibung einbetten oder weglassen
     */
    @Throws(IOException::class)
    fun embed(
        jpegFile: File,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float?,
        epochMillis: Long,
        description: String,
        includeLocation: Boolean,
    ) {
        val exif = ExifInterface(jpegFile.absolutePath)

        if (includeLocation) {
            exif.setLatLong(latitude, longitude)

            val instant = Instant.ofEpochMilli(epochMillis)
            // The GPS stamps are in UTC: epoch 0 gives date 1970:01:01 and time 00:00:00.
            val utc = instant.atZone(ZoneOffset.UTC)
            exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateFormatter.format(utc))
            exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimeFormatter.format(utc))

            // Negative accuracy is skipped. The tag holds a rational in tenths, e.g. 7.46 becomes
            // "75/10".
            if (accuracyMeters != null && accuracyMeters >= 0f) {
                exif.setAttribute(
                    ExifInterface.TAG_GPS_H_POSITIONING_ERROR,
                    String.format(Locale.US, "%d/10", (accuracyMeters * 10).roundToInt()),
                )
            }

            // An empty description leaves any existing tag unchanged.
            if (description.isNotEmpty()) {
                exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, description)
            }
        }

        // The ordinary date tags use the device zone instead, so epoch 0 in a UTC+1 zone becomes
        // 1970:01:01 01:00:00.
        val localDateString = Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .let { exifDateTimeFormatter.format(it) }
        exif.setAttribute(ExifInterface.TAG_DATETIME, localDateString)
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, localDateString)
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, localDateString)

        // The setters only change the in-memory copy, and nothing reaches the file until this
        // call.
        exif.saveAttributes()
    }
}

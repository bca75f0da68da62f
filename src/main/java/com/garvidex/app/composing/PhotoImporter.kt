/*
 * Decodes image bytes into a bitmap and reads location and capture time from the EXIF data in the
 * same bytes. A failed decode yields null. Missing or unreadable EXIF keeps a null coordinate and
 * the current time.
 */
package com.garvidex.app.composing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.garvidex.app.models.GeoPoint
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Locale

/** Liest ein Foto + GPS-Koordinaten + Aufnahme-Zeit aus EXIF. */
object PhotoImporter {

    data class Imported(val image: Bitmap, val coordinate: GeoPoint?, val epochMillis: Long)

    fun parse(data: ByteArray): Imported? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        var coord: GeoPoint? = null
        var time = System.currentTimeMillis()
        try {
            val exif = ExifInterface(ByteArrayInputStream(data))
            exif.latLong?.let { coord = GeoPoint(it[0], it[1]) }
            exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let { s ->
                SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(s)?.let { time = it.time }
            }
        } catch (e: Throwable) {}
        return Imported(bitmap, coord, time)
    }
}

/*
 * Turns a place, a coordinate and a capture time into styled stamp lines for one of three
 * templates. `lines` picks a private builder by template. Each builder adds place lines only when
 * their text is non-empty, then always ends with a coordinate line and a date line. Those two come
 * from the public `formatCoordinate` and `formatDate`, which can also be called on their own.
 * Templates differ only in which lines appear and in each line's size factor, weight and alpha.
 */
package com.garvidex.app.composing

import androidx.compose.ui.text.font.FontWeight
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.PlaceInfo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Builds the stamp's text lines for each [StampTemplate].
 *
 * `accuracyMeters` → ±m GPS accuracy (dropped when negative); `endEpochMillis` →
 * "start–end" time range. Both optional.
 */
object StampFormatter {

    /**
     * German day names with two spaces before the time; the zone is applied per call in
     * formatDate, not stored here.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy  HH:mm", Locale.GERMANY)
    /**
     * Used only for the end of a range, so an end on a later day shows just its clock time.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)

    fun lines(
        place: PlaceInfo,
        coordinate: GeoPoint,
        epochMillis: Long,
        template: StampTemplate = StampTemplate.STANDARD,
        accuracyMeters: Float? = null,
        endEpochMillis: Long? = null,
    ): List<StampLine> = when (template) {
        StampTemplate.STANDARD -> standardLines(place, coordinate, epochMillis, accuracyMeters, endEpochMillis)
        StampTemplate.KOMPAKT -> kompaktLines(place, coordinate, epochMillis, accuracyMeters, endEpochMillis)
        StampTemplate.KOORDINATEN -> koordinatenLines(coordinate, epochMillis, accuracyMeters, endEpochMillis)
    }

    private fun standardLines(
        place: PlaceInfo,
        coordinate: GeoPoint,
        epochMillis: Long,
        accuracyMeters: Float?,
        endEpochMillis: Long?,
    ): List<StampLine> {
        val out = mutableListOf<StampLine>()
        // Flag and country join with one space, then with the state by a dot, e.g. empty flag,
        // "Deutschland", "Bayern" gives "Deutschland  ·  Bayern"; if all are empty the country
        // line is skipped.
        val country = listOf(place.flag, place.country).filter { it.isNotEmpty() }.joinToString(" ")
        val countryLine = listOf(country, place.state).filter { it.isNotEmpty() }.joinToString("  ·  ")
        if (countryLine.isNotEmpty()) out += StampLine(countryLine, 0.150f, FontWeight.SemiBold, alpha = 1f)
        val placeLine = listOf(place.city, place.street).filter { it.isNotEmpty() }.joinToString("  ·  ")
        if (placeLine.isNotEmpty()) out += StampLine(placeLine, 0.120f, FontWeight.Normal, alpha = 0.92f)
        // Coordinate and date lines are added unconditionally, so STANDARD yields two to four
        // lines.
        out += StampLine(formatCoordinate(coordinate, accuracyMeters), 0.13f, FontWeight.Medium, alpha = 0.96f)
        out += StampLine(formatDate(epochMillis, endEpochMillis), 0.118f, FontWeight.Normal, alpha = 0.92f)
        return out
    }

    private fun kompaktLines(
        place: PlaceInfo,
        coordinate: GeoPoint,
        epochMillis: Long,
        accuracyMeters: Float?,
        endEpochMillis: Long?,
    ): List<StampLine> {
        val out = mutableListOf<StampLine>()
        // Falls back to the country when neither city nor street is known.
        val placeLine = listOf(place.city, place.street).filter { it.isNotEmpty() }.joinToString("  ·  ")
            .ifEmpty { place.country }
        // Still skipped when city, street and country are all empty, so KOMPAKT yields two or
        // three lines.
        if (placeLine.isNotEmpty()) out += StampLine(placeLine, 0.160f, FontWeight.SemiBold, alpha = 1f)
        out += StampLine(formatCoordinate(coordinate, accuracyMeters), 0.140f, FontWeight.Medium, alpha = 0.96f)
        out += StampLine(formatDate(epochMillis, endEpochMillis), 0.128f, FontWeight.Normal, alpha = 0.92f)
        return out
    }

    private fun koordinatenLines(
        coordinate: GeoPoint,
        epochMillis: Long,
        accuracyMeters: Float?,
        endEpochMillis: Long?,
    ): List<StampLine> = listOf(
        StampLine(formatCoordinate(coordinate, accuracyMeters), 0.175f, FontWeight.SemiBold, alpha = 1f),
        StampLine(formatDate(epochMillis, endEpochMillis), 0.135f, FontWeight.Normal, alpha = 0.94f),
    )

    /** "48.52345° N, 9.05678° E" + an optional trailing "  ±3 m" GPS-accuracy suffix. */
    fun formatCoordinate(coordinate: GeoPoint, accuracyMeters: Float? = null): String {
        // Zero counts as N or E; abs drops the sign because the hemisphere letter carries it.
        val ns = if (coordinate.latitude >= 0) "N" else "S"
        val ew = if (coordinate.longitude >= 0) "E" else "W"
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        val base = "%.5f° %s, %.5f° %s".format(
            Locale.US,
            abs(coordinate.latitude), ns,
            abs(coordinate.longitude), ew,
        )
        // Null or negative accuracy returns the bare coordinate; 2.3 m appends "  ±3 m".
        return accuracyMeters?.let { if (it < 0f) base else "$base  ${formatAccuracy(it)}" } ?: base
    }

    /** "±3 m" — rounded up, at least 1 m. */
    fun formatAccuracy(accuracyMeters: Float): String =
        "±%.0f m".format(Locale.US, max(1f, ceil(accuracyMeters.toDouble()).toFloat()))

    /**
     * "Montag, 20.07.2026  11:23" (single instant) or "Montag, 20.07.2026  11:23–11:41" (range).
     */
    fun formatDate(epochMillis: Long, endEpochMillis: Long? = null): String {
        // The device's current default zone is read on every call.
        val start = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
        val startText = dateFormatter.format(start)
        // A missing end, or one not after the start, gives only the start text; 11:23 to 11:41
        // gives "…11:23–11:41".
        if (endEpochMillis == null || endEpochMillis <= epochMillis) return startText
        val end = Instant.ofEpochMilli(endEpochMillis).atZone(ZoneId.systemDefault())
        return startText + "–" + timeFormatter.format(end)
    }
}

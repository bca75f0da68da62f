package com.garvidex.app.composing

import android.content.Context
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.MediaKind
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Exports the GPS coordinate log as a CSV file (comma as the decimal separator,
 * `;` column separator).
 */
object GPSLogExporter {

    /** Renders the list as CSV text. */
    fun csv(entries: List<MediaEntry>): String {
        val header = listOf("Datum", "Typ", "Breitengrad", "Laengengrad", "Land", "Bundesland", "Stadt", "Strasse", "Datei")
        val rows = mutableListOf(header.joinToString(";"))
        entries.forEach { entry ->
            val fields = listOf(
                formatTimestamp(entry.timestampMillis),
                if (entry.kind == MediaKind.VIDEO) "Video" else "Foto",
                decimal(entry.latitude),
                decimal(entry.longitude),
                entry.place.country,
                entry.place.state,
                entry.place.city,
                entry.place.street,
                entry.fileName,
            )
            rows += fields.joinToString(";") { escape(it) }
        }
        // Rows are joined with CRLF, and the last row has no trailing line break.
        return rows.joinToString("\r\n")
    }

    /** Writes the CSV with a UTF-8 BOM into the app's cache directory and returns the file. */
    fun write(context: Context, entries: List<MediaEntry>): File {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(directory, "GPS-Log.csv")
        // The BOM lets spreadsheet apps detect UTF-8. Each call overwrites the same fixed file.
        file.writeText("\uFEFF" + csv(entries), Charsets.UTF_8)
        return file
    }

    /**
     * Locale.US always yields a '.', which is then swapped, so the device locale has no effect.
     * Example: 48.1371079 becomes "48,137108".
     */
    private fun decimal(value: Double): String =
        String.format(Locale.US, "%.6f", value).replace('.', ',')

    /**
     * ISO-8601 in UTC with a trailing Z. Truncation keeps milliseconds from ever appearing.
     */
    private fun formatTimestamp(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis).truncatedTo(ChronoUnit.SECONDS).toString()

    private fun escape(field: String): String {
        // Neutralize formula injection: fields starting with = or @ are
        // interpreted as formulas by Excel & co.
        val neutralized = when (field.firstOrNull()) {
            '=', '@' -> "'$field"
            else -> field
        }
        // Only fields containing ';', '"', CR or LF are quoted, with inner quotes doubled.
        // Example: a"b becomes "a""b".
        return if (neutralized.contains(';') || neutralized.contains('"') || neutralized.contains('\n') || neutralized.contains('\r')) {
            "\"${neutralized.replace("\"", "\"\"")}\""
        } else {
            neutralized
        }
    }
}

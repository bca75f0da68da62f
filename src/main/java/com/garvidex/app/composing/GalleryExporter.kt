/*
 * saveImage and saveVideo only choose the MIME type, MediaStore collection and base directory,
 * then hand off to save. save builds the relative folder, inserts a MediaStore row, copies the
 * source file's bytes into that row's output stream and, on API 29+, clears the pending flag.
 * Failures show up as an ExportResult value. A failure after the row exists deletes that row
 * again. The source file is only read and is left in place.
 */
package com.garvidex.app.composing

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/**
 * Saves finished media to the public gallery (MediaStore).
 *
 * - Photos → Pictures/GeoShot.
 * - Videos → Movies/GeoShot.
 *
 * On API 29+ `IS_PENDING` is used (visible in the gallery only after writing).
 * On older versions files are written via the MediaStore DATA column
 * under the public directory.
 */
object GalleryExporter {

    /** Base folder inside Pictures/Movies. */
    private const val ROOT_ALBUM = "GeoShot"

    enum class ExportResult {
        SUCCESS,
        FAILED,
    }

    /** Saves a photo into Pictures/GeoShot[/album]. */
    fun saveImage(
        context: Context,
        file: File,
        album: String? = null,
    ): ExportResult {
        return save(
            context = context,
            file = file,
            mimeType = "image/jpeg",
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            baseDirectory = Environment.DIRECTORY_PICTURES,
            album = album,
        )
    }

    /** Saves a video into Movies/GeoShot[/album]. */
    fun saveVideo(
        context: Context,
        file: File,
        album: String? = null,
    ): ExportResult {
        return save(
            context = context,
            file = file,
            mimeType = "video/mp4",
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            baseDirectory = Environment.DIRECTORY_MOVIES,
            album = album,
        )
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private fun relativePath(baseDirectory: String, album: String?): String {
        // A name that is blank after sanitizing counts as no album, e.g. " / " becomes "", so the
        // path falls back to the root album.
        val album = album?.let { sanitizeAlbum(it) }?.takeIf { it.isNotEmpty() }
        // Example: DIRECTORY_PICTURES with "Trip: Rome" sanitizes to "Trip Rome" and gives
        // "Pictures/GeoShot/Trip Rome".
        return if (album != null) "$baseDirectory/$ROOT_ALBUM/$album" else "$baseDirectory/$ROOT_ALBUM"
    }

    /** Strict album naming for filesystem and MediaStore. */
    private fun sanitizeAlbum(name: String): String =
        name.trim()
            .replace(Regex("[/\\\\:*?\"<>|]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(120)

    private fun save(
        context: Context,
        file: File,
        mimeType: String,
        collection: Uri,
        baseDirectory: String,
        album: String?,
    ): ExportResult {
        val resolver = context.contentResolver
        val relativePath = relativePath(baseDirectory, album)

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // RELATIVE_PATH and IS_PENDING=1 place the row in the album folder but keep it hidden
            // until the bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                // Legacy path (below API 29): DATA column (the public directory).
                @Suppress("DEPRECATION")
                val externalStorage = Environment.getExternalStorageDirectory()
                // The DATA column points at a concrete file path, so its folder under external
                // storage is created before the insert.
                val targetDir = File(externalStorage, relativePath).apply { mkdirs() }
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, File(targetDir, file.name).path)
            }
        }

        // A null insert means no row was created, so there is nothing to delete.
        val insertedUri = resolver.insert(collection, contentValues) ?: return ExportResult.FAILED

        return try {
            // A missing stream becomes an IllegalStateException so the catch below removes the
            // already inserted row.
            val outputStream: OutputStream = resolver.openOutputStream(insertedUri)
                ?: error("Kein OutputStream f\u00fcr $insertedUri")

            // Both streams are closed by use before the pending flag is cleared, so the item only
            // becomes visible once fully written.
            outputStream.use { out ->
                FileInputStream(file).use { input -> input.copyTo(out) }
            }

            // Only API 29+ rows were inserted with IS_PENDING=1, so only they need it reset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Make the file visible in the gallery.
                val visibleValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                resolver.update(insertedUri, visibleValues, null, null)
            }
            ExportResult.SUCCESS
        } catch (e: Throwable) {
            // Catching Throwable ensures that any failure during copying or updating removes the
            // row, leaving no empty or partial gallery entry behind.
            resolver.delete(insertedUri, null, null)
            ExportResult.FAILED
        }
    }
}

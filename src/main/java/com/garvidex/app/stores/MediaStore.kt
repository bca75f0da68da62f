/*
 * Keeps an on-disk index of photo and video records under filesDir/media and mirrors it, with the
 * customer folder list, in two StateFlows that are written back to JSON after each change. The
 * capture methods write the media file and a downscaled JPEG thumbnail on the IO dispatcher and
 * remove partial files on failure. They then prepend the entry, persist it, and can hand the file
 * to GalleryExporter with the matched folder's name as the album. Folder assignment is geographic:
 * in the pro edition a capture gets the nearest folder whose radius holds it, and adding or
 * editing a folder pulls in unassigned entries inside its radius.
 */
package com.garvidex.app.stores

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.util.LruCache
import com.garvidex.app.AppConfig
import com.garvidex.app.composing.GalleryExporter
import com.garvidex.app.composing.PhotoMetadataEmbedder
import com.garvidex.app.models.CustomerFolder
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.MediaKind
import com.garvidex.app.models.PlaceInfo
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * App-internal media index for the full Gallery: persists photo/video records
 * and their files (the source of captures), holds thumbnails in an LruCache,
 * and exports to the system gallery only when Save to Gallery is on.
 */
class MediaStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The directory is created at construction, so later writes to index, media and thumbnail
     * files have a parent.
     */
    private val mediaDir = File(context.filesDir, "media").apply { mkdirs() }
    private val indexFile = File(mediaDir, "index.json")
    private val foldersFile = File(mediaDir, "folders.json")
    /**
     * LruCache's default sizeOf counts each entry as 1, so this holds up to 60 thumbnails
     * regardless of their byte size.
     */
    private val thumbnailCache = LruCache<String, Bitmap>(60)
    /**
     * Bound on the longest side of a thumbnail, in pixels.
     */
    private val thumbnailMaxPixel = 400

    /**
     * ignoreUnknownKeys lets an index containing fields the models lack still decode, and
     * encodeDefaults writes default-valued properties out explicitly.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val _entries = MutableStateFlow<List<MediaEntry>>(emptyList())
    val entries: StateFlow<List<MediaEntry>> = _entries.asStateFlow()

    private val _folders = MutableStateFlow<List<CustomerFolder>>(emptyList())
    val folders: StateFlow<List<CustomerFolder>> = _folders.asStateFlow()

    /**
     * Both files are read synchronously here, so constructing the store performs disk I/O on the
     * calling thread.
     */
    init {
        loadFolders()
        load()
    }

    fun fileFor(name: String): File = File(mediaDir, name)
    fun fileFor(entry: MediaEntry): File = fileFor(entry.fileName)

    private fun load() {
        // A missing or unparsable index leaves the list empty, and the next persist() writes over
        // the file.
        val text = runCatching { indexFile.readText() }.getOrNull() ?: return
        val decoded = runCatching { json.decodeFromString<List<MediaEntry>>(text) }.getOrNull()
            ?: return
        // Records whose media file no longer exists are dropped from memory; the JSON keeps them
        // until the next persist().
        _entries.value = decoded.filter { fileFor(it.fileName).exists() }
    }

    private fun persist() {
        // Write errors are swallowed, so memory can hold entries that the index file does not.
        runCatching { indexFile.writeText(json.encodeToString(_entries.value)) }
    }

    private fun loadFolders() {
        val text = runCatching { foldersFile.readText() }.getOrNull() ?: return
        val decoded = runCatching { json.decodeFromString<List<CustomerFolder>>(text) }.getOrNull()
            ?: return
        _folders.value = decoded
    }

    private fun persistFolders() {
        runCatching { foldersFile.writeText(json.encodeToString(_folders.value)) }
    }

    suspend fun loadThumbnail(entry: MediaEntry): Bitmap? {
        // The cache is keyed by thumbnail file name, which is why delete() evicts by that same
        // name.
        thumbnailCache.get(entry.thumbnailName)?.let { return it }
        val file = fileFor(entry.thumbnailName)
        // decodeFile yields null for a missing or undecodable file; nulls are not cached, so the
        // next call tries the disk again.
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
        }
        if (bitmap != null) thumbnailCache.put(entry.thumbnailName, bitmap)
        return bitmap
    }

    fun fullImage(entry: MediaEntry): Bitmap? {
        // Videos give null; photos are decoded at full size on the caller's thread and are not
        // cached.
        if (entry.kind != MediaKind.PHOTO) return null
        return BitmapFactory.decodeFile(fileFor(entry).path)
    }

    suspend fun addPhoto(
        stamped: Bitmap,
        timestampMillis: Long,
        coordinate: GeoPoint,
        place: PlaceInfo,
        saveToGallery: Boolean = false,
        accuracyMeters: Float? = null,
        includeLocationInExif: Boolean = true,
    ): MediaEntry? {
        // One UUID names both files, e.g. "<id>.jpg" and "<id>_thumb.jpg", so they can be paired
        // and deleted together.
        val id = UUID.randomUUID().toString()
        val fileName = "$id.jpg"
        val thumbName = "${id}_thumb.jpg"
        val target = fileFor(fileName)
        val thumbTarget = fileFor(thumbName)

        val ok = withContext(Dispatchers.IO) {
            runCatching {
                // The JPEG must exist before the embedder adds EXIF to it; the thumbnail is scaled
                // from the in-memory bitmap, not read back from the file.
                target.outputStream().use { stamped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                PhotoMetadataEmbedder.embed(
                    target, coordinate.latitude, coordinate.longitude, accuracyMeters,
                    timestampMillis, place.oneLine, includeLocationInExif,
                )
                val thumb = makeThumbnail(stamped, thumbnailMaxPixel)
                thumbTarget.outputStream().use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            }.onFailure {
                target.delete()
                thumbTarget.delete()
            }.isSuccess
        }
        if (!ok) return null

        val entry = MediaEntry(
            id = id,
            kind = MediaKind.PHOTO,
            fileName = fileName,
            thumbnailName = thumbName,
            timestampMillis = timestampMillis,
            latitude = coordinate.latitude,
            longitude = coordinate.longitude,
            place = place,
            folderID = if (AppConfig.isProEdition) folder(coordinate) else null,
        )
        // Prepending keeps the list newest first.
        _entries.update { listOf(entry) + it }
        persist()
        // Export runs after persist, and its errors are swallowed inside exportToGallery, so the
        // entry is returned either way.
        if (saveToGallery) exportToGallery(entry)
        return entry
    }

    suspend fun addVideo(
        source: File,
        posterFrame: Bitmap,
        timestampMillis: Long,
        coordinate: GeoPoint,
        place: PlaceInfo,
        saveToGallery: Boolean = false,
    ): MediaEntry? {
        val id = UUID.randomUUID().toString()
        val fileName = "$id.mp4"
        val thumbName = "${id}_thumb.jpg"
        val target = fileFor(fileName)
        val thumbTarget = fileFor(thumbName)

        val ok = withContext(Dispatchers.IO) {
            runCatching {
                if (target.exists()) target.delete()
                // When renameTo cannot move the recording, its bytes are copied and the source
                // removed instead.
                if (!source.renameTo(target)) {
                    source.copyTo(target, overwrite = true)
                    source.delete()
                }
                val thumb = makeThumbnail(posterFrame, thumbnailMaxPixel)
                thumbTarget.outputStream().use { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            }.onFailure {
                // Once moved, the target is the only copy of the recording, so it goes back.
                if (source.exists()) target.delete() else target.renameTo(source)
                thumbTarget.delete()
            }.isSuccess
        }
        if (!ok) return null

        val entry = MediaEntry(
            id = id,
            kind = MediaKind.VIDEO,
            fileName = fileName,
            thumbnailName = thumbName,
            timestampMillis = timestampMillis,
            latitude = coordinate.latitude,
            longitude = coordinate.longitude,
            place = place,
            folderID = if (AppConfig.isProEdition) folder(coordinate) else null,
        )
        _entries.update { listOf(entry) + it }
        persist()
        if (saveToGallery) exportToGallery(entry)
        return entry
    }

    private suspend fun exportToGallery(entry: MediaEntry) {
        // The album is null when the entry has no folder or its folder has been deleted.
        val album = _folders.value.firstOrNull { it.id == entry.folderID }?.name
        val file = fileFor(entry)
        withContext(Dispatchers.IO) {
            runCatching {
                when (entry.kind) {
                    MediaKind.PHOTO -> GalleryExporter.saveImage(appContext, file, album)
                    MediaKind.VIDEO -> GalleryExporter.saveVideo(appContext, file, album)
                }
            }
        }
    }

    /**
     * Deleting removes the media file, its thumbnail and the cached bitmap, then drops the records
     * and persists.
     */
    fun delete(toDelete: List<MediaEntry>) {
        if (toDelete.isEmpty()) return
        val ids = toDelete.map { it.id }.toSet()
        // Only ids present in the index have files deleted; unknown entries are ignored.
        _entries.value.filter { it.id in ids }.forEach {
            fileFor(it.fileName).delete()
            fileFor(it.thumbnailName).delete()
            thumbnailCache.remove(it.thumbnailName)
        }
        _entries.update { list -> list.filterNot { it.id in ids } }
        persist()
    }

    // MARK: - Customer folders

    /** The customer folder whose radius contains the coordinate (nearest wins), else null. */
    fun folder(coordinate: GeoPoint): String? {
        val folders = _folders.value
        if (folders.isEmpty()) return null
        var best: String? = null
        var bestDistance = Double.MAX_VALUE
        for (f in folders) {
            val d = distanceMeters(coordinate, f.coordinate)
            // Example: folder A (radius 100) at 80 m and folder B (radius 50) at 30 m both contain
            // the point, and B wins since 30 < 80; a folder 120 m away with radius 100 is skipped.
            // On equal distances the earlier folder wins because of the strict <.
            if (d <= f.radiusMeters && d < bestDistance) {
                bestDistance = d
                best = f.id
            }
        }
        return best
    }

    fun addFolder(name: String, address: String, coordinate: GeoPoint, radiusMeters: Double): CustomerFolder {
        val folder = CustomerFolder(
            name = name,
            address = address,
            latitude = coordinate.latitude,
            longitude = coordinate.longitude,
            radiusMeters = radiusMeters,
        )
        _folders.update { it + folder }
        persistFolders()
        // Entries already in another folder are not moved into the new one.
        resortUnassigned(folder)
        return folder
    }

    fun updateFolder(folder: CustomerFolder) {
        // An unknown id is a no-op and nothing is written.
        if (_folders.value.none { it.id == folder.id }) return
        _folders.update { list -> list.map { if (it.id == folder.id) folder else it } }
        persistFolders()
        // Entries already assigned to this folder keep it even if the edited radius no longer
        // covers them.
        resortUnassigned(folder)
    }

    fun deleteFolder(id: String) {
        _folders.update { list -> list.filterNot { it.id == id } }
        persistFolders()
        // Entries of the removed folder become unassigned and are not re-sorted into other
        // folders.
        if (_entries.value.any { it.folderID == id }) {
            _entries.update { list -> list.map { if (it.folderID == id) it.copy(folderID = null) else it } }
            persist()
        }
    }

    fun setFavorite(id: String, isFavorite: Boolean) {
        // The id here is a folder id, not a media entry id.
        if (_folders.value.none { it.id == id }) return
        _folders.update { list ->
            list.map { if (it.id == id) it.copy(isFavorite = isFavorite) else it }
        }
        persistFolders()
    }

    /** Number of photos currently assigned to [folderID]. */
    fun photoCount(folderID: String?): Int = _entries.value.count { it.folderID == folderID }

    /** Assign [toMove] to [folderID], or remove them from any customer (null) — move-out. */
    fun move(toMove: List<MediaEntry>, folderID: String?) {
        val ids = toMove.map { it.id }.toSet()
        // Returns without writing when no given entry is in the index; folderID is not checked
        // against the folder list.
        if (_entries.value.none { it.id in ids }) return
        _entries.update { list -> list.map { if (it.id in ids) it.copy(folderID = folderID) else it } }
        persist()
    }

    /** Assign existing, unassigned photos that fall inside a newly added/edited customer. */
    private fun resortUnassigned(folder: CustomerFolder) {
        // Only entries with no folder qualify, measured from the entry's coordinate to the folder
        // centre.
        fun inside(e: MediaEntry) =
            e.folderID == null && distanceMeters(e.coordinate, folder.coordinate) <= folder.radiusMeters
        // Skips the update and the file write when nothing would change.
        if (_entries.value.none(::inside)) return
        _entries.update { list -> list.map { if (inside(it)) it.copy(folderID = folder.id) else it } }
        persist()
    }

    private fun makeThumbnail(bitmap: Bitmap, maxPixel: Int): Bitmap {
        // Example: a 4000x3000 bitmap with maxPixel 400 gets scale 0.1 and becomes 400x300; one
        // already within the bound is returned as the same instance.
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxPixel) return bitmap
        val scale = maxPixel.toFloat() / longest
        // coerceAtLeast keeps very thin images valid: 4000x5 scales to 400x0, which becomes 400x1.
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}

/** Shared with LocationManager, which measures fixes against its geocoded anchor. */
internal fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
    val out = FloatArray(1)
    // Location.distanceBetween writes the distance in meters into out[0] as a Float, widened here
    // to Double.
    Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out)
    return out[0].toDouble()
}

package com.garvidex.app.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** A single stamped item (photo or video) with its location + parent folder. */
@Serializable
data class MediaEntry(
    val id: String = UUID.randomUUID().toString(),
    val kind: MediaKind,
    val fileName: String,
    val thumbnailName: String,
    val timestampMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val place: PlaceInfo,
    /** Id of the folder this entry belongs to, or null if it has none. */
    val folderID: String? = null,
) {
    /**
     * Computed on each access with no backing field, so kotlinx.serialization leaves it out; only
     * latitude and longitude are stored.
     */
    val coordinate: GeoPoint get() = GeoPoint(latitude, longitude)

    /** Title: the one-line place. */
    val title: String get() = place.oneLine
}

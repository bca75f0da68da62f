package com.garvidex.app.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** A customer's folder: new captures within [radiusMeters] of its coordinate are sorted into it. */
@Serializable
data class CustomerFolder(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double,
    val isFavorite: Boolean = false,
) {
    /** Computed, so only latitude and longitude are stored. */
    val coordinate: GeoPoint get() = GeoPoint(latitude, longitude)
}

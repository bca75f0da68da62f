/*
 * One immutable location reading: point, timestamp in milliseconds, accuracy radius in meters.
 */
package com.garvidex.app.stores

import com.garvidex.app.models.GeoPoint

data class LocationFix(
    val point: GeoPoint,
    val timestampMillis: Long,
    val accuracyMeters: Float,
)

package com.garvidex.app.models

/** A WGS84 coordinate in decimal degrees. */
data class GeoPoint(val latitude: Double, val longitude: Double)

/*
 * Holds a serializable place built from an Android Address, where an empty string marks a missing
 * part, and derives a flag emoji, a one-line label and a presence check from it.
 */
package com.garvidex.app.models

import android.location.Address
import kotlinx.serialization.Serializable

@Serializable
data class PlaceInfo(
    val street: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val isoCountryCode: String = ""
) {
    /** Country flag emoji derived from ISO-3166 country code. */
    val flag: String
        get() {
            val cc = isoCountryCode.uppercase()
            if (cc.length != 2 || !cc.all { it.isLetter() }) return ""
            // Shifts each letter onto the regional indicator symbols, so "de" becomes "DE" and
            // then two code points that render as one flag.
            val base = 0x1F1E6 - 'A'.code
            return buildString {
                cc.forEach { appendCodePoint(base + it.code) }
            }
        }

    /** A compact single-line description, e.g. "Hauptstraße 1, Berlin". */
    val oneLine: String
        get() {
            val parts = listOf(street, city).filter { it.isNotEmpty() }
            if (parts.isEmpty()) {
                // When street and city are both empty, the label falls back to the country, then
                // to a fixed text.
                return country.ifEmpty { "Unbekannter Ort" }
            }
            return parts.joinToString(", ")
        }

    /**
     * The country code is not counted.
     */
    val hasData: Boolean
        get() = street.isNotEmpty() || city.isNotEmpty() || state.isNotEmpty() || country.isNotEmpty()

    companion object {
        fun from(address: Address): PlaceInfo = PlaceInfo(
            street = listOfNotNull(address.thoroughfare, address.subThoroughfare).joinToString(" "),
            city = address.locality ?: address.subAdminArea ?: "",
            state = address.adminArea ?: "",
            country = address.countryName ?: "",
            isoCountryCode = address.countryCode ?: ""
        )
    }
}

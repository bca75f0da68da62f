package com.garvidex.app

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A Geocoder for tests (`@Config(shadows = [FixedGeocoder::class])`): answers both directions
 * from [addresses]. Robolectric's own shadow leaves the blocking forward lookup unanswered.
 */
@Implements(Geocoder::class)
class FixedGeocoder {
    companion object {
        var addresses: List<Address> = emptyList()

        @JvmStatic @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        addresses.filter { it.getAddressLine(0)?.contains(locationName) == true }.take(maxResults)
}

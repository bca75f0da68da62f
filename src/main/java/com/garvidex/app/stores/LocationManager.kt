package com.garvidex.app.stores

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.garvidex.app.composing.StampFormatter
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.PlaceInfo
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Liest den Standort (einmalig oder kontinuierlich, [beginUpdates]/[endUpdates]) und löst ihn per
 * Geocoder in eine Adresse auf. Die Adresse wird nur bei Standortwechsel nachgeladen; ist kein
 * Geocoder verfügbar, bleibt [place] leer.
 */
class LocationManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Addresses come back formatted for the German locale.
     */
    private val geocoder: Geocoder? =
        if (Geocoder.isPresent()) Geocoder(context, Locale.GERMANY) else null

    private val recentLocations = mutableListOf<LocationFix>()

    private var lastFix: LocationFix? = null
    /**
     * Standort, für den [place] zuletzt erfolgreich aufgelöst wurde; Anker für [stampPlace].
     * Getrennt von [lastGeocodedPoint], das schon beim Start eines Abrufs gesetzt wird und nur
     * doppelte Abrufe unterdrückt — den Anker setzt erst ein erfolgreich abgeschlossener Abruf.
     */
    private var placeLocation: GeoPoint? = null
    private var lastRejectedAccuracy: Float? = null

    private val _currentLocation = MutableStateFlow<GeoPoint?>(null)
    val currentLocation: StateFlow<GeoPoint?> = _currentLocation.asStateFlow()

    private val _place = MutableStateFlow(PlaceInfo())
    val place: StateFlow<PlaceInfo> = _place.asStateFlow()

    private val _isResolvingAddress = MutableStateFlow(false)
    val isResolvingAddress: StateFlow<Boolean> = _isResolvingAddress.asStateFlow()

    /**
     * Zähler für den asynchronen Geocoder, beim Start jeder Auflösung inkrementiert:
     * Eine neuere Auflösung macht alle älteren ungültig, sodass eine veraltete Antwort weder die
     * richtige Antwort überschreibt noch [isResolvingAddress] vorzeitig zurücksetzt.
     */
    private val geocodeGeneration = AtomicInteger(0)

    private var lastGeocodedPoint: GeoPoint? = null

    val currentAddressOneLine: String
        get() = if (_place.value.hasData) _place.value.oneLine else "Adresse wird ermittelt…"

    /**
     * Frischer, nutzbarer Standort (höchstens [MAX_STAMP_AGE_MS] alt) oder null.
     */
    fun freshLocation(): GeoPoint? = freshFix()?.point

    fun freshFix(): LocationFix? {
        val fix = lastFix ?: return null
        // abs() treats fixes timestamped in the future the same as old ones.
        if (abs(System.currentTimeMillis() - fix.timestampMillis) > MAX_STAMP_AGE_MS) return null
        return fix
    }

    /**
     * Relies on recentLocations being in arrival order. Prefers the newest fix at or before the
     * time and falls back to the oldest fix after it when that one is too old. Either way it must
     * lie within MAX_STAMP_AGE_MS (120 s) of the requested time.
     */
    fun fixAt(epochMillis: Long): LocationFix? {
        val before = recentLocations
            .lastOrNull { it.timestampMillis <= epochMillis }
            ?.takeIf { epochMillis - it.timestampMillis <= MAX_STAMP_AGE_MS }
        val candidate = before
            ?: recentLocations.firstOrNull { it.timestampMillis > epochMillis }
        candidate ?: return null
        return candidate.takeIf { abs(it.timestampMillis - epochMillis) <= MAX_STAMP_AGE_MS }
    }

    /**
     * Aufgelöste Adresse nur, wenn der Punkt höchstens [MAX_PLACE_DISTANCE_METERS] vom
     * Auflösungsort entfernt ist; sonst eine leere [PlaceInfo].
     */
    fun stampPlace(point: GeoPoint): PlaceInfo {
        val p = placeLocation
        return if (p != null && _place.value.hasData) {
            if (distanceMeters(point, p) <= MAX_PLACE_DISTANCE_METERS) _place.value else PlaceInfo()
        } else {
            PlaceInfo()
        }
    }

    val unavailableMessage: String
        get() = when {
            // Coarse is checked first. Passing it but failing the next check means only
            // approximate location was granted.
            !hasCoarsePermission() ->
                "Ortung ist für diese App nicht erlaubt. Bitte in den Android-Einstellungen unter Berechtigungen freigeben."
            !hasPermission() ->
                "Der genaue Standort ist für diese App ausgeschaltet. Bitte in den Android-Einstellungen „Genauer Standort“ einschalten."
            lastRejectedAccuracy != null ->
                "Standort zu ungenau (${StampFormatter.formatAccuracy(lastRejectedAccuracy!!)}). Bitte im Freien kurz warten und erneut versuchen."
            else -> "Standort noch nicht verfügbar. Bitte kurz warten (GPS) und erneut versuchen."
        }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * A fine grant also counts as coarse.
     */
    fun hasCoarsePermission(): Boolean =
        hasPermission() ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Einmaliger Standort: Single-Shot-Anfrage mit hoher Genauigkeit.
     */
    fun requestOneShot() {
        if (!hasPermission()) return
        // An interval of 0 together with setMaxUpdates(1) asks for a single fix as soon as
        // possible.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 0L)
            .setMaxUpdates(1)
            .build()
        fusedClient.requestLocationUpdates(request, oneShotCallback, context.mainLooper)
    }

    fun beginUpdates() {
        if (!hasPermission()) return
        // Each session starts with an empty history, so fixAt cannot return fixes from an earlier
        // session.
        recentLocations.clear()
        lastRejectedAccuracy = null
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L).build()
        fusedClient.requestLocationUpdates(request, continuousCallback, context.mainLooper)
    }

    fun endUpdates() {
        fusedClient.removeLocationUpdates(continuousCallback)
    }

    /**
     * Vorwärts-Geokodierung: Koordinaten eines eingegebenen Adresstextes.
     */
    suspend fun geocodeAddress(query: String): GeoPoint? {
        val g = geocoder ?: return null
        return withContext(Dispatchers.IO) {
            // Only the first match is used. Any exception from the geocoder yields null.
            val addr = runCatching { g.getFromLocationName(query, 1) }
                .getOrNull()
                ?.firstOrNull()
            addr?.let { GeoPoint(it.latitude, it.longitude) }
        }
    }

    private val oneShotCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { handleLocation(it) }
            // Updates are removed after the first result even if handleLocation rejects that fix.
            // A one-shot request can therefore end without updating anything.
            fusedClient.removeLocationUpdates(this)
        }
    }

    private val continuousCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { handleLocation(it) }
        }
    }

    private fun handleLocation(location: Location) {
        // Nur frische Fixe mit bekannter und ausreichender Genauigkeit übernehmen.
        if (abs(System.currentTimeMillis() - location.time) > MAX_FIX_AGE_MS) return
        if (!location.hasAccuracy()) return
        if (location.accuracy > MAX_USABLE_ACCURACY_METERS) {
            // Remembered only so unavailableMessage can report the rejected accuracy. Any accepted
            // fix clears it.
            lastRejectedAccuracy = location.accuracy
            return
        }
        lastRejectedAccuracy = null

        val point = GeoPoint(location.latitude, location.longitude)
        val fix = LocationFix(point, location.time, location.accuracy)
        lastFix = fix
        recentLocations.add(fix)
        if (recentLocations.size > HISTORY_LIMIT) {
            // Drops the oldest entries so only the newest HISTORY_LIMIT fixes remain. At the
            // requested 2 s interval, 600 fixes cover about 20 minutes.
            recentLocations.subList(0, recentLocations.size - HISTORY_LIMIT).clear()
        }
        _currentLocation.value = point
        reverseGeocodeIfNeeded(point)
    }

    private fun reverseGeocodeIfNeeded(point: GeoPoint) {
        val last = lastGeocodedPoint
        // The skip happens only when a point exists, place already has data and the fix is under
        // 30 m away. While place is still empty, every accepted fix triggers a new lookup.
        if (last != null && _place.value.hasData && distanceMeters(point, last) < REGEOCODE_DISTANCE_METERS) return
        // This is set before the lookup finishes, so it can point to a location whose lookup
        // failed. placeLocation is the anchor used for stamping.
        lastGeocodedPoint = point
        reverseGeocode(point)
    }

    private fun reverseGeocode(point: GeoPoint) {
        // Without a geocoder, isResolvingAddress stays false and place stays empty.
        val g = geocoder ?: return
        // The generation is taken before launching, so any resolution started later makes this one
        // stale. Only the newest resolution can then clear isResolvingAddress or write place.
        val gen = geocodeGeneration.incrementAndGet()
        _isResolvingAddress.value = true
        scope.launch {
            val parsed = withContext(Dispatchers.IO) {
                runCatching { geocodeBlocking(g, point) }
                    .getOrNull()
                    ?.firstOrNull()
            }?.let { PlaceInfo.from(it) }
            // Nur die jüngste Auflösung darf Zustand schreiben.
            if (gen != geocodeGeneration.get()) return@launch
            _isResolvingAddress.value = false
            // Eine fehlgeschlagene/leere Antwort behält die letzte gute Adresse (nicht löschen).
            if (parsed != null) {
                _place.value = parsed
                placeLocation = point
            }
        }
    }

    /** Rückwärts-Geokodierung eines beliebigen Punkts (Koordinaten → Adresse). */
    suspend fun place(point: GeoPoint): PlaceInfo {
        // Exceptions, empty results and a missing geocoder all return an empty PlaceInfo. Shared
        // state is never touched.
        val g = geocoder ?: return PlaceInfo()
        return withContext(Dispatchers.IO) {
            runCatching { geocodeBlocking(g, point) }
                .getOrNull()
                ?.firstOrNull()
                ?.let { PlaceInfo.from(it) }
                ?: PlaceInfo()
        }
    }

    /**
     * This is the synchronous Geocoder call, which blocks. Both callers run it on Dispatchers.IO.
     */
    @Suppress("DEPRECATION")
    private fun geocodeBlocking(g: Geocoder, point: GeoPoint): List<Address>? =
        g.getFromLocation(point.latitude, point.longitude, 1)

    companion object {
        const val MAX_USABLE_ACCURACY_METERS: Float = 100f
        private const val MAX_FIX_AGE_MS = 15_000L
        private const val MAX_STAMP_AGE_MS = 120_000L
        private const val REGEOCODE_DISTANCE_METERS = 30f

        /** Maximaler Abstand zwischen Auflösungsort und Foto, innerhalb dessen die Adresse noch gilt. */
        private const val MAX_PLACE_DISTANCE_METERS = 100f

        private const val HISTORY_LIMIT = 600
    }
}

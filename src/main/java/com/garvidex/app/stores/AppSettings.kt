/*
 * Keeps the app's user settings in memory as StateFlows and mirrors them into the context's
 * preferences DataStore, with the company logo kept separately as a PNG file in the app's files
 * directory. Construction launches one coroutine in the supplied scope that reads a single
 * DataStore snapshot and the logo file; until it finishes, every flow holds its built-in default.
 * Each setter changes its flow at once and then launches a DataStore edit, so observers react
 * before the value is on disk. Enum settings are stored by their name and turned back into
 * constants on load.
 */
package com.garvidex.app.stores

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.garvidex.app.composing.StampLogoSize
import com.garvidex.app.composing.StampTemplate
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The caller owns scope: the initial load, every DataStore write and the logo file work all run in
 * it, so cancelling it stops pending saves.
 */
class AppSettings(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Each private MutableStateFlow is written only inside this class; the public property is a
     * read-only view. Every starting value equals the fallback that init uses when the key is
     * missing.
     */
    private val _recipientEmail = MutableStateFlow("")
    val recipientEmail: StateFlow<String> = _recipientEmail.asStateFlow()

    private val _appearance = MutableStateFlow(AppAppearance.SYSTEM)
    val appearance: StateFlow<AppAppearance> = _appearance.asStateFlow()

    private val _showGrid = MutableStateFlow(true)
    val showGrid: StateFlow<Boolean> = _showGrid.asStateFlow()

    private val _useFrontCamera = MutableStateFlow(false)
    val useFrontCamera: StateFlow<Boolean> = _useFrontCamera.asStateFlow()

    private val _autoSaveToGallery = MutableStateFlow(false)
    val autoSaveToGallery: StateFlow<Boolean> = _autoSaveToGallery.asStateFlow()

    private val _videoMaxSeconds = MutableStateFlow(60)
    val videoMaxSeconds: StateFlow<Int> = _videoMaxSeconds.asStateFlow()

    private val _videoQuality = MutableStateFlow(VideoQualitySetting.HIGH)
    val videoQuality: StateFlow<VideoQualitySetting> = _videoQuality.asStateFlow()

    /** Neueste Version, fuer die der „Was ist neu“-Zettel schon einmal angezeigt wurde. */
    private val _lastSeenWhatsNewVersion = MutableStateFlow("")
    val lastSeenWhatsNewVersion: StateFlow<String> = _lastSeenWhatsNewVersion.asStateFlow()

    private val _stampTemplate = MutableStateFlow(StampTemplate.STANDARD)
    val stampTemplate: StateFlow<StampTemplate> = _stampTemplate.asStateFlow()

    private val _stampLogoSize = MutableStateFlow(StampLogoSize.MITTEL)
    val stampLogoSize: StateFlow<StampLogoSize> = _stampLogoSize.asStateFlow()

    /** Datenschutz-Toggle: ob der Standort in der Fotodatei gespeichert wird. */
    private val _saveLocationInPhotoFile = MutableStateFlow(true)
    val saveLocationInPhotoFile: StateFlow<Boolean> = _saveLocationInPhotoFile.asStateFlow()

    /** Galerie nach Datum gruppieren. */
    private val _groupGalleryByDate = MutableStateFlow(false)
    val groupGalleryByDate: StateFlow<Boolean> = _groupGalleryByDate.asStateFlow()

    private val _companyLogo = MutableStateFlow<Bitmap?>(null)
    val companyLogo: StateFlow<Bitmap?> = _companyLogo.asStateFlow()

    /**
     * The logo lives outside DataStore; whether this file exists decides whether a logo is loaded
     * at start.
     */
    private val logoFile = File(context.filesDir, "companyLogo.png")
    /**
     * Held around each write or delete of logoFile so that two file operations from quick
     * successive setCompanyLogo calls never run at the same time.
     */
    private val logoIOMutex = Mutex()

    init {
        scope.launch {
            // first() takes one snapshot and stops collecting, so later changes made to the
            // DataStore elsewhere do not reach these flows.
            val prefs = context.dataStore.data.first()
            _recipientEmail.value = prefs[Keys.RECIPIENT_EMAIL].orEmpty()
            // valueOf throws for a name that matches no constant; runCatching turns that into
            // null, so an unknown stored name falls back to SYSTEM.
            _appearance.value = prefs[Keys.APPEARANCE]?.let { runCatching { AppAppearance.valueOf(it) }.getOrNull() }
                ?: AppAppearance.SYSTEM
            _showGrid.value = prefs[Keys.SHOW_GRID] ?: true
            _useFrontCamera.value = prefs[Keys.USE_FRONT_CAMERA] ?: false
            _autoSaveToGallery.value = prefs[Keys.AUTO_SAVE_GALLERY] ?: false
            _videoMaxSeconds.value = prefs[Keys.VIDEO_MAX_SECONDS] ?: 60
            _videoQuality.value = prefs[Keys.VIDEO_QUALITY]?.let { runCatching { VideoQualitySetting.valueOf(it) }.getOrNull() }
                ?: VideoQualitySetting.HIGH
            _lastSeenWhatsNewVersion.value = prefs[Keys.LAST_SEEN_WHATS_NEW_VERSION].orEmpty()
            _stampTemplate.value = prefs[Keys.STAMP_TEMPLATE]?.let { runCatching { StampTemplate.valueOf(it) }.getOrNull() }
                ?: StampTemplate.STANDARD
            _stampLogoSize.value = prefs[Keys.STAMP_LOGO_SIZE]?.let { runCatching { StampLogoSize.valueOf(it) }.getOrNull() }
                ?: StampLogoSize.MITTEL
            _saveLocationInPhotoFile.value = prefs[Keys.SAVE_LOCATION_IN_PHOTO_FILE] ?: true
            _groupGalleryByDate.value = prefs[Keys.GROUP_GALLERY_BY_DATE] ?: false
            // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
            // logo flow at null.
            if (logoFile.exists()) {
                _companyLogo.value = BitmapFactory.decodeFile(logoFile.path)
            }
        }
    }

    /**
     * String settings use the three-argument update; enum setters further down store value.name
     * but publish the enum constant itself.
     */
    fun setRecipientEmail(value: String) = update(Keys.RECIPIENT_EMAIL, value, _recipientEmail)

    fun setAppearance(value: AppAppearance) = update(Keys.APPEARANCE, value.name, _appearance, value)

    fun setShowGrid(value: Boolean) = updateBool(Keys.SHOW_GRID, value, _showGrid)

    fun setUseFrontCamera(value: Boolean) = updateBool(Keys.USE_FRONT_CAMERA, value, _useFrontCamera)

    fun setAutoSaveToGallery(value: Boolean) = updateBool(Keys.AUTO_SAVE_GALLERY, value, _autoSaveToGallery)

    fun setVideoMaxSeconds(value: Int) = updateInt(Keys.VIDEO_MAX_SECONDS, value, _videoMaxSeconds)

    fun setVideoQuality(value: VideoQualitySetting) = update(Keys.VIDEO_QUALITY, value.name, _videoQuality, value)

    fun setLastSeenWhatsNewVersion(value: String) = update(Keys.LAST_SEEN_WHATS_NEW_VERSION, value, _lastSeenWhatsNewVersion)

    /** Direktes Auslesen des gespeicherten Stands (nicht ueber den StateFlow). */
    suspend fun loadedLastSeenWhatsNewVersion(): String =
        context.dataStore.data.first()[Keys.LAST_SEEN_WHATS_NEW_VERSION].orEmpty()

    fun setStampTemplate(value: StampTemplate) = update(Keys.STAMP_TEMPLATE, value.name, _stampTemplate, value)

    fun setStampLogoSize(value: StampLogoSize) = update(Keys.STAMP_LOGO_SIZE, value.name, _stampLogoSize, value)

    fun setSaveLocationInPhotoFile(value: Boolean) = updateBool(Keys.SAVE_LOCATION_IN_PHOTO_FILE, value, _saveLocationInPhotoFile)

    fun setGroupGalleryByDate(value: Boolean) = updateBool(Keys.GROUP_GALLERY_BY_DATE, value, _groupGalleryByDate)

    /** Setzt/entfernt das Firmenlogo. Beim Setzen werden grosse Bilder auf max. 1024 px verkleinert. */
    fun setCompanyLogo(bitmap: Bitmap?) {
        // The bitmap is scaled before publishing, so the flow and the saved file hold the same
        // pixels. A null argument stays null and removes the logo.
        val scaled = bitmap?.downscaled(maxPixel = 1024)
        _companyLogo.value = scaled
        // File work goes to Dispatchers.IO while the flow has already changed, so the UI does not
        // wait for the PNG encode.
        scope.launch(Dispatchers.IO) {
            logoIOMutex.withLock {
                if (scaled == null) {
                    // Deleting the file makes the next start load no logo.
                    if (logoFile.exists()) logoFile.delete()
                } else {
                    // PNG is lossless; Android ignores the quality argument of 100 for this
                    // format.
                    FileOutputStream(logoFile).use { out ->
                        scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                }
            }
        }
    }

    /**
     * Returns the receiver itself when its longer side is already within maxPixel; otherwise it
     * returns a new filtered copy with the aspect ratio kept.
     */
    private fun Bitmap.downscaled(maxPixel: Int): Bitmap {
        val longest = maxOf(width, height)
        if (longest <= maxPixel) return this
        // For 4000x3000 with maxPixel 1024: ratio = 1024/4000 = 0.256, giving 1024x768.
        val ratio = maxPixel.toFloat() / longest
        // toInt truncates, so a thin image can round to zero. For 5000x2 the height becomes 2 *
        // 0.2048 = 0.41, which truncates to 0 and is raised to 1.
        val newWidth = (width * ratio).toInt().coerceAtLeast(1)
        val newHeight = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(this, newWidth, newHeight, true)
    }

    /**
     * The flow is set synchronously on the caller's thread; the edit runs later in scope.
     */
    private fun update(key: Preferences.Key<String>, value: String, flow: MutableStateFlow<String>) {
        flow.value = value
        scope.launch { context.dataStore.edit { it[key] = value } }
    }

    /**
     * This overload stores the string form under key while publishing rawValue of any type T,
     * which lets the enum settings share one path.
     */
    private fun <T> update(key: Preferences.Key<String>, value: String, flow: MutableStateFlow<T>, rawValue: T) {
        flow.value = rawValue
        scope.launch { context.dataStore.edit { it[key] = value } }
    }

    /**
     * Same pattern as update, for Boolean keys.
     */
    private fun updateBool(key: Preferences.Key<Boolean>, value: Boolean, flow: MutableStateFlow<Boolean>) {
        flow.value = value
        scope.launch { context.dataStore.edit { it[key] = value } }
    }

    /**
     * Same pattern for Int keys. The value is stored as given, with no range check.
     */
    private fun updateInt(key: Preferences.Key<Int>, value: Int, flow: MutableStateFlow<Int>) {
        flow.value = value
        scope.launch { context.dataStore.edit { it[key] = value } }
    }

    /**
     * These strings are the names persisted in DataStore. Renaming one orphans the stored value,
     * and the setting then falls back to its default on the next load.
     */
    private object Keys {
        val RECIPIENT_EMAIL = stringPreferencesKey("recipientEmail")
        val APPEARANCE = stringPreferencesKey("appearance")
        val SHOW_GRID = booleanPreferencesKey("showGrid")
        val USE_FRONT_CAMERA = booleanPreferencesKey("useFrontCamera")
        val AUTO_SAVE_GALLERY = booleanPreferencesKey("autoSaveToGallery")
        val VIDEO_MAX_SECONDS = intPreferencesKey("videoMaxSeconds")
        val VIDEO_QUALITY = stringPreferencesKey("videoQuality")
        val LAST_SEEN_WHATS_NEW_VERSION = stringPreferencesKey("lastSeenWhatsNewVersion")
        val STAMP_TEMPLATE = stringPreferencesKey("stampTemplate")
        val STAMP_LOGO_SIZE = stringPreferencesKey("stampLogoSize")
        val SAVE_LOCATION_IN_PHOTO_FILE = booleanPreferencesKey("saveLocationInPhotoFile")
        val GROUP_GALLERY_BY_DATE = booleanPreferencesKey("groupGalleryByDate")
    }
}

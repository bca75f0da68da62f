package com.garvidex.app.ui.screens

import android.graphics.Bitmap

import com.garvidex.app.models.MediaEntry
import com.garvidex.app.stores.MediaStore

/**
 * Loads a photo entry at full resolution for the detail page.
 */
internal fun loadFullImage(mediaStore: MediaStore, entry: MediaEntry): Bitmap? {
    // A null from the store passes straight through to the caller.
    return mediaStore.fullImage(entry)
}

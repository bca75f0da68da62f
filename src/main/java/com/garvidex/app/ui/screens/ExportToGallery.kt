package com.garvidex.app.ui.screens

import android.content.Context

import com.garvidex.app.composing.GalleryExporter
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.models.MediaKind
import com.garvidex.app.stores.MediaStore

/**
 * Writes the entry's media file to the public gallery: photos as images,
 * everything else as videos.
 */
internal fun exportToGallery(mediaStore: MediaStore, entry: MediaEntry, context: Context): GalleryExporter.ExportResult {
    val source = mediaStore.fileFor(entry)
    // Only PHOTO goes to saveImage. Every other kind, including any added later, is exported
    // through saveVideo.
    return if (entry.kind == MediaKind.PHOTO) {
        GalleryExporter.saveImage(context, source)
    } else {
        GalleryExporter.saveVideo(context, source)
    }
}

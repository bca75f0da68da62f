/*
 * Opens uri through the content resolver and decodes it into a bitmap; returns null when no stream
 * opens, and `use` closes any stream that does open.
 */
package com.garvidex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun loadLogoBitmap(context: Context, uri: Uri): Bitmap? {
    context.contentResolver.openInputStream(uri).use { stream ->
        return if (stream != null) BitmapFactory.decodeStream(stream) else null
    }
}

/*
 * Decodes the image at uri on the IO dispatcher, then stores it as the company logo; if nothing
 * could be read or decoded, settings stay unchanged.
 */
package com.garvidex.app.ui.screens

import android.content.Context
import android.net.Uri

import com.garvidex.app.stores.AppSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyCompanyLogo(settings: AppSettings, context: Context, uri: Uri) {
    val bitmap = withContext(Dispatchers.IO) { loadLogoBitmap(context, uri) }
    if (bitmap != null) settings.setCompanyLogo(bitmap)
}

/*
 * Packages one save-to-gallery call for the current entry as a no-argument function, together with
 * the storage-permission launcher the detail screen supplies.
 */
package com.garvidex.app.ui.screens

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState

import com.garvidex.app.models.MediaEntry
import com.garvidex.app.stores.MediaStore

import kotlinx.coroutines.CoroutineScope

/**
 * Bound reference to the detail screen's save-to-gallery action for the current entry.
 */
internal class SaveToGalleryAction(
    private val context: Context,
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val currentEntry: MediaEntry,
    private val saveScope: CoroutineScope,
    private val mediaStore: MediaStore,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    /**
     * Arguments are passed in saveToGallery's order, with the entry first and the launcher last,
     * not in the constructor's order.
     */
    override fun invoke() {
        saveToGallery(currentEntry, saveScope, mediaStore, context, snackbarHostState, storagePermissionLauncher)
    }
}

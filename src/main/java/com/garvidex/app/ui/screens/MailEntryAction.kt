/*
 * Packages one mail call for the current entry as a no-argument function, so the detail screen can
 * hand it to any slot expecting () -> Unit.
 */
package com.garvidex.app.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.garvidex.app.models.MediaEntry
import com.garvidex.app.stores.AppSettings
import com.garvidex.app.stores.MediaStore

import kotlinx.coroutines.CoroutineScope

/**
 * Bound reference to the detail screen's mail action for the current entry.
 */
internal class MailEntryAction(
    private val context: Context,
    private val mediaStore: MediaStore,
    private val currentEntry: MediaEntry,
    private val settings: AppSettings,
    private val mailScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    /**
     * Each call reuses the values captured at construction, so a different entry needs a new
     * instance.
     */
    override fun invoke() {
        mailEntry(context, mediaStore, currentEntry, settings, mailScope, snackbarHostState)
    }
}

package com.garvidex.app.ui.screens

import android.content.Context

import com.garvidex.app.models.MediaEntry
import com.garvidex.app.stores.MediaStore

/**
 * Bound reference to the detail screen's share action for the current entry.
 */
internal class ShareEntryAction(
    private val context: Context,
    private val mediaStore: MediaStore,
    private val currentEntry: MediaEntry
) : () -> Unit {
    /**
     * The entry is bound at construction, so switching entries needs a new instance.
     */
    override fun invoke() {
        shareEntry(context, mediaStore, currentEntry)
    }
}

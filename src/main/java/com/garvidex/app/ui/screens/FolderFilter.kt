/*
 * Selects gallery entries: all of them, only unsorted ones, or one folder by its id.
 */
package com.garvidex.app.ui.screens

sealed interface FolderFilter {
    data object All : FolderFilter
    data object Unsorted : FolderFilter
    data class Folder(val id: String) : FolderFilter
}

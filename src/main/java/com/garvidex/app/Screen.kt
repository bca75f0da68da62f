package com.garvidex.app

import com.garvidex.app.legal.LegalDocument
import com.garvidex.app.models.CustomerFolder
import com.garvidex.app.models.MediaEntry
import com.garvidex.app.ui.screens.FolderFilter

/** The screens GarviDexApp navigates between. */
sealed interface Screen {
    data class Gallery(val folderFilter: FolderFilter = FolderFilter.All) : Screen
    data object Camera : Screen
    data object Settings : Screen
    data class Legal(val document: LegalDocument) : Screen
    data object FolderList : Screen
    data class FolderEdit(val existing: CustomerFolder?) : Screen
    data class Detail(val entry: MediaEntry, val ids: List<String>) : Screen
}

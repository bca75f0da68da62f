/*
 * Groups gallery entries under one calendar day and its display label.
 */
package com.garvidex.app.ui.screens

import com.garvidex.app.models.MediaEntry

import java.time.LocalDate

internal data class GalleryDaySection(
    val day: LocalDate,
    val label: String,
    val entries: List<MediaEntry>
)

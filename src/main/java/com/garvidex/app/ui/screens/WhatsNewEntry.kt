/*
 * One row of the what's-new list; as a data class, entries compare equal when icon, title and
 * detail match.
 */
package com.garvidex.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class WhatsNewEntry(
    val icon: ImageVector,
    val title: String,
    val detail: String
)

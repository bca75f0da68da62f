package com.garvidex.app.composing

import androidx.compose.ui.text.font.FontWeight

/** One styled line of stamp text; `alpha` is the line's opacity. */
data class StampLine(
    val text: String,
    val sizeFactor: Float,
    val weight: FontWeight,
    val alpha: Float,
)

@file:JvmName("StampRendererKt")

package com.garvidex.app.composing

import android.graphics.RectF
import android.graphics.Typeface

import androidx.compose.ui.text.font.FontWeight

/** Geometry bridge → android.graphics.RectF. */
internal fun GRect.toRectF() = RectF(minX, minY, maxX, maxY)

/** Compose [FontWeight] → android.graphics.Typeface-style. */
internal fun FontWeight.toTypefaceStyle(): Int =
    if (weight >= FontWeight.SemiBold.weight) Typeface.BOLD else Typeface.NORMAL

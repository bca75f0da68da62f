package com.garvidex.app.composing

import android.graphics.Bitmap

import java.io.File

/**
 * Result of stamping a video: the output [file] and a [poster] image.
 */
data class StampedVideo(
    val file: File,
    val poster: Bitmap,
)

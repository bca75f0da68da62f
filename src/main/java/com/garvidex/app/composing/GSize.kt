package com.garvidex.app.composing

/** Simple 2D size measurement as a value object. */
data class GSize(val width: Float, val height: Float)

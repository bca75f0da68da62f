/*
 * Plain value rectangle: the min, max and mid getters are computed from origin and size on each
 * access, so none of them is stored.
 */
package com.garvidex.app.composing

/** Rectangle given by its origin and size. */
data class GRect(val x: Float, val y: Float, val width: Float, val height: Float) {
    val minX get() = x
    val minY get() = y
    val maxX get() = x + width
    val maxY get() = y + height
    val midX get() = x + width / 2f
    val midY get() = y + height / 2f

    companion object {
        val Zero = GRect(0f, 0f, 0f, 0f)
    }
}

package com.garvidex.app.composing

import kotlin.math.max
import kotlin.math.min

/**
 * Precomputed geometry of the stamp bar. The bar height scales with the image's short edge,
 * with a floor of 110 px and at most half the image height. The map tile is a rounded square
 * at the bar's left edge.
 *
 * When a logo is present, the logo is vertically centered near the bar's right edge and the
 * text width ends before it. No logo → [logoRect] is `GRect.Zero` and the text uses the full
 * free width.
 */
class StampMetrics(
    canvas: GSize,
    hasLogo: Boolean = false,
    logoHeightFactor: Float = 0.5f,
    logoAspect: Float = LOGO_ASPECT_FALLBACK,
) {
    /** Stamp bar height in px — ~20% of the short edge. */
    val barHeight: Float = min(
        max(canvas.width.coerceAtMost(canvas.height) * 0.20f, 110f),
        canvas.height * 0.50f,
    )

    /** The bar (strip along the bottom). */
    val barRect: GRect = GRect(0f, canvas.height - barHeight, canvas.width, barHeight)

    /** Inset of the map inside the bar. */
    val margin: Float = barHeight * 0.110f

    /** The map tile square. */
    val mapRect: GRect = GRect(
        margin,
        barRect.minY + margin,
        barHeight - margin * 2,
        barHeight - margin * 2,
    )

    /**
     * The corner radius is 12% of the map side. With a 1080 px short edge, bar 216, margin 23.76,
     * side 168.48, the radius is about 20.2.
     */
    val mapCorner: Float = (barHeight - margin * 2) * 0.12f

    /** Left edge of the text block, in px. */
    val textX: Float = mapRect.maxX + margin * 1.3f

    /** The logo's zone along the bar's right edge — [GRect.Zero] when there's no logo. */
    val logoRect: GRect = if (!hasLogo) {
        // The zero rect is never read for text layout, because textWidth branches on hasLogo
        // itself.
        GRect.Zero
    } else {
        // Width follows the mark's real aspect; the height is a fraction of the bar.
        val logoH = barHeight * logoHeightFactor.coerceIn(0.2f, 0.85f)
        // The aspect is clamped to 0.5–4 and the width is capped at 44% of the canvas. With bar
        // 216 and factor 0.65, the height is 140.4 and the width is about 309.7 at the fallback
        // aspect.
        val logoW = (logoH * logoAspect.coerceIn(0.5f, 4f)).coerceAtMost(canvas.width * 0.44f)
        val right = canvas.width - margin * 2.3f
        // The top edge centers the logo vertically in the bar.
        GRect(right - logoW, barRect.minY + (barHeight - logoH) / 2f, logoW, logoH)
    }

    /** Max width available for the text — full free width up to the logo's left edge. */
    val textWidth: Float = if (!hasLogo) {
        (canvas.width - margin - textX).coerceAtLeast(0f)
    } else {
        (logoRect.minX - margin * 0.9f - textX).coerceAtLeast(0f)
    }

    companion object {
        /** Fallback logo width/height ratio. */
        const val LOGO_ASPECT_FALLBACK = 2.2057142f
    }
}

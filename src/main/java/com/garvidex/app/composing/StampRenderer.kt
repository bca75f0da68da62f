package com.garvidex.app.composing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import androidx.compose.ui.text.font.FontWeight

import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.PlaceInfo

/**
 * Composes the GPS stamp bar (dark band, map section, text lines, optional logo).
 *
 * Use:
 *  - [compose]       — photo in, stamped copy out.
 *  - [renderOverlay] — transparent overlay layer of the given size with only the stamp.
 */
object StampRenderer {

    /**
     * A copy of the photo with the stamp drawn onto it.
     */
    fun compose(
        photo: Bitmap,
        coordinate: GeoPoint,
        place: PlaceInfo,
        epochMillis: Long,
        logo: Bitmap? = null,
        template: StampTemplate = StampTemplate.STANDARD,
        logoSize: StampLogoSize = StampLogoSize.MITTEL,
        accuracyMeters: Float? = null,
        endEpochMillis: Long? = null,
    ): Bitmap {
        // A mutable ARGB_8888 copy is needed because Canvas only draws into mutable bitmaps, so
        // the stamp never touches the passed-in photo.
        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        drawBar(canvas, GSize(result.width.toFloat(), result.height.toFloat()),
            coordinate, place, epochMillis, logo, template, logoSize,
            accuracyMeters, endEpochMillis)
        return result
    }

    /**
     * A transparent overlay of [canvasSize] with only the stamp.
     */
    fun renderOverlay(
        canvasSize: GSize,
        coordinate: GeoPoint,
        place: PlaceInfo,
        epochMillis: Long,
        logo: Bitmap? = null,
        template: StampTemplate = StampTemplate.STANDARD,
        logoSize: StampLogoSize = StampLogoSize.MITTEL,
        accuracyMeters: Float? = null,
        endEpochMillis: Long? = null,
    ): Bitmap {
        // A new bitmap starts fully transparent, so only the stamp shows; fractional sizes are
        // truncated, and a zero width or height makes createBitmap throw.
        val result = Bitmap.createBitmap(canvasSize.width.toInt(), canvasSize.height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        drawBar(canvas, canvasSize, coordinate, place, epochMillis, logo, template, logoSize,
            accuracyMeters, endEpochMillis)
        return result
    }

    private fun drawBar(
        canvas: Canvas,
        canvasSize: GSize,
        coordinate: GeoPoint,
        place: PlaceInfo,
        epochMillis: Long,
        logo: Bitmap?,
        template: StampTemplate,
        logoSize: StampLogoSize,
        accuracyMeters: Float?,
        endEpochMillis: Long?,
    ) {
        // Fallback aspect ratio when there is no usable logo
        val logoAspect = logo?.takeIf { it.height > 0 }?.let { it.width.toFloat() / it.height } ?: StampMetrics.LOGO_ASPECT_FALLBACK
        val metrics = StampMetrics(canvasSize, logo != null, logoSize.heightFactor, logoAspect)
        val bar = metrics.barHeight

        // 1) Dark band over the bottom
        canvas.drawRect(metrics.barRect.toRectF(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(140, 0, 0, 0)
        })

        // 2) Map section: placeholder tile with a location pin
        drawPlaceholderMap(canvas, metrics)

        // 3) Text (template decides the lines)
        if (metrics.textWidth > 1f) {
            val lines = StampFormatter.lines(place, coordinate, epochMillis, template, accuracyMeters, endEpochMillis)

            // Paints per line: size factor × bar height, white with the line's alpha
            val paints = lines.map { line ->
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = bar * line.sizeFactor
                    typeface = Typeface.create(Typeface.DEFAULT, line.weight.toTypefaceStyle())
                    color = Color.argb((line.alpha * 255f).toInt(), 255, 255, 255)
                    setShadowLayer(maxOf(1f, bar * 0.02f), 0f, 1f, Color.argb(179, 0, 0, 0))
                }
            }

            val lineHeights = paints.map { p -> p.fontMetrics.let { it.descent - it.ascent } }
            val lineStep = bar * 0.05f
            // Gaps are one fewer than lines; with no lines this stays 0 instead of going negative.
            // Example: bar 200, three lines of 20 give 60 + 2 × 10 = 80.
            val blockHeight = lineHeights.sum() + lineStep * (lines.size - 1).coerceAtLeast(0)

            // Block is vertically centered in the bar, but never closer to the top than half a margin
            var baselineTop = metrics.barRect.minY + maxOf(metrics.margin * 0.5f, (bar - blockHeight) / 2f)
            lines.forEachIndexed { i, line ->
                val paint = paints[i]
                // Each line is cut on its own, so one long line never shifts the others.
                val text = truncateToWidth(line.text, paint, metrics.textWidth)
                // baseline = top + ascent (fontMetrics.ascent is negative)
                val baseline = baselineTop - paint.fontMetrics.ascent
                canvas.drawText(text, metrics.textX, baseline, paint)
                baselineTop += lineHeights[i] + lineStep
            }
        }

        // 4) Logo, aspect-fit and right-aligned in its area
        logo?.let {
            // No logo area left means no logo is drawn.
            if (metrics.logoRect.width > 0f) {
                canvas.drawBitmap(
                    it,
                    null,
                    aspectFitRect(GSize(it.width.toFloat(), it.height.toFloat()), metrics.logoRect).toRectF(),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
            }
        }
    }

    private fun drawPlaceholderMap(canvas: Canvas, metrics: StampMetrics) {
        val rect = metrics.mapRect.toRectF()
        val path = Path().apply {
            addRoundRect(rect, metrics.mapCorner, metrics.mapCorner, Path.Direction.CW)
        }
        // The clip is undone in finally so the pin and the border stroke, which sits half outside
        // the rect, are not cut off.
        val save = canvas.save()
        canvas.clipPath(path)
        try {
            canvas.drawColor(Color.rgb(64, 64, 64))
        } finally {
            canvas.restoreToCount(save)
        }

        // Location pin: white ring around a red dot
        val cx = rect.centerX()
        val cy = rect.centerY()
        // Example: map width 100 gives a 9 px dot inside an 11.7 px white disc.
        val radius = rect.width() * 0.09f
        canvas.drawCircle(cx, cy, 1.3f * radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        })
        canvas.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 59, 48)
        })

        canvas.drawRoundRect(rect, metrics.mapCorner, metrics.mapCorner, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.argb(217, 255, 255, 255)
            strokeWidth = maxOf(1f, metrics.barHeight * 0.012f)
        })
    }

    private fun truncateToWidth(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        // If even the ellipsis alone is too wide, this returns just "…".
        while (end > 0 && paint.measureText(text.substring(0, end) + "…") > maxWidth) end -= 1
        return text.substring(0, end) + "…"
    }

    /** Fits [size] into [bounds] keeping its aspect ratio, right-aligned and vertically centered. */
    private fun aspectFitRect(size: GSize, bounds: GRect): GRect {
        // A zero-sized image would divide by zero, so it fills the bounds.
        if (size.width <= 0f || size.height <= 0f) return bounds
        val scale = minOf(bounds.width / size.width, bounds.height / size.height)
        val w = size.width * scale
        val h = size.height * scale
        // Example: a 100×100 logo in 120×40 bounds scales by 0.4 to 40×40, at x = maxX − 40.
        return GRect(bounds.maxX - w, bounds.midY - h / 2f, w, h)
    }

}

/** Geometry bridge → android.graphics.RectF. */
internal fun GRect.toRectF() = RectF(minX, minY, maxX, maxY)

/** Compose [FontWeight] → android.graphics.Typeface-style. */
internal fun FontWeight.toTypefaceStyle(): Int =
    if (weight >= FontWeight.SemiBold.weight) Typeface.BOLD else Typeface.NORMAL

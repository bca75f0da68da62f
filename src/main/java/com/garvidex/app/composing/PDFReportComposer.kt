/*
 * Renders captured items into a PDF in the app cache, one A4 page per item. makePDF starts a
 * numbered page for each item and hands its canvas to draw. draw stacks a bold title, the
 * downscaled and fitted image inside a grey frame, and the text lines from top to bottom. The only
 * thing shared between calls is the fixed output path.
 */
package com.garvidex.app.composing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.util.SizeF
import com.garvidex.app.models.GeoPoint
import com.garvidex.app.models.PlaceInfo
import java.io.File
import java.io.FileOutputStream

/** Erzeugt den „GPS-Bericht" als PDF — eine Seite pro Aufnahme mit Stamp-Infos. */
object PDFReportComposer {

    data class ReportItem(
        val image: Bitmap,
        val place: PlaceInfo,
        val coordinate: GeoPoint,
        val epochMillis: Long,
        val isVideo: Boolean,
    )

    private const val PAGE_WIDTH = 595   // A4 @ 72 dpi
    private const val PAGE_HEIGHT = 842
    private const val MAX_IMAGE_PIXEL = 1800f // Bild-Downscale vor dem Zeichnen

    /** Schreibt das PDF in den Cache und liefert die Datei (oder null bei leerer Liste oder Fehler). */
    fun makePDF(context: Context, items: List<ReportItem>, title: String = "GPS-Dokumentation"): File? {
        if (items.isEmpty()) return null
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The file name is fixed, so every export overwrites the last one in the same folder.
        val file = File(dir, "GPS-Report.pdf")
        val doc = PdfDocument()
        try {
            items.forEachIndexed { index, item ->
                val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, index + 1).create()
                val page = doc.startPage(pageInfo)
                draw(page.canvas, item, title, PAGE_WIDTH.toFloat(), PAGE_HEIGHT.toFloat())
                doc.finishPage(page)
            }
            // Every page is finished before writeTo. Any failure while drawing or writing yields
            // null, and finally closes the document on both paths.
            FileOutputStream(file).use { doc.writeTo(it) }
            return file
        } catch (e: Exception) {
            return null
        } finally {
            doc.close()
        }
    }

    private fun draw(canvas: Canvas, item: ReportItem, title: String, pageWidth: Float, pageHeight: Float) {
        val margin = 40f
        var y = margin

        // Titel
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 20f
            color = Color.BLACK
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Ascent is negative, so subtracting it moves the baseline down until the top of the
        // glyphs sits at y.
        canvas.drawText(title, margin, y - titlePaint.fontMetrics.ascent, titlePaint)
        y += 36f

        // Aufnahme skaliert (nur einmal!) einfügen.
        val drawImage = downscaled(item.image, MAX_IMAGE_PIXEL)
        val maxW = pageWidth - 2 * margin
        val maxH = pageHeight * 0.52f
        // With 40-point margins the image box is 515 by about 437.8 points. An 1800 by 1200 bitmap
        // scales by min(515/1800, 437.8/1200) ≈ 0.286 to about 515 by 343.
        val imgSize = fit(SizeF(drawImage.width.toFloat(), drawImage.height.toFloat()), maxW, maxH)
        val imgRect = RectF(margin, y, margin + imgSize.width, y + imgSize.height)
        val imgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(drawImage, null, imgRect, imgPaint)
        // Rahmen um das Bild
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.rgb(204, 204, 204)
            strokeWidth = 1f
        }
        canvas.drawRect(imgRect, framePaint)
        y = imgRect.bottom + 24f

        // Infozeilen
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 13f
            color = Color.rgb(85, 85, 85)
        }
        // Empty entries are dropped, including the region line when country and state are both
        // empty. Each kept line advances y by 20 points.
        val lines = listOf(
            if (item.isVideo) "Video" else "Foto",
            item.place.oneLine,
            listOf(item.place.country, item.place.state).filter { it.isNotEmpty() }.joinToString("  ·  "),
            StampFormatter.formatCoordinate(item.coordinate),
            StampFormatter.formatDate(item.epochMillis),
        ).filter { it.isNotEmpty() }
        for (line in lines) {
            canvas.drawText(line, margin, y - bodyPaint.fontMetrics.ascent, bodyPaint)
            y += 20f
        }
    }

    private fun fit(size: SizeF, maxW: Float, maxH: Float): SizeF {
        // A zero-sized image fills the whole box. Otherwise the smaller ratio keeps the aspect, so
        // small images are scaled up too.
        if (size.width <= 0f || size.height <= 0f) return SizeF(maxW, maxH)
        val scale = minOf(maxW / size.width, maxH / size.height)
        return SizeF(size.width * scale, size.height * scale)
    }

    private fun downscaled(bitmap: Bitmap, maxPixel: Float): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height).toFloat()
        if (largest <= maxPixel || bitmap.width <= 0 || bitmap.height <= 0) return bitmap
        // Example: 4000 by 3000 uses ratio 0.45 and becomes 1800 by 1350. coerceAtLeast keeps very
        // thin images at least one pixel wide.
        val ratio = maxPixel / largest
        val w = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val h = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }
}

/*
 * Draws a box with rounded top and bottom-left corners and a pointed tail at the bottom-right that
 * reaches into the bottom inset. On each draw, a single reused Path is rebuilt from the current
 * bounds. It is then painted with two lazily created Paints, stroke first and fill second. The
 * body's bottom edge sits bottomInset above the bottom of the bounds, and every coordinate is
 * pulled in by half the stroke width.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class RoundedBorderDrawable(
    private val radius: Float,
    private val bottomInset: Int,
    private val strokeWidth: Int,
    private val strokeColor: Int,
    private val fillColor: Int
) : Drawable() {

    /**
     * The Paint is built on first draw and then kept, so its width and color stay fixed from the
     * constructor.
     */
    private val strokePaint: Lazy<Paint> = lazy {
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth.toFloat()
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.isDither = true

        strokePaint
    }

    private val fillPaint: Lazy<Paint> = lazy {
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = fillColor
        fillPaint.isDither = true
        fillPaint
    }

    private val path: Path = Path()

    override fun draw(canvas: Canvas) {
        val width: Int = this.bounds.width()
        val height: Int = this.bounds.height()
        // The stroke is centred on the path, so pulling the path in by half its width keeps the
        // outline inside the bounds; for example, strokeWidth 4 gives an inset of 2.
        val halfStrokeWidth: Float = strokeWidth.toFloat() / 2

        canvas.save()

        path.run {
            reset()
            // The path starts just right of the top-left corner; with radius 8 and halfStrokeWidth
            // 1, the top edge runs from x = 9 to width - 9.
            moveTo(0f + radius + halfStrokeWidth, 0f + halfStrokeWidth)
            lineTo(width - radius - halfStrokeWidth, 0f + halfStrokeWidth)

            arcTo(
                RectF(
                    (width - (radius * 2)) - halfStrokeWidth,
                    0f + halfStrokeWidth,
                    width - halfStrokeWidth,
                    0f + (radius * 2)
                ),
                270f,
                90f
            )

            // The right edge runs down to the body's bottom level, then continues toward the
            // bottom of the bounds to begin the tail.
            lineTo(
                (width - halfStrokeWidth),
                height - bottomInset.toFloat()
            )

            lineTo(
                (width - halfStrokeWidth),
                height - halfStrokeWidth - (bottomInset / 11)
            )

            // A 45-degree arc rounds the tip of the tail, and the path then heads up and left to
            // the body's bottom edge, bottomInset left of the right edge.
            arcTo(
                RectF(
                    ((width - halfStrokeWidth) - (bottomInset / 2.0f)),
                    height - (bottomInset / 11.0f),
                    width - halfStrokeWidth,
                    height - halfStrokeWidth
                ),
                0f,
                45f
            )

            lineTo(
                width - halfStrokeWidth - bottomInset,
                height - bottomInset.toFloat()
            )

            lineTo(
                0f + (radius * 2) + halfStrokeWidth,
                height - bottomInset.toFloat()
            )

            arcTo(
                RectF(
                    0f + halfStrokeWidth,
                    (height - (radius * 2)) - bottomInset,
                    0f + (radius * 2) + halfStrokeWidth,
                    height - bottomInset.toFloat()
                ),
                90f,
                90f
            )

            lineTo(0f + halfStrokeWidth, 0f + radius + halfStrokeWidth)

            arcTo(
                RectF(
                    0f + halfStrokeWidth, 0f + halfStrokeWidth,
                    0f + (radius * 2) + halfStrokeWidth, 0f + (radius * 2) + halfStrokeWidth
                ),
                180f,
                90f
            )
        }

        canvas.drawPath(path, strokePaint.value)
        canvas.drawPath(path, fillPaint.value)
    }

    /**
     * Both setters are empty, so any alpha or color filter applied to this drawable has no effect.
     */
    override fun setAlpha(p0: Int) {}

    override fun setColorFilter(p0: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}

/*
 * Draws a bordered, filled outline inside a RelativeLayout: a rounded rectangle whose left and
 * right sides each have a semicircular notch bent inward at mid-height. The public size and color
 * fields feed two lazily built paints. onDraw rebuilds one shared Path on each pass, traces it
 * clockwise from the top-left corner, and then strokes and fills it.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.RelativeLayout

internal class RoundedBorderLayout(
    context: Context
) : RelativeLayout(context) {

    var cornerRadius = 0.0f
    /**
     * Each side notch spans from centerY - edgeRadius to centerY + edgeRadius along its edge.
     */
    var edgeRadius = 0.0f
    var strokeColor = Color.BLACK
    var fillColor = Color.BLACK
    var borderWidth = 0.0f
    private val path = Path()
    /**
     * Both paints copy fillColor, strokeColor and borderWidth only when onDraw first uses them, so
     * set these fields before the first draw; later changes do not reach the paints.
     */
    private val fillPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = fillColor
        }
    }
    private val strokePaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = strokeColor
            strokeWidth = borderWidth
            strokeCap = Paint.Cap.ROUND
            isDither = true
            isAntiAlias = true
        }
    }

    init {
        // ViewGroups skip onDraw by default; without this call the outline would never be painted.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = measuredWidth.toFloat()
        val h = measuredHeight.toFloat()
        // The stroke straddles the path, so an inset of half the border width keeps the line
        // inside the view; e.g. borderWidth 4 gives half = 2, and the top edge runs along y = 2.
        val half = borderWidth / 2
        val top = 0.0f + half

        // Rounded rectangle outline with a semicircular cut-out in the middle of each side
        path.reset()
        path.moveTo(0.0F + cornerRadius + half, top)

        path.lineTo(w - cornerRadius - half, top)
        // arcTo without forceMoveTo draws a line from the current point to the arc's start; 270 is
        // the top of the oval, and the sweep of 90 runs clockwise to its right side.
        path.arcTo(
            RectF(w - cornerRadius * 2 - half, 0.0F + half, w - half, 0.0F + cornerRadius * 2),
            270.0f,
            90.0f
        )

        val centerY = h / 2
        path.lineTo(w - half, centerY - edgeRadius)
        // The oval is centered on the right edge at mid-height; starting at 270 and sweeping -180
        // runs counter-clockwise through its leftmost point, so the notch bends into the shape,
        // e.g. w 200, edgeRadius 8 and half 2 reach in to x = 190.
        path.arcTo(
            RectF(
                w - edgeRadius - half,
                centerY - edgeRadius,
                w + edgeRadius - half,
                centerY + edgeRadius
            ),
            270.0f,
            -180.0f
        )

        path.lineTo(w - half, h - cornerRadius - half)
        path.arcTo(
            RectF(
                w - cornerRadius * 2 - half,
                h - cornerRadius * 2 - half,
                w - half,
                h - half
            ),
            0.0f,
            90.0f
        )

        path.lineTo(0.0F + cornerRadius + half, h - half)
        path.arcTo(
            RectF(0.0F + half, h - cornerRadius * 2, 0.0F + cornerRadius * 2 + half, h - half),
            90.0f,
            90.0f
        )

        path.lineTo(0.0F + half, centerY + edgeRadius)
        // This mirrors the right notch: it starts at 90 and sweeps -180 through the rightmost
        // point, so it also bends inward.
        path.arcTo(
            RectF(-edgeRadius + half, centerY - edgeRadius, edgeRadius + half, centerY + edgeRadius),
            90.0f,
            -180.0f
        )

        path.lineTo(0.0F + half, 0.0F + cornerRadius + half)
        path.arcTo(
            RectF(0.0F + half, 0.0F + half, 0.0F + 2 * cornerRadius + half, 0.0F + 2 * cornerRadius + half),
            180.0f,
            90.0f
        )
        canvas?.drawPath(path, strokePaint)
        // The fill is drawn after the stroke, so it paints over the inner half of the stroke line.
        canvas?.drawPath(path, fillPaint)
    }
}

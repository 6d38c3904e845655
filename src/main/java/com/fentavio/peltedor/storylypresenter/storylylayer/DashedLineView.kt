/*
 * Draws a vertical dashed line at the view's left edge, from the top down to its measured height,
 * using a stroke width and color set by callers.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class DashedLineView(context: Context?) : View(context) {

    var strokeWidth = 0.0f
    var strokeColor = Color.BLACK

    private val dashLength by lazy { 4 * strokeWidth }
    private val linePath = Path()
    /**
     * Built lazily on the first draw, so strokeWidth and strokeColor must be set before then;
     * later changes are not seen. With width 2, dashes are 8 long and gaps 6.4.
     */
    private val dashPaint by lazy {
        val paint =
            Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = strokeColor
        paint.pathEffect =
            DashPathEffect(floatArrayOf(dashLength, dashLength * 0.8f), 0f)
        paint
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        linePath.moveTo(0f, 0f)
        linePath.lineTo(0f, measuredHeight.toFloat())
        canvas.drawPath(linePath, dashPaint)
    }
}

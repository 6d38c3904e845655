/*
 * Draws each given layer image view's current bitmap onto one shared canvas, in list order, so
 * later views paint over earlier ones; a view without margin layout params is drawn at the origin.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.graphics.Canvas
import android.view.ViewGroup
import peltedor.layer.callbacks.LayerImageView

internal class BitmapDrawAction(
    private val canvas: Canvas
) : Function1<List<LayerImageView>, Unit> {

    override fun invoke(views: List<LayerImageView>) {
        views.forEach {
            // A view with no bitmap is skipped; return@forEach moves on to the next view rather
            // than ending the loop.
            val currentBitmap = it.currentBitmap ?: return@forEach

            // Draw each bitmap at its view's margin offset
            canvas.drawBitmap(
                currentBitmap,
                (it.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?.toFloat() ?: 0f,
                (it.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.toFloat() ?: 0f,
                null
            )
        }
    }
}

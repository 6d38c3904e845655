/*
 * Answers whether the view shows on screen. Hidden, fully transparent or detached views give
 * false; otherwise the view's global visible rectangle is tested against the display bounds.
 */
package com.fentavio.peltedor.verticalfeed.core

import android.content.Context
import android.graphics.Rect
import android.view.View

internal class VisibleRectProvider(
    private val view: STRVerticalFeedView,
    private val context: Context
) : () -> Boolean {

    override fun invoke(): Boolean {
        if (
            view.visibility != View.VISIBLE ||
            view.alpha == 0f ||
            view.parent == null
        ) {
            return false
        }

        var r = Rect()
        view.getGlobalVisibleRect(r)
        val screenSize = context.resources.displayMetrics.let {
            Rect(0, 0, it.widthPixels, it.heightPixels)
        }
        // Rect.intersect returns false when the two rectangles don't overlap.
        return r.intersect(screenSize)
    }
}

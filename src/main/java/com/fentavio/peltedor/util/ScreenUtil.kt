package com.fentavio.peltedor.util

import android.content.res.Resources
import android.graphics.Rect

internal object ScreenUtil {
    /** The screen's size in pixels, as the display reports it now. */
    fun screenBounds(): Rect {
        val metrics = Resources.getSystem().displayMetrics
        return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
}

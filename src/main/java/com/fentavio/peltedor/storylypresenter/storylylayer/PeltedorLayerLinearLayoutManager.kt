/*
 * Lays out layer items in a single horizontal row that the user can't scroll, and keeps items up
 * to a screen width beyond each side laid out.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentavio.peltedor.util.ScreenUtil

internal class PeltedorLayerLinearLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {
    /**
     * Returning false on both axes stops RecyclerView from scrolling the row in response to touch
     * drags.
     */
    override fun canScrollHorizontally(): Boolean {
        return false
    }
    override fun canScrollVertically(): Boolean {
        return false
    }

    // Reserves one screen width of extra layout space on each side
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Index 0 holds the extra space on the start side and index 1 the space on the end side,
        // and both get the width that ScreenUtil reports.
        extraLayoutSpace[0] = ScreenUtil.screenBounds().width()
        extraLayoutSpace[1] = ScreenUtil.screenBounds().width()
    }
}

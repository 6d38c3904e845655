/*
 * A horizontal layout manager for the layer container that lays out one extra screen width on each
 * side and allows horizontal scrolling only while the container's flag is set.
 */
package com.fentavio.peltedor.verticalfeed.layer

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentavio.peltedor.util.ScreenUtil

internal class ReelsLinearLayoutManager(
    private val layerContainer: ReelsLayerContainerRecyclerView,
    context: Context
) : LinearLayoutManager(context, HORIZONTAL, false) {

    /**
     * Index 0 is the start side and index 1 the end side.
     */
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = ScreenUtil.getScreenRect().width()
        extraLayoutSpace[1] = ScreenUtil.getScreenRect().width()
    }

    override fun canScrollHorizontally(): Boolean {
        return layerContainer.isHorizontalScrollActive
    }
}

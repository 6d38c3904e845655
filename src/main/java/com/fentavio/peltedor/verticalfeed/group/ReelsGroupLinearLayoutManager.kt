/*
 * A vertical linear layout manager that adds one screen height of extra layout space both before
 * and after the visible area, so neighbouring reels are laid out before they scroll into view.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentavio.peltedor.util.ScreenUtil

class ReelsGroupLinearLayoutManager(context: Context) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = ScreenUtil.screenRect().height()
        extraLayoutSpace[1] = ScreenUtil.screenRect().height()
    }
}

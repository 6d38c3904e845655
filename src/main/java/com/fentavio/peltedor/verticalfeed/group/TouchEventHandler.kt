/*
 * Passes each touch event, possibly null, on to the action manager's listener. Nothing happens
 * when no listener is set.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.view.MotionEvent

internal class TouchEventHandler(private val view: VerticalFeedGroupView) : Function1<MotionEvent?, Unit> {
  override fun invoke(p1: MotionEvent?) {
    val actionManager = view.actionManager
    Pair(view.binding.storyContainer.width, view.binding.storyContainer.height)
    actionManager.actionListener?.onTouchEvent(p1)
  }
}

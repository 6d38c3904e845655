/*
 * Callback that reports whether the given view is currently laid out left to right.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.view.View
import utils.isLayoutDirectionLtr

internal class LayoutDirectionRef(private val receiver: View) : Function0<Boolean> {
  override fun invoke(): Boolean = this.receiver.isLayoutDirectionLtr()
}

package viewutil

import android.view.View
import android.view.ViewGroup

internal fun addChildView(parent: ViewGroup, child: View) {
    parent.addView(child)
}

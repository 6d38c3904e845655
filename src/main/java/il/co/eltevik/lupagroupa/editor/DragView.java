/*
 * A frame layout that holds a string id for dragging: the stack view holder sets it on bind and
 * reads it back as the drag title on a long press.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import il.co.eltevik.util.TextUtil;
import il.co.eltevik.view.PercentFrameLayoutExt;

public class DragView extends PercentFrameLayoutExt {

	public String dragId;

	public DragView(Context context) {
		super(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Getter of the drag id
	 */
	public String getDragId() {
		return dragId;
	}

	/**
	 * Setter of the drag id
	 */
	public void setDragId(String dragItemId) {
		this.dragId = dragItemId;
	}

	@NonNull
	@Override
	public String toString() {

		return "{ mDragId:" + TextUtil.quote(dragId) + " }";
	}
}

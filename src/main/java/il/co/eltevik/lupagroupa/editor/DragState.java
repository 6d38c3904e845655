/*
 * Tracks one drag gesture over a view tree. onLocationEvent hit-tests the pointer with
 * findDropView. When the drop view under the pointer changes, it exits the old one (border hidden,
 * currentDrop cleared) and enters the new one (border shown). onDropEvent hides the border.
 * onDragEnded resets the state, re-attaching the drag view to parentDrop if it is detached, then
 * runs and clears any pending action. Subclasses narrow acceptsDrop and handle the drop itself.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.Loggy;

import java.util.ArrayList;

public class DragState {

	public final Context context;

	public final boolean isCover;
	public final boolean useFaces;

	public DragView dragView;
	public DropView parentDrop;

	public DropView currentDrop;
	public Runnable pendingAction;

	public DragState(Context context,
				 DragView dragView,
				 DropView originalParent,
				 boolean isCover,
				 boolean useFaces) {
		this.context = context;
		this.dragView = dragView;
		this.parentDrop = originalParent;
		this.isCover = isCover;
		this.useFaces = useFaces;
	}

	/**
	 * x and y are relative to parent. Children are searched from last to first, so the
	 * topmost-drawn child wins, with the point shifted by the child's left and top: (50, 40) over
	 * a child at left 30, top 10 becomes (20, 30). A matching descendant wins over its ancestor.
	 * The parent itself is returned only if it is a shown DropView that accepts the drop.
	 * Rect.contains excludes the right and bottom edges.
	 */
	public final DropView findDropView(View parent, int x, int y){
		Rect r = new Rect(0, 0, parent.getWidth(), parent.getHeight());
		if (!r.contains(x, y)){
			return null; //outside parent bounds
		}
		if (parent instanceof ViewGroup) {
			ViewGroup parentObject = (ViewGroup) parent;
			for (int i = parentObject.getChildCount() - 1; i >= 0; i--) {
				View child = parentObject.getChildAt(i);
				DropView hit = findDropView(child,x-child.getLeft(),y-child.getTop());
				if (hit != null) {
					return hit;
				}
			}
		}
		if (parent instanceof DropView) {
			DropView viewObject = (DropView) parent;
			if (viewObject.isShown() && acceptsDrop(viewObject)) {
				return viewObject;
			}
		}
		return null; //no accepting drop view at this point
	}

	public boolean acceptsDrop(DropView dropView){
		return true;
	}

	public DropView getCurrentDrop() {
		return currentDrop;
	}

	public boolean isCover() {
		return isCover;
	}

	public DragView getDragView() {
		return dragView;
	}

	public final void onDragEnded(){
		Loggy.debug("DragState", "onDragEnded");
		reset();
		// Clearing before running means the action runs once, and an action set from inside it is
		// kept for the next drag end.
		Runnable action = pendingAction;
		pendingAction = null;
		if (action != null) {
			action.run();
		}
	}

	public void reset(){
		if (currentDrop != null){
			currentDrop.setBorderVisible(false);
			currentDrop = null;
		}
		// Re-adds only when detached, because ViewGroup.addView throws for a view that already has
		// a parent.
		if (dragView.getParent() == null) {
			parentDrop.addView(dragView);
		}
	}

	public ArrayList<Integer> onDropEvent(PageEditCacheItem treeItem){
		Loggy.debug("DragState", "onDropEvent");
		if (currentDrop != null) {
			currentDrop.setBorderVisible(false);
		}
		return null;
	}

	public void onEnterEvent(){
		Loggy.debug("DragState", "onEnterEvent");
		if (currentDrop != null) {
			currentDrop.setBorderVisible(true);
		}
	}

	public void onExitEvent(){
		Loggy.debug("DragState", "onExitEvent");
		if (currentDrop != null) {
			currentDrop.setBorderVisible(false);
			currentDrop = null;
		}
	}

	public void onLocationEvent(View parent, int x, int y){
		DropView hit = findDropView(parent, x, y);
		// Compares by reference, so staying over the same view does nothing, and so does moving
		// from no target to no target.
		boolean changed = hit != currentDrop;
		if (!changed){
			return;
		}
		Loggy.debug("DragState", "onLocationEvent changed");
		if (currentDrop != null) {
			onExitEvent();
		}
		if (hit != null) {
			currentDrop = hit;
			onEnterEvent();
		}
	}

	public final void setPendingAction(Runnable action) {
		pendingAction = action;
	}

	public void setParentDrop(DropView parentDrop){
		this.parentDrop = parentDrop;
	}

	@Override
	@NonNull
	public String toString() {
		return "{ " +
				"mView: " + dragView +
				" mParent: " + parentDrop +
				" mDropView: " + currentDrop +
				" mIsCover: " + isCover + " }";
	}
}

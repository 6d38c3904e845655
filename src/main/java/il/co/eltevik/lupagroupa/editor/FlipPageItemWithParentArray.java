/*
 * Bundles a FlipPageItem with the list that holds it and its index in that list, storing all three
 * as given in the constructor and returning them unchanged from the getters.
 */
package il.co.eltevik.lupagroupa.editor;

import java.util.ArrayList;

/**
 * Represents a flip page item and it's parent ("holding") array
 *
 */
public class FlipPageItemWithParentArray implements java.io.Serializable {

	/**
	 * This is the caller's list itself, not a copy, so later edits to it show through here, and
	 * mIndexInArray no longer points at mPageItem if items are inserted or removed before it.
	 */
	private ArrayList<FlipPageItem> mParentArray;
	private int mIndexInArray;
	private FlipPageItem mPageItem;

	public FlipPageItemWithParentArray(ArrayList<FlipPageItem> parentArray,
			int indexInArray, FlipPageItem pageItem) {

		mParentArray = parentArray;
		mIndexInArray = indexInArray;
		mPageItem = pageItem;

	}

	public ArrayList<FlipPageItem> getParentArray() {
		return mParentArray;
	}

	public int getIndexInArray() {
		return mIndexInArray;
	}

	public FlipPageItem getPageItem() {
		return mPageItem;
	}

}

package resources;

import il.co.eltevik.lupagroupa.R;

/**
 * Layout ids, valued from R.
 */
public final class LayoutIds {
	public static final int listItem = R.layout.list_item;
}

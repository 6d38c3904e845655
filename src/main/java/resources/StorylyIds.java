package resources;

import il.co.eltevik.lupagroupa.R;

/**
 * Resource ids of the stories component's product layers.
 */
public final class StorylyIds {
	public static final int ctaCartId = R.id.peltedor_cta_cart;
	public static final int ctaPurseId = R.id.peltedor_cta_purse;
	public static final int ctaSheetId = R.id.peltedor_cta_sheet;
	public static final int bookmarkIcon = R.drawable.peltedor_wishlist_bookmark;
	public static final int bookmarkSelectedIcon = R.drawable.peltedor_wishlist_bookmark_selected;
	public static final int starIcon = R.drawable.peltedor_wishlist_star;
	public static final int starSelectedIcon = R.drawable.peltedor_wishlist_star_selected;
	public static final int defaultIcon = R.drawable.peltedor_wishlist_heart;
	public static final int defaultSelectedIcon = R.drawable.peltedor_wishlist_heart_selected;
}

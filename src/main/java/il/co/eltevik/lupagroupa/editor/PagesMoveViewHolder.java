/*
 * Holds one page thumbnail: an aspect-ratio layout with a frame for the page layout, two
 * page-number labels and a click overlay. bind clears the frame, cancels image loads tagged for
 * the previous binding and sizes itself to the page ratio. It then asks PageLayoutConstructor to
 * build the page under a fresh tag, and unloadImage later cancels loads by that same tag.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.view.PercentFrameLayoutExt2;
import il.co.eltevik.view.RatioRelativeLayout;

import recycler.BaseImageViewHolder;

public class PagesMoveViewHolder extends BaseImageViewHolder {

	public PercentFrameLayoutExt2 imageFrame;
	public RatioRelativeLayout ratioLayout;
	public TextView topLabel;
	public TextView bottomLabel;
	public View overlay;
	public String imageKey;
	/**
	 * Static and shared by every holder; it is prepended to each image tag.
	 */
	public static String keyPrefix = "";

	public PagesMoveViewHolder(View itemView) {
		super(itemView);
		ratioLayout = itemView.findViewById(IdRes.pages_move_ratio_layout);
		imageFrame = itemView.findViewById(IdRes.pages_move_image_frame);
		topLabel = itemView.findViewById(IdRes.pages_move_top_label);
		bottomLabel = itemView.findViewById(IdRes.pages_move_bottom_label);
		overlay = itemView.findViewById(IdRes.pages_move_overlay);
	}

	public void bind(PageEditCacheItem treeItem,
			 			PageLayoutConstructor pageManager,
			 			FlipPage page,
			 			int pageIndex,
			 			int pageWidth,
			 			boolean allowResize,
			  			PageLayoutConstructor.PageNeighbors neighbors,
						DragState dragState,
			  			boolean pageHasPageNumber,
						boolean canSelect) {
		imageFrame.removeAllViews();
		// Must run before imageKey is replaced, because it cancels by the old key.
		unloadImage(pageManager);
		setOverlayVisible(neighbors.isLarge
				|| (canSelect && (neighbors.hasFullBleed() || neighbors.hasEndMarker())));

		// Width over height: a 2000 by 1000 page gives 2.0.
		double widthOverHeight = page.getWidth() / page.getHeight();
		ratioLayout.setAspectRatio(widthOverHeight, 0);

		// The tag joins prefix, page index and holder hash code: an empty prefix, index 5 and hash
		// 1234 give "51234".
		imageKey = keyPrefix + pageIndex + "" + this.hashCode();
		PageLayoutConstructor.PageLayoutParams params = PageLayoutConstructor.PageLayoutParams.createEditable(
				this.itemView.getContext(),
				treeItem,
				false,
				imageKey,
				(b, s) -> {
					// Load failures are only logged.
					if (!b) {
						Loggy.error("PagesMoveViewHolder",
								"onImageLoadError on page " + pageIndex);
					}
				},
				null,
				false,
				false,
				allowResize,
				dragState);

		pageManager.createPageLayout(params, imageFrame, page, null, pageWidth, pageHasPageNumber);
		ratioLayout.requestLayout();
	}

	public void setOverlayVisible(boolean visible) {
		overlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public View getOverlay() {
		return overlay;
	}

	public void unloadImage(PageLayoutConstructor pageManager) {
		if (imageKey != null) {
			pageManager.getImageLoader().cancelByTag(imageKey);
			// Clearing the key makes a second call do nothing.
			imageKey = null;
		}
	}

	/**
	 * The top label shows the left side and the bottom label the right side.
	 */
	public void bindLabels(PageLayoutConstructor.PageNeighbors pageNeighbors) {
		bindLabel(topLabel,
				pageNeighbors.leftSide.pageNumber,
				pageNeighbors.leftSide.hasRegion);
		bindLabel(bottomLabel,
				pageNeighbors.rightSide.pageNumber,
				pageNeighbors.rightSide.hasRegion);
	}

	public final void bindLabel(TextView textView, int pageNumber, boolean isHighlighted) {
		Context ctx = itemView.getContext();
		// A page number of 0 hides the label and clears its text.
		if (pageNumber == 0) {
			textView.setText("");
			textView.setVisibility(View.INVISIBLE);
		} else {
			// Numbers up to 9 get a leading zero: 7 becomes "07", 12 stays "12".
			String page = pageNumber <= 9 ? "0" + pageNumber : String.valueOf(pageNumber);
			String number = ctx.getString(StringIds.page_number_format, page);
			textView.setText(number);
			textView.setVisibility(View.VISIBLE);
		}
		// Highlights only when this side has a region and the highlight setting is enabled. The
		// transparent branch clears any tint left from an earlier binding of a recycled view.
		if (isHighlighted && ((LupaApplication) textView.getContext().getApplicationContext())
				.getSettings().regionHighlight.resolveEnabled()) {
			// Alpha 27 out of 255 is roughly 11% opacity.
			int pink = Color.argb(27, /*red*/ 128, /*green*/ 0, /*blue*/ 76);
			textView.setBackgroundColor(pink);
		} else {
			int transparent = 0x00000000;
			textView.setBackgroundColor(transparent);
		}

	}
}

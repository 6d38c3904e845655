/*
 * Holds one cover row. bind sizes the row, sets the page aspect ratio and asks the layout
 * constructor to render the cover into the frame, tagging its image loads with a key built from
 * the row position. Each rebind first cancels the loads under the previous key, so a recycled row
 * does not receive images for the page it showed before. Taps on rendered image slots go straight
 * to the host as slot IDs.
 */
package album.cover;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.editor.FlipImageInfo;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import recycler.BaseImageViewHolder;

public class CoverViewHolder extends BaseImageViewHolder {

	/**
	 * Prefix of the load tag; with pageIndex 3 the tag becomes "e3".
	 */
	public final static String TAG = "e";

	public PercentFrameLayoutExt frame;
	public RatioRelativeLayout ratioLayout;
	public ImageView checkIcon;
	public ImageView overlay;

	/**
	 * Set in bind to whether the cover has no empty slots; isSelected returns it.
	 */
	public boolean selected;
	
	/**
	 * Tag of the loads started by the latest bind; null after cancelLoad.
	 */
	public String requestKey;

	public CoverViewHolder(View itemView) {
		super(itemView);

		frame = (PercentFrameLayoutExt) itemView.findViewById(LupaGroupResourceIds.cover_frame);
		ratioLayout = (RatioRelativeLayout) itemView.findViewById(LupaGroupResourceIds.cover_ratio_layout);
		checkIcon = (ImageView) itemView.findViewById(LupaGroupResourceIds.cover_check_icon);
        overlay = (ImageView) itemView.findViewById(LupaGroupResourceIds.cover_overlay);
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);

		Resources res = itemView.getResources();
		if (selected)
		{
			// Only the check icon changes here; the selectable flag keeps the value that bind set.
			checkIcon.setImageDrawable(res.getDrawable(DrawableIds.ic_cover_checked));
		}
		else
		{
			checkIcon.setImageDrawable(res.getDrawable(DrawableIds.ic_cover_unchecked));
		}
	}

	/**
	 * Loads a cover into this view holder.
	 */
	public void bind(FlipPage cover, PageLayoutConstructor layoutConstructor, String itemId, float pageRatio, int cellHeight, final int pageIndex, final boolean isSelectable, final CoverListAdapter.Host host) {
		// Must run before requestKey is reassigned below, or the old tag would be lost and its
		// loads left running.
		cancelLoad(layoutConstructor);

		overlay.setVisibility(View.GONE);

		// Uses the fixed height from the adapter, and the width fills the list.
		itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
		this.selected = isSelectable;

		ratioLayout.setAspectRatio(pageRatio, 0);

		requestKey = TAG+pageIndex;

		layoutConstructor.createPageLayoutNoHoles(PageLayoutConstructor.PageLayoutParams.createFromPage(itemView.getContext(), itemId, cover,
                requestKey, imageItem -> {
                    FlipImageInfo imageInfo = FlipTreeUtils.imageInfoOf(imageItem);
                    // Taps on items that give no image info are ignored.
                    if (imageInfo != null) {
                        host.onSlotSelected(imageInfo.getId());
                    }
                }), frame, cover, cover.getFrontRect(), 0);
		frame.requestLayout();
	}

	public boolean isSelected() {
		return selected;
	}

	public void cancelLoad(PageLayoutConstructor layoutConstructor)
	{
		if (requestKey != null) {
			layoutConstructor.getImageLoader().cancelByTag(requestKey);
			// Clearing the key makes a second call a no-op until the next bind.
			requestKey = null;
		}
	}
}

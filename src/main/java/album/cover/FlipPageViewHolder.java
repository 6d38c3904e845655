/*
 * Holds the views of one cover-theme row and renders a page preview into it. bind first cancels
 * image loads tagged with the holder's previous cache key. It then sizes the row, sets the frame's
 * aspect ratio and asks the PageLayoutConstructor to build the page's front side into pageFrame
 * under a new key. setSelected swaps the selection icon between its selected and unselected
 * drawables.
 */
package album.cover;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import il.co.eltevik.lupagroupa.DrawableRes;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import recycler.BaseImageViewHolder;

public class FlipPageViewHolder extends BaseImageViewHolder {

    public static final String CACHE_KEY_PREFIX = "r";

    public PercentFrameLayoutExt pageFrame;
    public RatioRelativeLayout ratioFrame;
    public ImageView selectedIcon;
    public ImageView overlayIcon;

    /**
     * Tag for the image loads started by the current binding; null before the first bind and after
     * releaseCachedImage.
     */
    public String cacheKey;

    public FlipPageViewHolder(View itemView) {
        super(itemView);

        this.pageFrame = (PercentFrameLayoutExt) itemView.findViewById(IdRes.cover_theme_page_frame);
        this.ratioFrame = (RatioRelativeLayout) itemView.findViewById(IdRes.cover_theme_ratio_frame);
        this.selectedIcon = (ImageView) itemView.findViewById(IdRes.cover_theme_selection_icon);
        this.overlayIcon = (ImageView) itemView.findViewById(IdRes.cover_theme_overlay_icon);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        Resources res = itemView.getResources();
        selectedIcon.setImageDrawable(selected
                ? res.getDrawable(DrawableRes.cover_theme_selected) : res.getDrawable(DrawableRes.cover_theme_unselected));
    }

    public void bind(FlipPage page,
                     PageLayoutConstructor layoutConstructor,
                     String eventToken,
                     float ratio,
                     int height,
                     int position,
                     CoverThemeAdapter.ThemeAdapterHost host) {
        // Cancelling the previous binding's loads first keeps images meant for an earlier page
        // from landing in this recycled row.
        releaseCachedImage(layoutConstructor);

        overlayIcon.setVisibility(View.VISIBLE);

        // The height computed by the fragment becomes a fixed row height at full width.
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        ratioFrame.setAspectRatio(ratio, 0);

        // The key is the prefix plus the adapter position, so the row at position 3 loads under
        // "r3"; releaseCachedImage cancels by this same key.
        cacheKey = CACHE_KEY_PREFIX + position;

        layoutConstructor.createPageLayoutNoHoles(
                PageLayoutConstructor.PageLayoutParams.createPreview(itemView.getContext(), eventToken, page, cacheKey),
                pageFrame, page, page.getFrontRect(), 0);

        pageFrame.requestLayout();
    }

    public ImageView getOverlayIcon() {
        return overlayIcon;
    }

    public void releaseCachedImage(PageLayoutConstructor layoutConstructor) {
        // Clearing the key after cancelling means a second call, before the next bind, does
        // nothing.
        if (cacheKey != null) {
            layoutConstructor.getImageLoader().cancelByTag(cacheKey);
            cacheKey = null;
        }
    }
}

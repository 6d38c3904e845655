/*
 * Feeds one category page's two-column grid: a peltedor header at position 0, one cell per theme,
 * and footer cells that fill out the grid. It extends SelectableAdapter, overriding bindItem,
 * isSelectable and onItemSelected. bindItem fills a theme cell and reports whether it holds the
 * selected theme, and a selected cell is passed on to the ThemeSelectionListener's selectTheme.
 * The listener also supplies the selected category and theme names. Through this adapter, which is
 * the header holder's listener, it also receives peltedor load results and header action clicks.
 */
package il.co.eltevik.lupagroupa.theme;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;
import app.peltedor.PeltedorViewHolder;

import java.util.ArrayList;
import java.util.Objects;

import recycler.BaseImageViewHolder;
import recycler.SelectableAdapter;

/**
 * Grid adapter for one category page. Position 0 is the peltedor header, theme i sits at position i
 * + 1, and one or two footer cells follow.
 */
public class ThemeListAdapter extends SelectableAdapter<BaseImageViewHolder>
        implements PeltedorViewHolder.HolderListener {

    /**
     * Implemented by PageCoverListAdapter, which passes itself to each page's adapter.
     */
    public interface ThemeSelectionListener {
        String getSelectedThemeName();
        String getSelectedCategoryName();
        void selectTheme(String categoryName, String themeName);

        void onPeltedorEvent(String eventName);

        void onPeltedorLoaded(boolean result, String message);
    }

    /**
     * The theme at index i is shown at item position i + 1.
     */
    public ArrayList<AlbumTheme> themes;
    public final String imageKeyPrefix;
    public final ThemeSelectionListener listener;
    public final double ratio;
    public final boolean selectedHighlight;
    public final PageLayoutConstructor imageLoader;

    public PeltedorViewHolder peltedorView = null;
    public PeltedorParam peltedor;
    public final boolean autoPlay;
    public final String peltedorLabel;
    /**
     * Compared with the listener's selected category name in bindItem; on the all page it is
     * "CATEGORY_ALL".
     */
    public String categoryName;
    public final boolean hasPeltedorHeader;

    public ThemeListAdapter(String categoryName, ArrayList<AlbumTheme> themes, String imageKeyPrefix, double ratio, boolean selectedHighlight, boolean autoPlay, PeltedorParam peltedor, String peltedorLabel, PageLayoutConstructor imageLoader, ThemeSelectionListener listener, boolean hasPeltedorHeader) {
        this.categoryName = categoryName;
        this.themes = themes;
        this.imageKeyPrefix = imageKeyPrefix;
        this.ratio = ratio;
        this.selectedHighlight = selectedHighlight;
        this.peltedor = peltedor;
        this.autoPlay = autoPlay;
        this.peltedorLabel = peltedorLabel;
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.hasPeltedorHeader = hasPeltedorHeader;
    }

    @Override
    public int getItemCount() {
        // Header plus footer cells that keep the two-column grid even
        int count = themes.size();
        // With 4 themes the count is 6: the header, 4 themes and 1 footer. With 5 themes it is 8:
        // the header, 5 themes and 2 footers. With no themes, only the header and one footer
        // remain.
        if (count % 2 == 0) {
            return count + 2;
        } else {
            return count + 3;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 2;
        // Every position after the last theme is a footer, however many footers there are.
        if (position >= (themes.size() + 1)) return 3;
        return 1;
    }

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseImageViewHolder viewHolder = null;

        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(StyleIds.themeItem, parent, false);
                viewHolder = new ThemeViewHolder(view);
                break;

            // This adapter is the holder's listener, so onLoaded and onActionClicked arrive here.
            // It uses peltedor.mEnabled as given and does not check the token.
            case 2:
                if (peltedorView != null) {
                    peltedorView = null;
                }
                View viewPeltedor = LayoutInflater.from(parent.getContext())
                        .inflate(StyleIds.peltedorHeader, parent, false);

                // Unlike CategoryListAdapter, which always passes true, this passes
                // hasPeltedorHeader as the last argument.
                peltedorView = new PeltedorViewHolder(viewPeltedor, peltedor.mToken, peltedor.mGroupId, peltedorLabel, peltedor.mEnabled, autoPlay, this, hasPeltedorHeader);

                viewHolder = peltedorView;

                break;

            case 3:
                View layView = LayoutInflater.from(parent.getContext())
                        .inflate(StyleIds.listFooter, parent, false);
                viewHolder = new BaseImageViewHolder(layView);
                break;
            default:

                break;
        }

        return viewHolder;
    }

    /**
     * A failure clears mEnabled on the PeltedorParam object. PageCoverListAdapter passes that same
     * object to every page, so headers created later on any page see it disabled.
     */
    @Override
    public void onLoaded(boolean result, String s) {
        // Both branches end by notifying position 0, the header. On success, the listener hears of
        // it only while mEnabled is still set.
        if (result) {
            if ((listener != null)) {
                if (peltedor.mEnabled)
                    listener.onPeltedorLoaded(result, s);
            }
        } else {
            peltedor.mEnabled = false;
        }

        notifyItemChanged(0);
    }

    @Override
    public void onActionClicked(String s) {
        // Unlike onLoaded, this call does not check listener for null.
        listener.onPeltedorEvent(s);
    }

    // Binds a theme cell and reports whether it shows the selected theme.
    @Override
    public boolean bindItem(BaseImageViewHolder holder, int itemPosition) {
        int viewType = getItemViewType(itemPosition);
        if (viewType == 1) {
            int numThemes = themes.size();
            int position = toThemeIndex(itemPosition);
            // Guards the list lookup; position 1 gives theme index 0.
            if (numThemes > 0 && position < numThemes) {
                AlbumTheme theme = themes.get(position);
                ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
                themeViewHolder.bind(theme, imageKeyPrefix, ratio, selectedHighlight, imageLoader);
                // Objects.equals accepts a null on either side for the category names. The theme
                // id must not be null, since equals is called on it, and a null selected theme
                // name never matches.
                if (Objects.equals(categoryName, listener.getSelectedCategoryName()) &&
                        theme.getId().equals(listener.getSelectedThemeName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSelectable(BaseImageViewHolder holder) {
        // Only theme cells whose theme has no disabled text can be selected; header and footer
        // cells never can.
        if (holder instanceof ThemeViewHolder) {
            return ((ThemeViewHolder) holder).isPremium();
        }

        return false;
    }

    @Override
    public void onItemSelected(BaseImageViewHolder holder) {
        // The base class runs first; then the listener looks up the tapped theme by id and
        // refreshes the highlights.
        super.onItemSelected(holder);
        if (holder instanceof ThemeViewHolder) {
            listener.selectTheme(categoryName, ((ThemeViewHolder) holder).getThemeName());
        }
    }

    /**
     * Theme index 0 is at item position 1, because the header takes position 0.
     */
    public int toItemPosition(int themeIndex) {
        return themeIndex + 1;
    }

    public int toThemeIndex(int itemPosition) {
        // Positions 0 and 1 both map to theme index 0; any other position p maps to p - 1, so -1
        // maps to -2.
        if (itemPosition == 0) return itemPosition;
        else return itemPosition - 1;
    }

    public static class ThemeViewHolder extends BaseImageViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public PercentFrameLayoutExt imageContainer;
        public RatioRelativeLayout ratioLayout;
        public View highlightView;
        public ImageView imageView;
        public String themeName;
        public boolean premium;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(LupaGroupResourceIds.themeTitle);

            imageContainer = itemView.findViewById(LupaGroupResourceIds.themeImageContainer);
            ratioLayout = itemView.findViewById(LupaGroupResourceIds.themeRatioLayout);

            highlightView = itemView.findViewById(LupaGroupResourceIds.themeHighlight);

            subtitleView = itemView.findViewById(LupaGroupResourceIds.themeSubtitle);

            imageView = itemView.findViewById(LupaGroupResourceIds.themeImage);
        }

        /**
         * Resets every view from the theme, because holders are reused for different themes.
         */
        public void bind(AlbumTheme theme, String keyPrefix, double ratio, boolean selectedHighlight,
                      PageLayoutConstructor imageLoader) {
            this.themeName = theme.getId();
            // A theme counts as premium, and so selectable, exactly when it has no disabled text;
            // the same test hides the subtitle.
            this.premium = theme.hasNoDisabledText();
            titleView.setText(theme.getDisplayName());
            ratioLayout.setAspectRatio(ratio, 0);

            Resources resources = itemView.getResources();
            // selectedHighlight chooses the placeholder: previewRtl when true, otherwise
            // previewLtr. PageCoverListAdapter passes its isRtl flag in this slot.
            int drawableId = selectedHighlight ?
                    DrawableIds.previewRtl : DrawableIds.previewLtr;
            imageView.setImageDrawable(resources.getDrawable(drawableId));

            // imageLoader builds the theme preview into imageContainer from its preview data and
            // front rectangle, and then a new layout pass is requested.
            imageLoader.createPageLayoutNoHoles(PageLayoutConstructor.PageLayoutParams.createPreview(itemView.getContext(), keyPrefix, theme.getPreview(), ThemeViewHolder.class.getSimpleName()),
                    imageContainer, theme.getPreview(), theme.getPreview().getFrontRect(), 0);
            imageContainer.requestLayout();

            if (theme.hasNoDisabledText()) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(theme.getDisabledText());
                subtitleView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // A selected cell shows the highlight and insets ratioLayout on all four sides by the
            // selectedThemeMargin dimension; an unselected cell uses 0 margins. INVISIBLE keeps
            // the highlight's space in the layout.
            int margin = 0;
            if (selected) {
                margin = itemView.getResources().getDimensionPixelSize(DimenIds.selectedThemeMargin);
                highlightView.setVisibility(View.VISIBLE);
            } else {
                highlightView.setVisibility(View.INVISIBLE);
            }
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ratioLayout.getLayoutParams();
            layoutParams.setMargins(margin, margin, margin, margin);
            // Setting the layout params again makes the new margins take effect.
            ratioLayout.setLayoutParams(layoutParams);
        }
        public String getThemeName() {
            return themeName;
        }
        public boolean isPremium() {
            return premium;
        }
    }
}

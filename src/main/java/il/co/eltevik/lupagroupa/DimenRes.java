package il.co.eltevik.lupagroupa;

/**
 * Dimension resource ids the screens use, valued from R.
 */
public final class DimenRes {
    public static final int album_cover_padding = R.dimen.album_cover_padding;
    public static final int badge_icon_size = R.dimen.badge_icon_size;
    public static final int cover_theme_list_offset = R.dimen.cover_theme_list_offset;
    public static final int dropBorderWidth = R.dimen.dropBorderWidth;
    public static final int footerMarginEnd = R.dimen.footerMarginEnd;
    public static final int order_icon_size = R.dimen.order_icon_size;
    public static final int ordered_icon_size = R.dimen.ordered_icon_size;
    public static final int selected_image_margin = R.dimen.selected_image_margin;
    public static final int stackPanelWidth = R.dimen.stackPanelWidth;
    public static final int textOptionsButtonSize = R.dimen.textOptionsButtonSize;
    public static final int toolbarHeight = R.dimen.toolbarHeight;
}

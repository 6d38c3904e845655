package il.co.eltevik.lupagroupa;

/**
 * Resource ids the screens use, valued from R.
 */
public final class DrawableRes {
    public static final int classic_ltr_back = R.drawable.classic_ltr_back;
    public static final int classic_ltr_front = R.drawable.classic_ltr_front;
    public static final int classic_rtl_back = R.drawable.classic_rtl_back;
    public static final int classic_rtl_front = R.drawable.classic_rtl_front;
    public static final int cover_theme_selected = R.drawable.cover_theme_selected;
    public static final int cover_theme_unselected = R.drawable.cover_theme_unselected;
    public static final int direction_mark_off = R.drawable.direction_mark_off;
    public static final int direction_mark_on = R.drawable.direction_mark_on;
    public static final int icArrowDown = R.drawable.ic_arrow_down;
    public static final int icArrowUp = R.drawable.ic_arrow_up;
    public static final int icImagesTab = R.drawable.ic_images_tab;
    public static final int icImagesTabSelected = R.drawable.ic_images_tab_selected;
    public static final int icLayoutsTab = R.drawable.ic_layouts_tab;
    public static final int icLayoutsTabSelected = R.drawable.ic_layouts_tab_selected;
    public static final int icTextOptions = R.drawable.ic_text_options;
    public static final int icTextTab = R.drawable.ic_text_tab;
    public static final int icTextTabSelected = R.drawable.ic_text_tab_selected;
    public static final int icZoomIn = R.drawable.ic_zoom_in;
    public static final int icZoomOut = R.drawable.ic_zoom_out;
    public static final int ic_album_empty = R.drawable.ic_album_empty;
    public static final int ic_album_placeholder = R.drawable.ic_album_placeholder;
    public static final int ic_badge_bundle = R.drawable.ic_badge_bundle;
    public static final int ic_badge_haggadah = R.drawable.ic_badge_haggadah;
    public static final int ic_badge_public = R.drawable.ic_badge_public;
    public static final int ic_badge_public_mine = R.drawable.ic_badge_public_mine;
    public static final int ic_cover_overlay = R.drawable.ic_cover_overlay;
    public static final int ic_cover_overlay_hardcover = R.drawable.ic_cover_overlay_hardcover;
    public static final int ic_lock = R.drawable.ic_lock;
    public static final int ic_make_private = R.drawable.ic_make_private;
    public static final int ic_make_public = R.drawable.ic_make_public;
    public static final int ic_order = R.drawable.ic_order;
    public static final int ic_ordered = R.drawable.ic_ordered;
    public static final int ic_unlock = R.drawable.ic_unlock;
    public static final int iconBack = R.drawable.icon_back;
    public static final int iconMenu = R.drawable.icon_menu;
    public static final int panoramic_ltr_back = R.drawable.panoramic_ltr_back;
    public static final int panoramic_ltr_front = R.drawable.panoramic_ltr_front;
    public static final int panoramic_rtl_back = R.drawable.panoramic_rtl_back;
    public static final int panoramic_rtl_front = R.drawable.panoramic_rtl_front;
    public static final int square_ltr_back = R.drawable.square_ltr_back;
    public static final int square_ltr_front = R.drawable.square_ltr_front;
    public static final int square_rtl_back = R.drawable.square_rtl_back;
    public static final int square_rtl_front = R.drawable.square_rtl_front;
}

package il.co.eltevik.lupagroupa;

/**
 * Colour resource ids the screens use, valued from R.
 */
public final class ColorRes {
    public static final int album_empty_background = R.color.album_empty_background;
    public static final int album_placeholder_background = R.color.album_placeholder_background;
    public static final int count_clickable = R.color.count_clickable;
    public static final int count_plain = R.color.count_plain;
    public static final int direction_selected = R.color.direction_selected;
    public static final int direction_unselected = R.color.direction_unselected;
    public static final int dropBorder = R.color.dropBorder;
    public static final int lock_active = R.color.lock_active;
    public static final int lock_inactive = R.color.lock_inactive;
    public static final int snapshotBackground = R.color.snapshotBackground;
    public static final int tabText = R.color.tabText;
    public static final int tabTextSelected = R.color.tabTextSelected;
}

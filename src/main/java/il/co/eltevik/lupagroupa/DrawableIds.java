package il.co.eltevik.lupagroupa;

/**
 * Public static non-final fields, so these values can be reassigned at runtime.
 */
public final class DrawableIds {
    public static int drawableFirst = 2130837504;
    public static int drawableSecond = 2130837505;
    public static int drawableThird = 2130837506;
    public static int drawableFourth = 2130837507;
    public static final int circle_background_dissabled = R.drawable.circle_background_dissabled;
    public static final int circle_background_enabled = R.drawable.circle_background_enabled;
    public static final int circle_background_warn = R.drawable.circle_background_warn;
    public static final int ic_add = R.drawable.ic_add;
    public static final int ic_delete = R.drawable.ic_delete;
    public static final int ic_full = R.drawable.ic_full;
    public static final int ic_shuffle = R.drawable.ic_shuffle;
    public static final int image_not_available = R.drawable.image_not_available;
    public static final int optionSelected = R.drawable.option_selected;
    public static final int optionUnselected = R.drawable.option_unselected;
    public static final int option_selected = R.drawable.option_selected;
    public static final int option_unselected = R.drawable.option_unselected;
    public static final int tileSampleFirst = R.drawable.tile_sample_first;
    public static final int tileSampleFourth = R.drawable.tile_sample_fourth;
    public static final int tileSampleSecond = R.drawable.tile_sample_second;
    public static final int tileSampleThird = R.drawable.tile_sample_third;
}

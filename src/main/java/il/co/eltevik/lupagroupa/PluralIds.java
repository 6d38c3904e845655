package il.co.eltevik.lupagroupa;

/**
 * Plural string resource ids, valued from R.
 */
public final class PluralIds {
    public static final int image_count = R.plurals.image_count;
    public static final int selected = R.plurals.selected;
    public static final int some_photos_in_stack = R.plurals.some_photos_in_stack;
}

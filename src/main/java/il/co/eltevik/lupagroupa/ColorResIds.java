package il.co.eltevik.lupagroupa;

/**
 * Colour resource ids, valued from R.
 */
public final class ColorResIds {
    public static final int dialogBackground = R.color.dialogBackground;
}

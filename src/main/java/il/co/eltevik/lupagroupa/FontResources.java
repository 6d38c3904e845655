package il.co.eltevik.lupagroupa;

/**
 * Font resource ids, valued from R.
 */
public final class FontResources {
    public static final int opensans = R.font.opensans;
    public static final int opensans2 = R.font.opensans2;
}

package il.co.eltevik.lupagroupa;

/**
 * Public static non-final fields, so these values can be reassigned at runtime.
 */
public final class DrawableIds {
    public static int drawableFirst = 2130837504;
    public static int drawableSecond = 2130837505;
    public static int drawableThird = 2130837506;
    public static int drawableFourth = 2130837507;
}

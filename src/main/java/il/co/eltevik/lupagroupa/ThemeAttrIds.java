/*
 * Holds int resource ids: six mutable static values set directly in code, and two final animation
 * ids taken from R.anim for slide in and slide out.
 */
package il.co.eltevik.lupagroupa;

public final class ThemeAttrIds {
    public static int themeAttrFirst = 2130771999;
    public static int themeAttrSecond = 2130772000;
    public static int themeAttrThird = 2130772018;
    public static int themeAttrFourth = 2130772019;
    public static int themeAttrFifth = 2130772023;
    public static int themeAttrSixth = 2130772024;
    public static final int slideIn = R.anim.slide_in;
    public static final int slideOut = R.anim.slide_out;
}

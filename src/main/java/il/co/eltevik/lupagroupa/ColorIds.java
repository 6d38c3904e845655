package il.co.eltevik.lupagroupa;

/**
 * Int id constants. They are static but not final, so they can be reassigned at runtime. The
 * compiler also does not inline them as constant expressions where they are used, so every read
 * sees the current value.
 */
public final class ColorIds {
    public static int colorUpperA = 2131100731;
    public static int colorUpperB = 2131100733;
    public static int colorUpperC = 2131100739;
    public static int colorUpperD = 2131100740;
    public static int colorUpperE = 2131100741;
    public static int colorA = 2131099677;
    public static int colorB = 2131099678;
    public static int colorC = 2131099679;
    public static int colorD = 2131099687;
    public static int colorE = 2131099701;
    public static int colorF = 2131099705;
    public static int colorG = 2131099707;
    public static int colorH = 2131099723;
    public static int colorI = 2131099789;
    public static int colorJ = 2131099795;
    public static int colorK = 2131099796;
    public static int colorL = 2131099813;
    public static int colorM = 2131099835;
    public static int colorN = 2131099837;
    public static int colorO = 2131099838;
    public static int colorP = 2131099841;
    public static int colorQ = 2131100682;
    public static int colorR = 2131100691;
    public static int colorS = 2131100692;
    public static int colorT = 2131100713;
    public static int colorU = 2131100714;
    public static int colorV = 2131100715;
    public static int colorW = 2131100716;
    public static int colorX = 2131100719;
    public static int colorY = 2131100728;
    public static int colorZ = 2131100730;
}

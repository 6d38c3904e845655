/*
 * Gathers colour-related identifiers in one class: a block of mutable static int fields set to
 * fixed literals, followed by final constants that copy R.color and R.attr values.
 */
package il.co.eltevik.lupagroupa;

public final class ColorIds {
    /**
     * These literal fields are not final, so any code can reassign them at runtime, and readers
     * get whatever value was last stored. Unlike final fields, they are not compile-time constants
     * and cannot be used as switch case labels.
     */
    public static int colorUpperA = 2131100731;
    public static int colorUpperB = 2131100733;
    public static int colorUpperC = 2131100739;
    public static int colorUpperD = 2131100740;
    public static int colorUpperE = 2131100741;
    /**
     * A second block of mutable literal fields, lettered A to Z; the same rules as the block above
     * apply.
     */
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
    /**
     * The final fields from here on copy values from R. Some come from R.attr rather than R.color,
     * and those must be resolved through the current theme, not read as a colour resource.
     */
    public static final int BACKGROUND_HIGHLIGHT = R.attr.BACKGROUND_HIGHLIGHT;
    public static final int HOTSPOT = R.attr.HOTSPOT;
    public static final int MAIN_BACKGROUND = R.attr.MAIN_BACKGROUND;
    public static final int bullet = R.color.bullet;
    public static final int buttonDisabledTint = R.color.buttonDisabledTint;
    public static final int buttonEnabledTint = R.color.buttonEnabledTint;
    public static final int categoryDefault = R.color.categoryDefault;
    public static final int categorySelected = R.color.categorySelected;
    public static final int categoryUnselected = R.color.categoryUnselected;
    public static final int colorForbidden = R.color.colorForbidden;
    public static final int colorSelected = R.color.colorSelected;
    public static final int colorUnselected = R.color.colorUnselected;
    public static final int density_image_inactive = R.color.density_image_inactive;
    public static final int density_image_off = R.color.density_image_off;
    public static final int density_image_on = R.color.density_image_on;
    public static final int density_text_disabled = R.color.density_text_disabled;
    public static final int density_text_normal = R.color.density_text_normal;
    public static final int density_text_warn = R.color.density_text_warn;
    public static final int dropBorder = R.color.dropBorder;
    /**
     * Another theme attribute mixed in among the colour resources; it must be resolved through the
     * theme like the R.attr entries above.
     */
    public static final int flipPageBackground = R.attr.flipPageBackground;
    public static final int format_description_text = R.color.format_description_text;
    public static final int format_description_warn_text = R.color.format_description_warn_text;
    public static final int layout_preview_background = R.color.layout_preview_background;
    public static final int layout_preview_selected = R.color.layout_preview_selected;
    public static final int license_chapter_text = R.color.license_chapter_text;
    public static final int license_section_text = R.color.license_section_text;
    public static final int linkColor = R.color.linkColor;
    public static final int menuLine = R.color.menuLine;
    public static final int menuText = R.color.menuText;
    public static final int pageDropBorder = R.color.pageDropBorder;
    public static final int radio_icon_off = R.color.radio_icon_off;
    public static final int radio_icon_on = R.color.radio_icon_on;
    public static final int radio_icon_warn = R.color.radio_icon_warn;
    public static final int textPrimary = R.color.textPrimary;
    public static final int tileFrameEndColor = R.color.tileFrameEndColor;
    public static final int tileFrameStartColor = R.color.tileFrameStartColor;
    /**
     * Both tile title entries are theme attributes, unlike the R.color tile frame entries just
     * above them.
     */
    public static final int tileTitleSelected = R.attr.tileTitleSelected;
    public static final int tileTitleUnselected = R.attr.tileTitleUnselected;
    public static final int tutorialBackground = R.color.tutorialBackground;
    /**
     * Copies R.attr.linkTextColor, a theme attribute, even though the neighbouring linkColor entry
     * is a plain colour resource.
     */
    public static final int z = R.attr.linkTextColor;
}

/*
 * Collects dimension identifiers under one class: mutable static int fields holding fixed
 * literals, then final constants copying R.dimen entries for toolbars, lists, stacks, flip
 * controls, licence text and margins.
 */
package il.co.eltevik.lupagroupa;

public final class DimenIds {

    /**
     * These fields are not final, so code anywhere can overwrite them, and each read returns the
     * latest stored value. They are not compile-time constants, so they cannot serve as switch
     * case labels.
     */
    public static int dimenUpperA = 2131165507;
    public static int dimenUpperB = 2131165513;
    public static int dimenUpperC = 2131165514;
    public static int dimenUpperD = 2131165515;
    public static int dimenUpperE = 2131165516;
    public static int dimenUpperF = 2131165517;
    public static int dimenUpperG = 2131165518;
    public static int dimenUpperH = 2131165519;
    public static int dimenUpperI = 2131165520;
    public static int dimenUpperJ = 2131166415;
    public static int dimenUpperK = 2131166416;
    public static int dimenUpperL = 2131166504;
    public static int dimenUpperM = 2131166530;
    /**
     * A second block of mutable literal fields, lettered A to Z, with the same reassignment rules
     * as the block above.
     */
    public static int dimenA = 2131165269;
    public static int dimenB = 2131165270;
    public static int dimenC = 2131165271;
    public static int dimenD = 2131165272;
    public static int dimenE = 2131165273;
    public static int dimenF = 2131165307;
    public static int dimenG = 2131165308;
    public static int dimenH = 2131165309;
    public static int dimenI = 2131165310;
    public static int dimenJ = 2131165311;
    public static int dimenK = 2131165312;
    public static int dimenL = 2131165313;
    public static int dimenM = 2131165316;
    public static int dimenN = 2131165319;
    public static int dimenO = 2131165324;
    public static int dimenP = 2131165330;
    public static int dimenQ = 2131165356;
    public static int dimenR = 2131165418;
    public static int dimenS = 2131165419;
    public static int dimenT = 2131165462;
    public static int dimenU = 2131165463;
    public static int dimenV = 2131165464;
    public static int dimenW = 2131165466;
    public static int dimenX = 2131165467;
    public static int dimenY = 2131165469;
    public static int dimenZ = 2131165476;
    /**
     * From here on every field is final and copies an R.dimen identifier. Each is a resource id,
     * not a size; callers must pass it to Resources methods such as getDimensionPixelSize to get
     * pixels for the current configuration.
     */
    public static final int actionBarHeight = R.dimen.actionBarHeight;
    public static final int albumChooseImageMargin = R.dimen.albumChooseImageMargin;
    public static final int bottom_sheet_stack_selected_margin = R.dimen.bottom_sheet_stack_selected_margin;
    public static final int bottom_toolbar_height_m = R.dimen.bottom_toolbar_height_m;
    public static final int cover_cell_margin = R.dimen.cover_cell_margin;
    public static final int density_list_footer_height = R.dimen.density_list_footer_height;
    public static final int density_list_header_height = R.dimen.density_list_header_height;
    public static final int density_list_margin = R.dimen.density_list_margin;
    public static final int dropBorderWidth = R.dimen.dropBorderWidth;
    /**
     * The single and double variants of the flip control height and bottom margin are separate
     * resources; which one applies is decided wherever they are read.
     */
    public static final int flipControlHeightDouble = R.dimen.flipControlHeightDouble;
    public static final int flipControlHeightSingle = R.dimen.flipControlHeightSingle;
    public static final int flipMargin = R.dimen.flipMargin;
    public static final int flipMarginBottomDouble = R.dimen.flipMarginBottomDouble;
    public static final int flipMarginBottomSingle = R.dimen.flipMarginBottomSingle;
    public static final int footerHeight = R.dimen.footerHeight;
    public static final int galleryEdgeSize = R.dimen.galleryEdgeSize;
    public static final int headerHeight = R.dimen.headerHeight;
    public static final int layout_preview_padding = R.dimen.layout_preview_padding;
    public static final int layout_preview_padding_selected = R.dimen.layout_preview_padding_selected;
    public static final int license_chapter_margin_bottom = R.dimen.license_chapter_margin_bottom;
    public static final int license_chapter_margin_top = R.dimen.license_chapter_margin_top;
    /**
     * The licence text sizes are dimension resources too, so they scale with the resource
     * configuration, not with these fields.
     */
    public static final int license_chapter_text_size = R.dimen.license_chapter_text_size;
    public static final int license_section_margin_bottom = R.dimen.license_section_margin_bottom;
    public static final int license_section_margin_top = R.dimen.license_section_margin_top;
    public static final int license_section_text_size = R.dimen.license_section_text_size;
    public static final int listHeaderHeight = R.dimen.listHeaderHeight;
    public static final int listHeightOffset = R.dimen.listHeightOffset;
    public static final int pageCountLabelHeight = R.dimen.pageCountLabelHeight;
    public static final int pageDropBorderWidth = R.dimen.pageDropBorderWidth;
    public static final int progress_height = R.dimen.progress_height;
    public static final int screenMargin = R.dimen.screenMargin;
    public static final int selectedSkinPadding = R.dimen.selectedSkinPadding;
    public static final int selectedThemeMargin = R.dimen.selectedThemeMargin;
    public static final int selectionMargin = R.dimen.selectionMargin;
    public static final int sheetContentTopMargin = R.dimen.sheetContentTopMargin;
    public static final int sheetHeaderHeight = R.dimen.sheetHeaderHeight;
    public static final int snackbarMargin = R.dimen.snackbarMargin;
    public static final int stack_empty_height = R.dimen.stack_empty_height;
    public static final int stack_grid_top = R.dimen.stack_grid_top;
    public static final int stack_image_gap = R.dimen.stack_image_gap;
    public static final int stack_padding = R.dimen.stack_padding;
    public static final int stack_panel_padding_columns = R.dimen.stack_panel_padding_columns;
    public static final int stack_panel_padding_rows = R.dimen.stack_panel_padding_rows;
    public static final int stack_toolbar_height = R.dimen.stack_toolbar_height;
    public static final int stack_update_left_toolbar_width = R.dimen.stack_update_left_toolbar_width;
    public static final int tileListMargin = R.dimen.tileListMargin;
    public static final int top_with_toolbar = R.dimen.top_with_toolbar;
}

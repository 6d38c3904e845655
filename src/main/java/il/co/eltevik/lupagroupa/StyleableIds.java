package il.co.eltevik.lupagroupa;

/**
 * Styleable attribute arrays and indices of the custom views, valued from R.
 */
public final class StyleableIds {
    public static final int ratioLayoutAspectRatio = R.styleable.ratioLayoutAttrs_ratioLayoutAspectRatio;
    public static final int[] ratioLayoutAttrs = R.styleable.ratioLayoutAttrs;
    public static final int ratioLayoutSizeLimit = R.styleable.ratioLayoutAttrs_ratioLayoutSizeLimit;
    public static final int[] roundProgressAttrs = R.styleable.roundProgressAttrs;
    public static final int roundProgressColor = R.styleable.roundProgressAttrs_roundProgressColor;
    public static final int roundProgressStrokeWidth = R.styleable.roundProgressAttrs_roundProgressStrokeWidth;
    public static final int roundProgressTextSize = R.styleable.roundProgressAttrs_roundProgressTextSize;
    public static final int roundProgressTrackColor = R.styleable.roundProgressAttrs_roundProgressTrackColor;
    public static final int[] rulerViewAttrs = R.styleable.rulerViewAttrs;
    public static final int rulerViewDotRadius = R.styleable.rulerViewAttrs_rulerViewDotRadius;
    public static final int rulerViewDotSpacing = R.styleable.rulerViewAttrs_rulerViewDotSpacing;
    public static final int rulerViewHighlightColor = R.styleable.rulerViewAttrs_rulerViewHighlightColor;
    public static final int rulerViewTextSize = R.styleable.rulerViewAttrs_rulerViewTextSize;
    public static final int rulerViewTickColor = R.styleable.rulerViewAttrs_rulerViewTickColor;
    public static final int rulerViewTickCount = R.styleable.rulerViewAttrs_rulerViewTickCount;
}

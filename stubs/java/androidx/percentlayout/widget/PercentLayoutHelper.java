package androidx.percentlayout.widget;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

/**
 * Stand-in for AndroidX percentlayout's PercentLayoutHelper (androidx.percentlayout:percentlayout,
 * which no registry here serves): before measuring, each child's size and margins are set from
 * its percentages of the parent, and put back after layout. Only the members the app uses.
 */
public class PercentLayoutHelper {
    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /**
     * Reads width and height leniently: a percent layout may leave them out.
     */
    public static void fetchWidthAndHeight(ViewGroup.LayoutParams params, TypedArray array,
                                           int widthAttr, int heightAttr) {
        params.width = array.getLayoutDimension(widthAttr, 0);
        params.height = array.getLayoutDimension(heightAttr, 0);
    }

    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec)
                - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec)
                - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            View view = host.getChildAt(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            PercentLayoutInfo info = infoOf(params);
            if (info != null) {
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    info.fillMarginLayoutParams(view, (ViewGroup.MarginLayoutParams) params,
                            widthHint, heightHint);
                } else {
                    info.fillLayoutParams(params, widthHint, heightHint);
                }
            }
        }
    }

    private static PercentLayoutInfo infoOf(ViewGroup.LayoutParams params) {
        return params instanceof PercentLayoutParams ? ((PercentLayoutParams) params).getPercentLayoutInfo() : null;
    }

    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            PercentLayoutInfo info = infoOf(params);
            if (info != null) {
                info.restoreLayoutParams(params);
            }
        }
    }

    /**
     * Gives a percent-sized child that came out too small its wrap_content size; true when the
     * parent must measure again.
     */
    public boolean handleMeasuredStateTooSmall() {
        boolean needsSecondMeasure = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View view = host.getChildAt(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            PercentLayoutInfo info = infoOf(params);
            if (info != null) {
                if (info.widthPercent >= 0 && info.preservedWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                        && (view.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    needsSecondMeasure = true;
                }
                if (info.heightPercent >= 0 && info.preservedHeight == ViewGroup.LayoutParams.WRAP_CONTENT
                        && (view.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    needsSecondMeasure = true;
                }
            }
        }
        return needsSecondMeasure;
    }

    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * Percentages as fractions of the parent; a negative value means unset.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        public float startMarginPercent = -1f;
        public float endMarginPercent = -1f;
        public float aspectRatio = -1f;

        private int preservedWidth;
        private int preservedHeight;
        private int preservedLeft;
        private int preservedTop;
        private int preservedRight;
        private int preservedBottom;
        private int preservedStart;
        private int preservedEnd;

        public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            preservedWidth = params.width;
            preservedHeight = params.height;
            boolean widthNotSet = params.width == 0 && widthPercent < 0;
            boolean heightNotSet = params.height == 0 && heightPercent < 0;
            if (widthPercent >= 0) {
                params.width = Math.round(widthHint * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(heightHint * heightPercent);
            }
            if (aspectRatio >= 0) {
                if (widthNotSet) {
                    params.width = Math.round(params.height * aspectRatio);
                }
                if (heightNotSet) {
                    params.height = Math.round(params.width / aspectRatio);
                }
            }
        }

        public void fillMarginLayoutParams(View view, ViewGroup.MarginLayoutParams params,
                                           int widthHint, int heightHint) {
            fillLayoutParams(params, widthHint, heightHint);
            preservedLeft = params.leftMargin;
            preservedTop = params.topMargin;
            preservedRight = params.rightMargin;
            preservedBottom = params.bottomMargin;
            preservedStart = MarginLayoutParamsCompat.getMarginStart(params);
            preservedEnd = MarginLayoutParamsCompat.getMarginEnd(params);
            if (leftMarginPercent >= 0) {
                params.leftMargin = Math.round(widthHint * leftMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(heightHint * topMarginPercent);
            }
            if (rightMarginPercent >= 0) {
                params.rightMargin = Math.round(widthHint * rightMarginPercent);
            }
            if (bottomMarginPercent >= 0) {
                params.bottomMargin = Math.round(heightHint * bottomMarginPercent);
            }
            boolean relative = false;
            if (startMarginPercent >= 0) {
                MarginLayoutParamsCompat.setMarginStart(params, Math.round(widthHint * startMarginPercent));
                relative = true;
            }
            if (endMarginPercent >= 0) {
                MarginLayoutParamsCompat.setMarginEnd(params, Math.round(widthHint * endMarginPercent));
                relative = true;
            }
            if (relative && view != null) {
                MarginLayoutParamsCompat.resolveLayoutDirection(params, ViewCompat.getLayoutDirection(view));
            }
        }

        public void restoreLayoutParams(ViewGroup.LayoutParams params) {
            params.width = preservedWidth;
            params.height = preservedHeight;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = preservedLeft;
                margins.topMargin = preservedTop;
                margins.rightMargin = preservedRight;
                margins.bottomMargin = preservedBottom;
                MarginLayoutParamsCompat.setMarginStart(margins, preservedStart);
                MarginLayoutParamsCompat.setMarginEnd(margins, preservedEnd);
            }
        }
    }
}

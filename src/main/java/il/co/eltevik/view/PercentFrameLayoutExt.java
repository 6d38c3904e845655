/*
 * Percent-based frame layout whose children use its own layout params and percent info. Inflated
 * params parse the percent attributes into a PercentLayoutInfo whose margin percents start as NaN,
 * and that info applies the margins itself in fillMarginLayoutParams. Each measure pass has
 * percentHelper rewrite the children's params from their percents before measuring, and each
 * layout pass restores the saved originals afterwards, so the next pass starts again from the
 * declared values.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import il.co.eltevik.lupagroupa.R;

public class PercentFrameLayoutExt extends PercentFrameLayout {
    /**
     * Shared by onMeasure and onLayout: adjustChildren saves and rewrites child params and
     * restoreOriginalParams undoes that, so the two calls must stay paired.
     */
    public final PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public PercentFrameLayoutExt(Context context) {
        super(context);
    }

    public PercentFrameLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Must follow super.onLayout, since the children are placed with the adjusted params.
        this.percentHelper.restoreOriginalParams();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper call comes before measuring. When percentHelper.handleMeasuredStateTooSmall() returns true,
        // super.onMeasure runs a second time, so children can be measured twice per pass.
        this.percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public PercentFrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get this class's params, so their percents go through the
        // NaN-aware info below.
        return new PercentFrameLayoutExt.PercentLayoutParams(this.getContext(), attrs);
    }

    @Override
    public PercentFrameLayout.LayoutParams generateDefaultLayoutParams() {
        // -1 is MATCH_PARENT, so default params fill the parent both ways. percentInfo stays null
        // until getPercentLayoutInfo() is called.
        return new PercentFrameLayoutExt.PercentLayoutParams(-1, -1);
    }

    /**
     * Percent info that applies the six margin percents itself instead of leaving them to the
     * superclass.
     */
    public static class PercentLayoutInfo extends PercentLayoutHelper.PercentLayoutInfo {
        public PercentLayoutInfo() {
            // NaN marks the six margin percents as unset. Unset ones leave the matching margin untouched
            // in fillMarginLayoutParams().
            this.leftMarginPercent = Float.NaN;
            this.topMarginPercent = Float.NaN;
            this.rightMarginPercent = Float.NaN;
            this.bottomMarginPercent = Float.NaN;
            this.startMarginPercent = Float.NaN;
            this.endMarginPercent = Float.NaN;
        }

        @Override
        public void fillMarginLayoutParams(View view, ViewGroup.MarginLayoutParams marginLayoutParams, int widthHint, int heightHint) {
            float leftMargin = this.leftMarginPercent;
            float topMargin = this.topMarginPercent;
            float rightMargin = this.rightMarginPercent;
            float bottomMargin = this.bottomMarginPercent;
            float startMargin = this.startMarginPercent;
            float endMargin = this.endMarginPercent;
            // Each margin percent is set to -1 for the superclass call and restored right after
            // it; the superclass still sizes the view from widthPercent, heightPercent and
            // aspectRatio and records the original margins, but with -1 it changes no margin.
            this.leftMarginPercent = -1.0F;
            this.topMarginPercent = -1.0F;
            this.rightMarginPercent = -1.0F;
            this.bottomMarginPercent = -1.0F;
            this.startMarginPercent = -1.0F;
            this.endMarginPercent = -1.0F;
            super.fillMarginLayoutParams(view, marginLayoutParams, widthHint, heightHint);
            this.leftMarginPercent = leftMargin;
            this.topMarginPercent = topMargin;
            this.rightMarginPercent = rightMargin;
            this.bottomMarginPercent = bottomMargin;
            this.startMarginPercent = startMargin;
            this.endMarginPercent = endMargin;
            boolean isChanged = false;
            if (!Float.isNaN(leftMargin)) {
                // Each fraction is scaled by the given size. Example: left 0.1 with widthHint 360
                // gives a left margin of 36. Left and right scale by width, top and bottom by height,
                // and start and end by width.
                marginLayoutParams.leftMargin = Math.round((float) widthHint * this.leftMarginPercent);
            }

            // Top and bottom scale by heightHint. Example: top 0.05 with heightHint 800 gives 40.
            if (!Float.isNaN(this.topMarginPercent)) {
                marginLayoutParams.topMargin = Math.round((float) heightHint * this.topMarginPercent);
            }

            if (!Float.isNaN(this.rightMarginPercent)) {
                marginLayoutParams.rightMargin = Math.round((float) widthHint * this.rightMarginPercent);
            }

            if (!Float.isNaN(this.bottomMarginPercent)) {
                marginLayoutParams.bottomMargin = Math.round((float) heightHint * this.bottomMarginPercent);
            }

            if (!Float.isNaN(this.startMarginPercent)) {
                // Start and end are written through MarginLayoutParamsCompat and set isChanged for
                // the direction step below.
                MarginLayoutParamsCompat.setMarginStart(marginLayoutParams, Math.round((float) widthHint * this.startMarginPercent));
                isChanged = true;
            }

            if (!Float.isNaN(this.endMarginPercent)) {
                MarginLayoutParamsCompat.setMarginEnd(marginLayoutParams, Math.round((float) widthHint * this.endMarginPercent));
                isChanged = true;
            }

            // One more adjustment runs only when start or end was applied and a view is given.
            if (isChanged && view != null) {
                MarginLayoutParamsCompat.resolveLayoutDirection(marginLayoutParams, ViewCompat.getLayoutDirection(view));
            }

        }
    }

    /**
     * Layout params that carry this layout's own PercentLayoutInfo; the XML constructor fills it
     * only when at least one percent attribute is present.
     */
    public static class PercentLayoutParams extends PercentFrameLayout.LayoutParams {
        /**
         * Null until a percent attribute is parsed or getPercentLayoutInfo is called.
         */
        public PercentLayoutInfo percentInfo;

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray array = c.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
            // getFraction with base 1 yields the plain fraction, so 50% becomes 0.5. Width,
            // height, the all-sides margin and the aspect ratio use -1 to mark an absent
            // attribute, while the per-side margins use NaN.
            float baseWidthPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1.0F);
            PercentLayoutInfo result = null;
            // The info is created on the first percent attribute found; later attributes reuse it.
            if (baseWidthPercent != -1.0F) {
                result = new PercentLayoutInfo();
                result.widthPercent = baseWidthPercent;
            }

            float heightPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1.0F);
            if (heightPercent != -1.0F) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.heightPercent = heightPercent;
            }

            float marginPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginPercent, 1, 1, -1.0F);
            float startMarginPercent;
            float endPercent;
            if (marginPercent != -1.0F) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                // The all-sides margin sets left, top, right and bottom but not start or end, and
                // per-side attributes read later override it. Example: marginPercent 10% with
                // marginLeftPercent 5% gives left 0.05 and 0.1 on the other three sides.
                result.leftMarginPercent = marginPercent;
                result.topMarginPercent = marginPercent;
                result.rightMarginPercent = marginPercent;
                result.bottomMarginPercent = marginPercent;
            }

            // startMarginPercent and endPercent serve as scratch holders reused for each side;
            // this read is the left margin and the next one is the top.
            startMarginPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, Float.NaN);
            if (!Float.isNaN(startMarginPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.leftMarginPercent = startMarginPercent;
            }

            endPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, Float.NaN);
            if (!Float.isNaN(endPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.topMarginPercent = endPercent;
            }

            marginPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, Float.NaN);
            if (!Float.isNaN(marginPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.rightMarginPercent = marginPercent;
            }

            startMarginPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, Float.NaN);
            if (!Float.isNaN(startMarginPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.bottomMarginPercent = startMarginPercent;
            }

            // Start and end come only from their own attributes; without them they stay NaN and
            // are not applied.
            endPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginStartPercent, 1, 1, Float.NaN);
            if (!Float.isNaN(endPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.startMarginPercent = endPercent;
            }

            endPercent = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginEndPercent, 1, 1, Float.NaN);
            if (!Float.isNaN(endPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.endMarginPercent = endPercent;
            }

            float ratio = array.getFraction(R.styleable.PercentLayout_Layout_layout_aspectRatio, 1, 1, -1.0F);
            if (ratio != -1.0F) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.aspectRatio = ratio;
            }

            // Recycled before the result is stored; nothing is read from the array after this.
            array.recycle();
            this.percentInfo = result;
        }

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // An info built here has all six margin percents NaN, so no margin is changed for such
            // a child.
            if (this.percentInfo == null) {
                this.percentInfo = new PercentLayoutInfo();
            }

            return this.percentInfo;
        }

        @Override
        public void setBaseAttributes(TypedArray array, int widthAttr, int heightAttr) {
            // Width and height are read through PercentLayoutHelper.fetchWidthAndHeight, which
            // falls back to 0 when layout_width or layout_height is missing, so a child may
            // declare only percents.
            PercentLayoutHelper.fetchWidthAndHeight(this, array, widthAttr, heightAttr);
        }
    }
}

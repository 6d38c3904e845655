package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

public class PercentFrameLayoutExt extends b4.a_2 {
    public final b4.b_2 percentHelper = new b4.b_2(this);

    public PercentFrameLayoutExt(Context context) {
        super(context);
    }

    public PercentFrameLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.percentHelper.e();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper call comes before measuring. When percentHelper.d() returns true,
        // super.onMeasure runs a second time, so children can be measured twice per pass.
        this.percentHelper.a(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.percentHelper.d()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public b4.a_2.a_3 generateLayoutParams(AttributeSet attrs) {
        return new PercentFrameLayoutExt.PercentLayoutParams(this.getContext(), attrs);
    }

    @Override
    public b4.a_2.a_3 generateDefaultLayoutParams() {
        // -1 is MATCH_PARENT, so default params fill the parent both ways. percentInfo stays null
        // until a() is called.
        return new PercentFrameLayoutExt.PercentLayoutParams(-1, -1);
    }

    public static class PercentLayoutInfo extends b4.b_2.a_2 {
        public PercentLayoutInfo() {
            // NaN marks c to h as unset. Unset ones leave the matching margin untouched in b().
            this.c = Float.NaN;
            this.d = Float.NaN;
            this.e = Float.NaN;
            this.f = Float.NaN;
            this.g = Float.NaN;
            this.h = Float.NaN;
        }

        @Override
        public void b(View view, ViewGroup.MarginLayoutParams marginLayoutParams, int popupWidth, int popupHeight) {
            // The six values are saved and set to -1 for the base call, then restored. This means
            // the margins are written below from the saved fractions.
            float leftMargin = this.c;
            float topMargin = this.d;
            float rightMargin = this.e;
            float bottomMargin = this.f;
            float startMargin = this.g;
            float endMargin = this.h;
            this.c = -1.0F;
            this.d = -1.0F;
            this.e = -1.0F;
            this.f = -1.0F;
            this.g = -1.0F;
            this.h = -1.0F;
            super.b(view, marginLayoutParams, popupWidth, popupHeight);
            this.c = leftMargin;
            this.d = topMargin;
            this.e = rightMargin;
            this.f = bottomMargin;
            this.g = startMargin;
            this.h = endMargin;
            boolean isChanged = false;
            if (!Float.isNaN(leftMargin)) {
                // Each fraction is scaled by the given size. Example: c = 0.1 with popupWidth 360
                // gives a left margin of 36. c and e scale by width, d and f by height, and g and
                // h by width.
                marginLayoutParams.leftMargin = Math.round((float) popupWidth * this.c);
            }

            if (!Float.isNaN(this.d)) {
                marginLayoutParams.topMargin = Math.round((float) popupHeight * this.d);
            }

            if (!Float.isNaN(this.e)) {
                marginLayoutParams.rightMargin = Math.round((float) popupWidth * this.e);
            }

            if (!Float.isNaN(this.f)) {
                marginLayoutParams.bottomMargin = Math.round((float) popupHeight * this.f);
            }

            if (!Float.isNaN(this.g)) {
                MarginLayoutParamsCompat.e(marginLayoutParams, Math.round((float) popupWidth * this.g));
                isChanged = true;
            }

            if (!Float.isNaN(this.h)) {
                MarginLayoutParamsCompat.d(marginLayoutParams, Math.round((float) popupWidth * this.h));
                isChanged = true;
            }

            // One more adjustment runs only when g or h was applied and a view is given.
            if (isChanged && view != null) {
                MarginLayoutParamsCompat.c(marginLayoutParams, ViewCompat.z(view));
            }

        }
    }

    public static class PercentLayoutParams extends b4.a_2.a_3 {
        public PercentLayoutInfo percentInfo;

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray array = c.obtainStyledAttributes(attrs, a4.a_2.f);
            // With base and pbase both 1, "50%" and "50%p" both read as 0.5. A value of exactly -1
            // counts as absent.
            float baseWidthPercent = array.getFraction(a4.a_2.p, 1, 1, -1.0F);
            // result stays null when no percent attribute is set.
            PercentLayoutInfo result = null;
            if (baseWidthPercent != -1.0F) {
                result = new PercentLayoutInfo();
                result.a = baseWidthPercent;
            }

            float heightPercent = array.getFraction(a4.a_2.h, 1, 1, -1.0F);
            if (heightPercent != -1.0F) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.b = heightPercent;
            }

            float marginPercent = array.getFraction(a4.a_2.l, 1, 1, -1.0F);
            float startMarginPercent;
            float endPercent;
            // This one value sets c through f together. The single-field reads below come after it
            // so that they override it. Reversing the order would overwrite them.
            if (marginPercent != -1.0F) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.c = marginPercent;
                result.d = marginPercent;
                result.e = marginPercent;
                result.f = marginPercent;
            }

            // These single-field reads default to NaN, so an absent attribute leaves the earlier
            // value in place.
            startMarginPercent = array.getFraction(a4.a_2.k, 1, 1, Float.NaN);
            if (!Float.isNaN(startMarginPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.c = startMarginPercent;
            }

            endPercent = array.getFraction(a4.a_2.o, 1, 1, Float.NaN);
            if (!Float.isNaN(endPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.d = endPercent;
            }

            marginPercent = array.getFraction(a4.a_2.m, 1, 1, Float.NaN);
            if (!Float.isNaN(marginPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.e = marginPercent;
            }

            startMarginPercent = array.getFraction(a4.a_2.i, 1, 1, Float.NaN);
            if (!Float.isNaN(startMarginPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.f = startMarginPercent;
            }

            endPercent = array.getFraction(a4.a_2.n, 1, 1, Float.NaN);
            if (!Float.isNaN(endPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.g = endPercent;
            }

            endPercent = array.getFraction(a4.a_2.j, 1, 1, Float.NaN);
            if (!Float.isNaN(endPercent)) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.h = endPercent;
            }

            float ratio = array.getFraction(a4.a_2.g, 1, 1, -1.0F);
            if (ratio != -1.0F) {
                if (result == null) {
                    result = new PercentLayoutInfo();
                }

                result.i = ratio;
            }

            array.recycle();
            this.percentInfo = result;
        }

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public b4.b_2.a_2 a() {
            // Created lazily with every margin field NaN, so nothing is overridden by default.
            if (this.percentInfo == null) {
                this.percentInfo = new PercentLayoutInfo();
            }

            return this.percentInfo;
        }

        @Override
        public void setBaseAttributes(TypedArray array, int widthAttr, int heightAttr) {
            b4.b_2.b(this, array, widthAttr, heightAttr);
        }
    }
}

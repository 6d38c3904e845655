/*
 * Supplies BorderedView with a border width read from a styled dimension attribute, falling back
 * to 0 when the attribute is absent, and lets code replace it later through the setter.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import il.co.eltevik.lupagroupa.ThemeAttrIds2;

import ui.BorderedView;

public class FixedBorderView extends BorderedView {
    public float borderWidth;

    public FixedBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        // The array is recycled in finally, so it is released even if reading fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrIds2.attrIdsO, 0, 0);
        try {
            this.borderWidth = typedArray.getDimension(ThemeAttrIds2.attrCodeLowP, 0);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }
}

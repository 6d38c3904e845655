/*
 * Shows an animated IndeterminateProgressDrawable as this image view's background, tinted from a
 * styled color attribute. show starts the animation and makes the view visible; stop hides the
 * view and stops the animation.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import il.co.eltevik.drawable.IndeterminateProgressDrawable;
import il.co.eltevik.lupagroupa.ThemeAttrIds2;

public class IndeterminateProgressView extends AppCompatImageView {
    public IndeterminateProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        // Opaque white is used when attrs is null or the attribute is missing.
        int color = 0xffffffff;

        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrIds2.attrIdsQ, 0, 0);
            try {
                color = typedArray.getColor(ThemeAttrIds2.attrCodeLowR, 0xffffffff);
            } finally {
                typedArray.recycle();
            }
        }
        Drawable d = new IndeterminateProgressDrawable(context, color);
        setBackground(d);

        // In the layout editor the spinner is shown; at runtime it starts hidden until show is
        // called.
        if (isInEditMode())
            show();
        else
            stop();
    }

    public void show() {
        // The cast requires the background to still be the drawable set in init.
        IndeterminateProgressDrawable progressDrawable = (IndeterminateProgressDrawable) getBackground();
        progressDrawable.startAnimation();
        setVisibility(VISIBLE);
    }

    public void stop() {
        setVisibility(GONE);
        IndeterminateProgressDrawable progressDrawable = (IndeterminateProgressDrawable) getBackground();
        progressDrawable.stopAnimation();
    }
}

/*
 * Checkable text view that, in each of the three standard view constructors, passes itself, its
 * context, any XML attributes and the FontManager singleton to FontHelper.applyFont after the
 * superclass has finished its setup.
 */
package com.cydero.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.cydero.fontain.FontManager;
import com.cydero.fontain.utils.FontHelper;

public class CheckedFontTextView extends CheckedTextView {
  public CheckedFontTextView(Context context) {
    super(context);
    // No attributes exist when built this way, so null is passed.
    FontHelper.applyFont(this, context, null, FontManager.getInstance());
  }

  public CheckedFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }

  public CheckedFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }
}

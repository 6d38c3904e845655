/*
 * Text view running FontHelper.applyFont at the end of every constructor with the view, context,
 * layout attributes and FontManager singleton, so all instances go through the same step.
 */
package com.cydero.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cydero.fontain.FontManager;
import com.cydero.fontain.utils.FontHelper;

public class FontTextView extends TextView {
  public FontTextView(Context context) {
    super(context);
    FontHelper.applyFont(this, context, null, FontManager.getInstance());
  }

  public FontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }

  public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // defStyleAttr reaches only the superclass.
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }
}

/*
 * Check box whose three constructors all finish by passing the box, its context, the layout
 * attributes (null when none are given) and FontManager.getInstance() to FontHelper.applyFont.
 */
package com.cydero.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.cydero.fontain.FontManager;
import com.cydero.fontain.utils.FontHelper;

public class FontCheckBox extends CheckBox {
  public FontCheckBox(Context context) {
    super(context);
    FontHelper.applyFont(this, context, null, FontManager.getInstance());
  }

  public FontCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }

  public FontCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The style attribute goes only to the superclass, not to applyFont.
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }
}

/*
 * Button that, after each of its three constructors has run the superclass setup, hands itself,
 * the context, any XML attributes and the shared FontManager instance to FontHelper.applyFont.
 */
package com.cydero.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.cydero.fontain.FontManager;
import com.cydero.fontain.utils.FontHelper;

public class FontButton extends Button {
  public FontButton(Context context) {
    super(context);
    // Built without attributes, so null is passed.
    FontHelper.applyFont(this, context, null, FontManager.getInstance());
  }

  public FontButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }

  public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }
}

/*
 * Editable text field that calls FontHelper.applyFont from each of its three constructors, once
 * the superclass has finished, with itself, the context, the XML attributes and the FontManager
 * singleton.
 */
package com.cydero.fontain.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydero.fontain.FontManager;
import com.cydero.fontain.utils.FontHelper;

public class FontEditText extends EditText {
  public FontEditText(Context context) {
    super(context);
    // Null attributes, since none are supplied to this constructor.
    FontHelper.applyFont(this, context, null, FontManager.getInstance());
  }

  public FontEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }

  public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    FontHelper.applyFont(this, context, attrs, FontManager.getInstance());
  }
}

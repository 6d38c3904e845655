package com.cydero.fontain;

import android.graphics.Typeface;

/**
 * The one place the Font* views take their typeface from. No custom font is registered in this
 * app, so the views keep the font their theme gives them.
 */
public final class FontManager {

  private static final FontManager INSTANCE = new FontManager();

  private Typeface typeface;

  public static FontManager getInstance() {
    return INSTANCE;
  }

  public Typeface getTypeface() {
    return typeface;
  }
}

package com.cydero.fontain.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cydero.fontain.FontManager;

import java.util.Locale;

/**
 * Font and caps helpers shared by the Font* views and CapsTransformationMethod.
 */
public final class FontHelper {

  /**
   * Gives the view the manager's typeface, when it has one.
   */
  public static void applyFont(TextView view, Context context, AttributeSet attrs, FontManager fontManager) {
    Typeface typeface = fontManager.getTypeface();
    if (typeface != null) {
      view.setTypeface(typeface);
    }
  }

  /**
   * Caps modes in CapsTransformationMethod order: 0 none, 1 every character, 2 the first letter of
   * each word, 3 the first letter of each sentence, 4 title case (first letter of each word upper,
   * the rest lower).
   */
  public static CharSequence toCaps(CharSequence source, int mode) {
    if (source == null || mode == 0) {
      return source;
    }
    if (mode == 1) {
      return source.toString().toUpperCase(Locale.getDefault());
    }
    String text = mode == 4 ? source.toString().toLowerCase(Locale.getDefault()) : source.toString();
    StringBuilder sb = new StringBuilder(text.length());
    boolean capitalizeNext = true;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (capitalizeNext && Character.isLetter(c)) {
        c = Character.toUpperCase(c);
        capitalizeNext = false;
      }
      if (mode == 3) {
        capitalizeNext |= c == '.' || c == '!' || c == '?';
      } else {
        capitalizeNext |= Character.isWhitespace(c);
      }
      sb.append(c);
    }
    return sb.toString();
  }
}

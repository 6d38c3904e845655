/*
 * Caps modes usable as a TextView transformation method: each constant passes its text and its own
 * ordinal to FontHelper.toCaps and ignores focus changes.
 */
package com.cydero.fontain.transformationmethods;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import com.cydero.fontain.utils.FontHelper;

public enum CapsTransformationMethod implements TransformationMethod {
  NONE,
  CHARACTER,
  WORD,
  SENTENCE,
  TITLE;

  @Override
  public CharSequence getTransformation(CharSequence source, View view) {
    // Declaration order is the mode number, NONE 0 up to TITLE 4, so reordering the constants
    // changes the mode sent.
    return FontHelper.toCaps(source, ordinal());
  }

  @Override
  public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                             Rect previouslyFocusedRect) {
    // no-op
  }
}

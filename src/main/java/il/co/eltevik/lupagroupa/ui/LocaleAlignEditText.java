/*
 * An edit text that keeps its text centred vertically and aligned to the right in a right-to-left
 * configuration, or to the left otherwise. The gravity is applied once in the constructor, and
 * applyGravity can be called again to re-apply it.
 */
package il.co.eltevik.lupagroupa.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import ui.widget.KeyAwareEditText;

public class LocaleAlignEditText extends KeyAwareEditText {

 public LocaleAlignEditText(Context context, AttributeSet attrs) {
  super(context, attrs);
  applyGravity();
 }

 public final void applyGravity() {
  if (isRtl()) {
   this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
  } else {
   this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
  }
 }

 public boolean isRtl() {
  // The direction comes from the resources' configuration, not from the view's own resolved layout
  // direction.
  Configuration config = getResources().getConfiguration();
  int layoutDir = config.getLayoutDirection();
  return layoutDir == View.LAYOUT_DIRECTION_RTL;
 }
}

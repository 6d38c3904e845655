/*
 * Page navigation bar that inflates its layout into itself and keeps the label and the previous
 * and next buttons as fields. Callers use it to set the label, the click handlers and which
 * buttons show.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.ViewIds;

public class PageSwitcher extends FrameLayout {
  public TextView text;
  public View prevButton;
  public View nextButton;

  public PageSwitcher(@NonNull Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs in the constructor so the child fields exist before any setter is called.
    initViews();
  }

  public final void initViews() {
    inflate(getContext(), LayoutIds.page_switcher, this);

    text = findViewById(ViewIds.page_switcher_text);
    prevButton = findViewById(ViewIds.page_switcher_prev);
    nextButton = findViewById(ViewIds.page_switcher_next);
  }

  public void setButtonListeners(OnClickListener left, OnClickListener right) {
    prevButton.setOnClickListener(left);
    nextButton.setOnClickListener(right);
  }

  public void setButtonsVisible(boolean left, boolean right) {
    // Hidden buttons become invisible rather than gone, so they still take up space and the label
    // does not shift.
    prevButton.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
    nextButton.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
  }

  public void setText(CharSequence text) {
    this.text.setText(text);
  }
}

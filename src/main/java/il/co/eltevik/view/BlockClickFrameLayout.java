/*
 * Frame layout that can swallow every touch aimed at its children while clickDisabled is set,
 * leaving those events to the layout itself.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class BlockClickFrameLayout extends FrameLayout
{
  public boolean clickDisabled = false;

  public BlockClickFrameLayout(@NonNull Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public boolean getClickDisabled()
  {
    return clickDisabled;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent e)
  {
    // While disabled, captures all events before they reach the children.
    if (clickDisabled)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Takes effect from the next touch event onward.
   */
  public void setClickDisabled(boolean disable)
  {
    this.clickDisabled = disable;
  }
  
}

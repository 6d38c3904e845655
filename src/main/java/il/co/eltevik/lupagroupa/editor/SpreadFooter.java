/*
 * Footer under a spread whose look is driven by a Mode. Each mode says whether the drop view
 * shows, which label string to use and which icon to show at what size. applyMode stores the mode
 * and then sets, in turn, the content and drop view visibility, the label, the icon, the
 * background and the footer's own visibility. setMode does the same with a page state of zero. The
 * views are inflated and looked up once in initViews, which the constructor runs.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;

public class SpreadFooter extends FrameLayout {

  public enum Mode {
    /**
     * A string id of 0 means no label, and a null IconSpec leaves the icon untouched; the icon's
     * width and height are in dp.
     */
    ADD(true, StringIds.spread_footer_add, new IconSpec(DrawableIds.ic_add, 16, 16)),
    DELETE(true, StringIds.spread_footer_delete, new IconSpec(DrawableIds.ic_delete, 15, 15)),
    /**
     * A resource id of 0 keeps whatever drawable is already set, and the zero sizes shrink the
     * icon to nothing.
     */
    EMPTY_CONTAINER(true, StringIds.spread_footer_empty_container, new IconSpec(0, 0, 0)),
    FULL(false, StringIds.spread_footer_full, new IconSpec(DrawableIds.ic_full, 12, 12)),
    GONE(false, 0, null),
    INVISIBLE(false, 0, null),
    NONE(false, 0, null),
    SHUFFLE(true, StringIds.spread_footer_shuffle, new IconSpec(DrawableIds.ic_shuffle, 20, 20)),
    LOCKED(false, 0, null);

    public static class IconSpec {
      public int resId;
      public int width;
      public int height;

      public IconSpec(int resId, int width, int height) {
        this.resId = resId;
        this.width = width;
        this.height = height;
      }
    }

    public final boolean mShowDropView;

    public final int mStringRes;

    public final IconSpec mIcon;

    Mode(boolean showDropView, int stringRes, IconSpec icon) {
      mShowDropView = showDropView;
      mStringRes = stringRes;
      mIcon = icon;
    }

    /**
     * Builds a fresh array on each call, listing all nine modes in declaration order.
     */
    public static Mode[] getSelectableModes() {
      return new Mode[] {ADD, DELETE, EMPTY_CONTAINER, FULL, GONE, INVISIBLE, NONE, SHUFFLE, LOCKED};
    }

    /**
     * Tolerates null: a null mode never shows the drop view.
     */
    public static boolean showsDropView(Mode m) {
      return m != null && m.mShowDropView;
    }
  }

  public Mode mode;
  public DropView dropView;
  public View container;
  public ImageView icon;
  public TextView label;

  public SpreadFooter(@NonNull Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public final void initViews() {
    inflate(getContext(), LayoutIds.spread_footer, this);

    dropView = findViewById(ViewIds.spread_footer_drop_view);
    container = findViewById(ViewIds.spread_footer_content);
    icon = findViewById(ViewIds.spread_footer_icon);
    label = findViewById(ViewIds.spread_footer_label);
  }

  public void applyMode(Mode mode, int pageState) {
    this.mode = mode;

    // FULL shows the label and icon but, unlike the other four, not the drop view.
    boolean showChildren =
        mode == Mode.ADD
            || mode == Mode.DELETE
            || mode == Mode.SHUFFLE
            || mode == Mode.FULL
            || mode == Mode.EMPTY_CONTAINER;

    container.setVisibility(showChildren ? View.VISIBLE : View.GONE);
    dropView.setVisibility(Mode.showsDropView(this.mode) ? View.VISIBLE : View.GONE);
    // Tells the drop view whether this footer stands for an empty container.
    dropView.setHasEmptyContainer(this.mode == Mode.EMPTY_CONTAINER);

    if (this.mode == Mode.FULL) {
      // Only FULL formats its string with pageState.
      label.setText(getResources().getString(this.mode.mStringRes, pageState));
    } else if (this.mode.mStringRes != 0) {
      label.setText(getResources().getString(this.mode.mStringRes));
    } else {
      label.setText("");
    }

    if (this.mode.mIcon != null) {
      if (this.mode.mIcon.resId != 0) {
        icon.setImageDrawable(getResources().getDrawable(this.mode.mIcon.resId));
      }
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // Converts dp to pixels for this screen, for example 16 dp at density 2 gives 32 px.
      icon.getLayoutParams().width =
          Math.round(
              TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, this.mode.mIcon.width, metrics));
      icon.getLayoutParams().height =
          Math.round(
              TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, this.mode.mIcon.height, metrics));
    }

    if (this.mode == Mode.LOCKED) {
      LupaApplication app = (LupaApplication) getContext().getApplicationContext();
      // Locked footers are tinted only when the debug setting is on; every other case resets to
      // transparent, so a reused footer loses any earlier tint.
      if (app.getSettings().debugEditorShowLocked.resolveEnabled()) {
        this.setBackgroundColor(Color.argb(0x1b, 0x80, 0x00, 0x4c));
      } else {
        this.setBackgroundColor(Color.TRANSPARENT);
      }
    } else {
      this.setBackgroundColor(Color.TRANSPARENT);
    }

    // GONE and INVISIBLE hide the whole footer; LOCKED, NONE and the rest stay visible even when
    // they have no content.
    this.setVisibility(
        this.mode == Mode.GONE
            ? View.GONE
            : this.mode == Mode.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
  }

  public DropView getDropView() {
    return dropView;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(SpreadFooter.Mode mode) {
    applyMode(mode, 0);
  }
}

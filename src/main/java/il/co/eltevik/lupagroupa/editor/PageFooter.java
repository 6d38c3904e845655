/*
 * Shows the footer strip under an editor page. The constructor inflates the footer layout into
 * this view and caches its children. applyMode then sets the content visibility, alpha, drop view,
 * title, icon size, background and the footer's own visibility from a Mode. Each Mode constant
 * carries a drop-view flag, a page-number flag, a title string resource, an optional icon with a
 * size in dp, and a disabled flag. applyMode only ever hides the two label panels; showSingleLabel
 * and showDualLabels are what show them, so they are called after the mode is applied.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.StringIds2;

import androidx.core.content.res.ResourcesCompat;

public class PageFooter extends FrameLayout
{
	public View mContentContainer;
	public DropView mDropView;
	public ImageView mIconView;
	public TextView mTitleView;

	public View mFirstPanel;
	public TextView mFirstText;
	public View mFirstDivider;

	public View mSecondPanel;
	public TextView mSecondText;
	public View mSecondDivider;

	public Mode mMode;

	public PageFooter(@NonNull Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	/**
	 * Inflating with this as the root attaches the layout here, so findViewById finds the
	 * children; every field used by applyMode is set here.
	 */
	public final void initViews()
	{
		View.inflate(getContext(), StyleIds.page_footer, this);
		mDropView = findViewById(LupaGroupResourceIds.page_footer_drop_view);
		mContentContainer = findViewById(LupaGroupResourceIds.page_footer_content);
		mIconView = findViewById(LupaGroupResourceIds.page_footer_icon);
		mTitleView = findViewById(LupaGroupResourceIds.page_footer_title);
		mFirstPanel = findViewById(LupaGroupResourceIds.page_footer_first_panel);

		mSecondPanel = findViewById(LupaGroupResourceIds.page_footer_second_panel);

		mFirstText = findViewById(LupaGroupResourceIds.page_footer_first_text);
		mSecondText = findViewById(LupaGroupResourceIds.page_footer_second_text);

		mSecondDivider = findViewById(LupaGroupResourceIds.page_footer_second_divider);
		mFirstDivider = findViewById(LupaGroupResourceIds.page_footer_first_divider);
	}

	public void applyMode(Mode mode, int pageNum)
	{
		mMode = mode;

		// The content is hidden only for DISABLED, GONE, INVISIBLE, NONE and LOCKED.
		boolean contentVisible = (mMode == Mode.EDIT_PAGE || mMode == Mode.EDIT_COVER || mMode == Mode.EDIT_COVER_DISABLED || mMode == Mode.ADD || mMode == Mode.DELETE || mMode == Mode.SHUFFLE || mMode == Mode.FULL || mMode == Mode.EPILOG || mMode == Mode.PROLOG || mMode == Mode.ADD_EPILOG || mMode == Mode.ADD_PROLOG || mMode == Mode.EMPTY_CONTAINER);
		mContentContainer.setVisibility(contentVisible ? VISIBLE : GONE);
		// Only EDIT_COVER_DISABLED has the disabled flag set, so only it is drawn at half alpha.
		mContentContainer.setAlpha(mMode.mDisabled ? .5f : 1f);

		mDropView.setVisibility(Mode.shouldShowDropView(mMode) ? VISIBLE : GONE);
		mDropView.setHasEmptyContainer(mMode == Mode.EMPTY_CONTAINER);

		// Only the FULL title takes the page number as a format argument; modes with no string
		// resource get an empty title.
		if (mMode == Mode.FULL)
			mTitleView.setText(getResources().getString(mMode.mStringRes, pageNum));
		else
			mTitleView.setText(mMode.mStringRes != 0 ? getResources().getString(mMode.mStringRes) : "");

		// Modes without an icon leave the previous drawable and size in place; EMPTY_CONTAINER
		// keeps the old drawable but is sized to 0 by 0 dp.
		if (mMode.mIcon != null)
		{
			if (mMode.mIcon.resId != 0)
			{
				Drawable drawable = ResourcesCompat.getDrawable(getResources(), mMode.mIcon.resId, null);
				mIconView.setImageDrawable(drawable);
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Converts dp to pixels, e.g. ADD's 16 dp at a density of 2.0 gives 32 px.
			mIconView.getLayoutParams().width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMode.mIcon.width, dm));
			mIconView.getLayoutParams().height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mMode.mIcon.height, dm));
		}

		// When page numbers are allowed, the panel visibility is left as the label methods last
		// set it.
		if (!Mode.shouldShowPageNumber(mMode))
		{
			mFirstPanel.setVisibility(GONE);
			mSecondPanel.setVisibility(GONE);
		}

		// The translucent tint appears only for LOCKED with the debug setting on; every other case
		// resets to transparent.
		if (mMode == Mode.LOCKED && ((LupaApplication) getContext().getApplicationContext()).getSettings().debugEditorShowLocked.resolveEnabled())
		{
			setBackgroundColor(Color.argb(27, 128, 0, 76));
		}
		else
		{
			setBackgroundColor(Color.TRANSPARENT);
		}

		// Maps Mode.GONE and Mode.INVISIBLE to the matching view visibility and every other mode
		// to visible.
		setVisibility(mMode == Mode.GONE ? GONE : (mMode == Mode.INVISIBLE ? INVISIBLE : VISIBLE));
	}

	/**
	 * leftPanel selects the first panel and its divider, otherwise the second panel and its
	 * divider, hiding the other pair.
	 */
	public void showSingleLabel(String text, boolean leftPanel)
	{
		if (leftPanel)
		{
			mFirstPanel.setVisibility(VISIBLE);
			mSecondPanel.setVisibility(GONE);

			mFirstText.setText(text);

			mSecondDivider.setVisibility(GONE);
			mFirstDivider.setVisibility(VISIBLE);
		}
		else
		{
			mFirstPanel.setVisibility(GONE);
			mSecondPanel.setVisibility(VISIBLE);

			mSecondText.setText(text);

			mSecondDivider.setVisibility(VISIBLE);
			mFirstDivider.setVisibility(GONE);
		}
	}

	public void showDualLabels(String left, String right)
	{
		mFirstPanel.setVisibility(VISIBLE);
		mSecondPanel.setVisibility(VISIBLE);

		mFirstText.setText(left);
		mSecondText.setText(right);

		mSecondDivider.setVisibility(VISIBLE);
		mFirstDivider.setVisibility(VISIBLE);
	}

	public DropView getDropView()
	{
		return mDropView;
	}

	public Mode getMode()
	{
		return mMode;
	}

	public void setMode(Mode mode)
	{
		// Passes page number 0, so FULL shows 0 when set this way.
		applyMode(mode, 0);
	}

	/**
	 * Constructor arguments are in the order drop view flag, page number flag, title string, icon
	 * and, optionally, disabled.
	 */
	public enum Mode
	{
		ADD(true, true, StringIds2.footer_add, new Mode.ModeIcon(DrawableIds.ic_footer_add, 16, 16)),
		EDIT_COVER(false, false, StringIds2.footer_edit_cover, new Mode.ModeIcon(DrawableIds.ic_footer_edit, 12, 12)),
		EDIT_COVER_DISABLED(false, false, StringIds2.footer_edit_cover, new Mode.ModeIcon(DrawableIds.ic_footer_edit, 12, 12), true),
		ADD_PROLOG(false, false, StringIds2.footer_add_prolog, new Mode.ModeIcon(DrawableIds.ic_footer_add_prolog, 17, 17)),
		ADD_EPILOG(false, false, StringIds2.footer_add_epilog, new Mode.ModeIcon(DrawableIds.ic_footer_add_epilog, 12, 12)),
		PROLOG(false, true, StringIds2.footer_prolog, new Mode.ModeIcon(DrawableIds.ic_footer_edit, 12, 12)),
		EPILOG(false, true, StringIds2.footer_epilog, new Mode.ModeIcon(DrawableIds.ic_footer_edit, 12, 12)),
		DELETE(true, true, StringIds2.footer_delete, new Mode.ModeIcon(DrawableIds.ic_footer_delete, 15, 15)),
		DISABLED(true, true, 0, null),
		/**
		 * An icon of resource 0 sets no drawable but still sets the 0 by 0 size in applyMode.
		 */
		EMPTY_CONTAINER(true, true, StringIds2.footer_empty_container, new Mode.ModeIcon(0, 0, 0)),
		FULL(false, true, StringIds2.footer_full, new Mode.ModeIcon(DrawableIds.ic_footer_full, 12, 12)),
		GONE(false, false, 0, null),
		INVISIBLE(false, false, 0, null),
		NONE(false, false, 0, null),
		SHUFFLE(true, true, StringIds2.footer_shuffle, new Mode.ModeIcon(DrawableIds.ic_footer_shuffle, 20, 20)),
		LOCKED(false, true, 0, null),
		EDIT_PAGE(true, true, StringIds2.footer_edit_page, new Mode.ModeIcon(DrawableIds.ic_footer_edit, 12, 12));

		public final int mStringRes;
		public final boolean mShowDropView;
		public final boolean mShowPageNumber;
		public final boolean mDisabled;
		final ModeIcon mIcon;

		Mode(boolean showDropView, boolean showPageNumber, int stringRes, PageFooter.Mode.ModeIcon modeIcon)
		{
			this(showDropView, showPageNumber, stringRes, modeIcon, false);
		}

		Mode(boolean showDropView, boolean showPageNumber, int stringRes, PageFooter.Mode.ModeIcon modeIcon, boolean disabled)
		{
			mShowDropView = showDropView;
			mShowPageNumber = showPageNumber;
			mStringRes = stringRes;
			mDisabled = disabled;
			mIcon = modeIcon;
		}

		public static PageFooter.Mode[] getAll()
		{
			// Lists all 17 constants in declaration order, as a new array on each call; a new
			// constant must be added here by hand.
			return new PageFooter.Mode[]{ADD, EDIT_COVER, EDIT_COVER_DISABLED, ADD_PROLOG, ADD_EPILOG, PROLOG, EPILOG, DELETE, DISABLED, EMPTY_CONTAINER, FULL, GONE, INVISIBLE, NONE, SHUFFLE, LOCKED, EDIT_PAGE};
		}

		public static boolean shouldShowDropView(PageFooter.Mode mode)
		{
			// A null mode gives false.
			return mode != null && mode.mShowDropView;
		}

		public static boolean shouldShowPageNumber(PageFooter.Mode mode)
		{
			return mode != null && mode.mShowPageNumber;
		}

		public static class ModeIcon
		{
			public int resId;
			// width and height in dp
			public int width;
			public int height;

			public ModeIcon(int resId, int width, int height)
			{
				this.resId = resId;
				this.width = width;
				this.height = height;
			}
		}
	}
}

/*
 * A serializable font setting with a category, font name, theme family, style and three Font
 * entries: base, Arabic and Cyrillic. It is filled from protocol FontsResources or copied from
 * another instance. The copy constructor and clone() make a new Font for each of the three
 * entries, so a copy and its source share no Font objects. getBaseFontSize reads the base font's
 * size through Font.sizeOf.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class FlipPageFontResource implements Serializable {
	public static final long serialVersionUID = 2L;

	@SerializedName("font_category") private String mFontCategory;
	@SerializedName("m_base") private Font mBaseFont;
	@SerializedName("m_arabic") private Font mArabicFont;
	@SerializedName("m_cirilic") private Font mCirilicFont;
	@SerializedName("style") private int mStyle;
	@SerializedName("m_font_name") private String mFontName;
	@SerializedName("m_theme_family") private String mThemeFamily;

	/**
	 * Leaves references null and style 0; the Font getters and getBaseFontSize depend on the Font
	 * fields being set afterwards.
	 */
	public FlipPageFontResource() {
	}

	public FlipPageFontResource(FlipPageFontResource other) {
		mFontCategory = other.mFontCategory;
		mFontName = other.mFontName;
		mThemeFamily = other.mThemeFamily;
		mStyle = other.mStyle;
		// Each Font is copied into a new instance instead of sharing the reference.
		mBaseFont = other.mBaseFont.clone();
		mArabicFont = other.mArabicFont.clone();
		mCirilicFont = other.mCirilicFont.clone();
	}

	public FlipPageFontResource(BookTreeV3.FontsResources other) {
		mFontCategory = other.getFontCategory();
		mFontName = other.getFontName();
		mThemeFamily = other.getThemeFamily();
		mStyle = other.getStyle();
		// Each protocol font is wrapped in a new Font that copies only its name and size.
		mBaseFont = new Font(other.getBaseFont());
		mArabicFont = new Font(other.getArabicFont());
		mCirilicFont = new Font(other.getCirilicFont());
	}

	@Override public FlipPageFontResource clone() {
		return new FlipPageFontResource(this);
	}

	public Font getBaseFont() {
		return mBaseFont;
	}

	public Font getArabicFont() {
		return mArabicFont;
	}

	public Font getCirilicFont() {
		return mCirilicFont;
	}

	public String getFontCategory() {
		return mFontCategory;
	}

	public int getBaseFontSize() {
		return Font.sizeOf(mBaseFont);
	}

	public int getStyle() {
		return mStyle;
	}

	public static class Font implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("font_name") private String mFontName;
		@SerializedName("font_size") private int mFontSize;

		public Font(Font other) {
			mFontName = other.mFontName;
			mFontSize = other.mFontSize;
		}

		public Font(BookTreeV3.BookTreeText.Font other) {
			mFontName = other.getFontName();
			mFontSize = other.getFontSize();
		}

		public static int sizeOf(Font font) {
			// Gives the same value as getFontSize(), read straight from the field.
			return font.mFontSize;
		}

		@Override public Font clone() {
			return new Font(this);
		}

		public String getFontName() {
			return mFontName;
		}

		public int getFontSize() {
			return mFontSize;
		}

		@Override public boolean equals(Object o) {
			if (!(o instanceof Font))
				return false;
			Font other = (Font)o;
			// Two fonts are equal only when both the name and the size match.
			return mFontName.equals(other.mFontName) && mFontSize == other.mFontSize;
		}
	}
}

/*
 * Holds one block of user text with its alignment and a style string, and edits that style one
 * flag at a time. The style string joins the BOLD, ITALIC and UNDERLINE constants with "|".
 * buildFontStyle makes such a string from three booleans, and the is* getters test it with a
 * substring check. The set* methods all go through setStyleFlag, which splits the string, adds or
 * removes one entry and joins it again. Copies from the copy constructor or clone share the same
 * String values, and equals compares text, alignment and style.
 */
package il.co.eltevik.lupagroupa.album_text_page;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a user text item.
 */
public class TextItem implements Serializable
{
	private static final long serialVersionUID = 1;
	/**
	 * Bold decoration constant.
	 */
	public static String BOLD = "bold";
	/**
	 * Italic decoration constant.
	 */
	public static String ITALIC = "italic";
	/**
	 * Underline decoration constant.
	 */
	public static String UNDERLINE = "underline";

	/**
	 * Creates an instance of {@link TextItem}.
	 */
	public TextItem (TextItem other)
	{
		// Fields are copied as they stand, so an alignment set later through setFontAlign is kept,
		// even if null or empty. The "unknown" substitution of the other constructor is not
		// applied here.
		mText = other.mText;
		mFontStyle = other.mFontStyle;
		mFontAlign = other.mFontAlign;
	}

	/**
	 * Creates an instance of {@link TextItem}.
	 * A missing or empty alignment is stored as "unknown".
	 */
	public TextItem (String text, String fontStyle, String fontAlign)
	{
		mText = text;
		mFontStyle = fontStyle;
		// Example: null becomes "unknown", "" is mapped to null inside the Optional and so also
		// becomes "unknown", and "center" is kept unchanged.
		mFontAlign = Optional.ofNullable (fontAlign)
			.map (align -> TextUtils.isEmpty (align) ? null : align)
			.orElse ("unknown");
	}

	public static TextItem empty ()
	{
		// Text and style are stored as "", but the alignment ends up as "unknown" because it
		// passes through the constructor's normalisation.
		return new TextItem ("", "", "");
	}

	/**
	 * Creates font style value based on decoration flags.
	 * Font style field of TextItem represents a | delimited
	 * set of font decoration styles. Valid styles are:
	 * "bold", "italic", "underline".
	 */
	public static String buildFontStyle (boolean bold, boolean italic, boolean underline)
	{
		ArrayList<String> styles = new ArrayList<String> ();
		if (bold)
			styles.add (TextItem.BOLD);
		if (italic)
			styles.add (TextItem.ITALIC);
		if (underline)
			styles.add (TextItem.UNDERLINE);

		// Entries always come in the order bold, italic, underline. For example, (true, false,
		// true) gives "bold|underline", and all false gives an empty string.
		return String.join ("|", styles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TextItem clone ()
	{
		return new TextItem (this);
	}

	public String getFontAlign ()
	{
		return mFontAlign;
	}

	public String getFontStyle ()
	{
		return mFontStyle;
	}

	public String getText ()
	{
		return mText;
	}

	@Override
	public boolean equals (Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof TextItem))
			return false;

		TextItem that = (TextItem) other;

		if (!TextUtils.equals (this.mText, that.mText))
			return false;
		if (!TextUtils.equals (this.mFontAlign, that.mFontAlign))
			return false;
		if (!TextUtils.equals (this.mFontStyle, that.mFontStyle))
			return false;

		return true;
	}

	public boolean hasText ()
	{
		return !TextUtils.isEmpty (mText);
	}

	public boolean isBold ()
	{
		return mFontStyle.contains (BOLD);
	}

	public boolean isItalic ()
	{
		return mFontStyle.contains (ITALIC);
	}

	public boolean isUnderline ()
	{
		return mFontStyle.contains (UNDERLINE);
	}

	public void setBold (boolean bold)
	{
		setStyleFlag (bold, BOLD);
	}

	public void setFontAlign (String align)
	{
		mFontAlign = align;
	}

	public void setItalic (boolean italic)
	{
		setStyleFlag (italic, ITALIC);
	}

	public void setText (String text)
	{
		mText = text;
	}

	public void setUnderline (boolean underline)
	{
		setStyleFlag (underline, UNDERLINE);
	}

	public final void setStyleFlag (boolean newState, String flag)
	{
		// The early return relies on a substring test of the whole style string. Asking for a
		// state the string already has therefore leaves it unchanged.
		boolean hasFlag = mFontStyle.contains (flag);
		if ((newState && hasFlag) || (!newState && !hasFlag))
			return;

		// Split the | delimited style list by hand.
		ArrayList<String> styles = new ArrayList<> ();
		String rest = mFontStyle;
		int separator = rest.indexOf ("|");
		// For "bold|italic" the loop adds "bold" and leaves rest as "italic", and the check after
		// the loop adds that last entry. An empty style string yields no entries at all.
		while (separator != -1)
		{
			styles.add (rest.substring (0, separator));
			rest = rest.substring (separator + 1);
			separator = rest.indexOf ("|");
		}
		if (!rest.isEmpty ())
			styles.add (rest);

		// A flag being turned on is appended at the end, so setUnderline(true) on "italic" gives
		// "italic|underline". remove takes out the first entry equal to flag.
		if (newState)
			styles.add (flag);
		else
			styles.remove (flag);

		String jointStyle = "";
		for (String style: styles)
		{
			// A separator is added only once the string is non-empty, so the result never starts
			// or ends with "|".
			if (jointStyle.length () != 0)
				jointStyle = jointStyle.concat ("|");
			jointStyle = jointStyle + style;
		}
		mFontStyle = jointStyle;
	}

	@SerializedName ("style")
	private String mFontStyle;
	@SerializedName ("align")
	private String mFontAlign;
	@SerializedName ("text")
	private String mText;
}

/*
 * Holds three limits for one text field, the font size, maximum width and maximum line count, set
 * either directly or from a response's settings object. The fields are final, so withMaxCount is
 * the only way to get a changed value, and it gives a new instance. equals compares all three
 * numbers.
 */
package il.co.eltevik.lupagroupa.album_text_page;

import il.co.eltevik.protocol.groupa.TextBlocksResponse;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Represents text-field limits.
 */
public class TextSettings implements Serializable
{
	private static final long serialVersionUID = 1;
	public TextSettings (int fontSize, int maxWidth, int maxCount)
	{
		mFontSize = fontSize;
		mMaxWidth = maxWidth;
		mMaxCount = maxCount;
	}

	public TextSettings (TextBlocksResponse.TextSettings2 settings)
	{
		// The response's max width field becomes maxWidth and its max line count becomes maxCount,
		// in the parameter order of the three-int constructor.
		this (
			settings.getFontSize (),
			settings.getMaxWidthField (),
			settings.getMaxLineCount ());
	}

	/**
	 * Creates a modified copy of {@link TextSettings}.
	 */
	public TextSettings withMaxCount (int newMaxCount)
	{
		// The same instance is returned when the count is unchanged. For (14, 300, 3),
		// withMaxCount(3) gives back this object, while withMaxCount(5) gives a new (14, 300, 5).
		if (mMaxCount == newMaxCount)
			return this;
		else
			return new TextSettings (mFontSize, mMaxWidth, newMaxCount);
	}

	public int getFontSize ()
	{
		return mFontSize;
	}

	public int getMaxCount ()
	{
		return mMaxCount;
	}

	public int getMaxWidth ()
	{
		return mMaxWidth;
	}

	@Override
	public boolean equals (Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof TextSettings))
			return false;

		TextSettings that = (TextSettings) other;

		if (this.mFontSize != that.mFontSize)
			return false;
		if (this.mMaxWidth != that.mMaxWidth)
			return false;
		if (this.mMaxCount != that.mMaxCount)
			return false;

		return true;
	}

	/**
	 * Font size of the text field.
	 */
	@SerializedName("font_size")
	private final int mFontSize;
	/**
	 * Maximum number of lines of the text field.
	 */
	@SerializedName("max_line_count")
	private final int mMaxCount;
	/**
	 * Maximum width of the text field.
	 */
	@SerializedName("max_width_field")
	private final int mMaxWidth;
}

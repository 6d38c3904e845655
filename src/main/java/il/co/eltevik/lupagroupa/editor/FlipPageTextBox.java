/*
 * Holds the look of a text box as an immutable, Gson-serializable value: text color and opacity,
 * background color and opacity, and an optional border. It can be built with defaults, copied, or
 * read from a BookTreeV3 Border/TextBox pair or from FrameResources. It is written back through
 * toProtocol and toProtocolBorder, and both are needed because the protocol TextBox carries no
 * border. Each with- method returns the same instance when the value is unchanged and otherwise a
 * new box with one field replaced.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class FlipPageTextBox implements Serializable {
	public static final long serialVersionUID = 4L;

	@SerializedName("border")
	private final FlipPageBorder mBorder;
	@SerializedName("text_color")
	private final String mTextColor;
	@SerializedName("text_opacity")
	private final double mTextOpacity;
	@SerializedName("background_color")
	private final String mBackgroundColor;
	@SerializedName("background_opacity")
	private final double mBackgroundOpacity;

	/**
	 * Text fully opaque (1.0), background opacity 0.0, and no border.
	 */
	public FlipPageTextBox() {
		this(
			"#FF676d71",
			1.0,
			"#FFFFFFFF",
			0.0,
			null
		);
	}

	/**
	 * The border reference is shared with the source box, not copied; the strings and doubles are
	 * immutable anyway.
	 */
	public FlipPageTextBox(FlipPageTextBox copy) {
		this(
			copy.mTextColor,
			copy.mTextOpacity,
			copy.mBackgroundColor,
			copy.mBackgroundOpacity,
			copy.mBorder
		);
	}

	/**
	 * Stores the values as given, with no null handling; a null border is allowed and passed
	 * through to FlipPageBorder.toProtocol.
	 */
	public FlipPageTextBox(String textColor, double textOpacity, String backgroundColor, double backgroundOpacity, FlipPageBorder border) {
		mBorder = border;
		mTextColor = textColor;
		mTextOpacity = textOpacity;
		mBackgroundColor = backgroundColor;
		mBackgroundOpacity = backgroundOpacity;
	}

	/**
	 * Only the background color and opacity carry over; the text color and border are not part of
	 * the result.
	 */
	public FlipPageBackground toBackground() {
		return new FlipPageBackground(
			0,
			mBackgroundColor,
			null,
			mBackgroundOpacity,
			FlipPageBackground.Extras.DEFAULT
		);
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}
	public double getBackgroundOpacity() {
		return mBackgroundOpacity;
	}
	public FlipPageBorder getBorder() {
		return mBorder;
	}
	public String getTextColor() {
		return mTextColor;
	}
	public double getTextOpacity() {
		return mTextOpacity;
	}

	public BookTreeV3.Border toProtocolBorder() {
		return FlipPageBorder.toProtocol(mBorder);
	}

	/**
	 * The doubles are narrowed to float; the border must be written separately through
	 * toProtocolBorder.
	 */
	public BookTreeV3.TextBox toProtocol() {
		return new BookTreeV3.TextBox(
			mTextColor,
			(float)mTextOpacity,
			mBackgroundColor,
			(float)mBackgroundOpacity
		);
	}

	/**
	 * The textBox argument must be non-null, since its getters are called directly; the border is
	 * converted by FlipPageBorder.fromProtocol.
	 */
	public FlipPageTextBox(BookTreeV3.Border border, BookTreeV3.TextBox textBox) {
		this(
			textBox.getFontColor(),
			textBox.getFontOpacity(),
			textBox.getTextBgColor(),
			textBox.getTextBgOpacity(),
			FlipPageBorder.fromProtocol(border)
		);
	}

	/**
	 * Returns null for null resources; the colors, opacities and border all come from the same
	 * FrameResources.
	 */
	public static FlipPageTextBox fromProtocol(BookTreeV3.FrameResources frameResources) {
		if(frameResources == null) return null;
		return new FlipPageTextBox(
			frameResources.getFontColor(),
			frameResources.getFontOpacity(),
			frameResources.getBackgroundColor(),
			frameResources.getBackgroundOpacity(),
			FlipPageBorder.fromFrameResources(frameResources, true, true)
		);
	}

	/**
	 * Compared with ==, so passing NaN always produces a new instance.
	 */
	public FlipPageTextBox withBackgroundOpacity(double backgroundOpacity) {
		if(mBackgroundOpacity == backgroundOpacity) return this;
		return new FlipPageTextBox(
			mTextColor,
			mTextOpacity,
			mBackgroundColor,
			backgroundOpacity,
			mBorder
		);
	}

	public FlipPageTextBox withTextColor(String textColor) {
		if(TextUtils.equals(mTextColor, textColor))
			return this;
		return new FlipPageTextBox(
			textColor,
			mTextOpacity,
			mBackgroundColor,
			mBackgroundOpacity,
			mBorder
		);
	}

	public FlipPageTextBox withTextOpacity(double textOpacity) {
		if(mTextOpacity == textOpacity) return this;
		return new FlipPageTextBox(
			mTextColor,
			textOpacity,
			mBackgroundColor,
			mBackgroundOpacity,
			mBorder
		);
	}

	/**
	 * Same as the copy constructor, so the clone shares the border object with this box.
	 */
	public FlipPageTextBox clone() {
		return new FlipPageTextBox(this);
	}

	/**
	 * Unlike hashCode, this also compares borders, using FlipPageBorder's equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof FlipPageTextBox)) return false;
		FlipPageTextBox other = (FlipPageTextBox)obj;
		if(!Objects.equals(mBorder, other.mBorder)) return false;
		if(!TextUtils.equals(mTextColor, other.mTextColor)) return false;
		if(mTextOpacity != other.mTextOpacity) return false;
		if(!TextUtils.equals(mBackgroundColor, other.mBackgroundColor)) return false;
		if(mBackgroundOpacity != other.mBackgroundOpacity) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// mBorder is left out: FlipPageBorder has no hashCode of its own.
		return Objects.hash(
			mTextColor,
			mTextOpacity == 0.0 ? 0.0 : mTextOpacity,
			mBackgroundColor,
			mBackgroundOpacity == 0.0 ? 0.0 : mBackgroundOpacity
		);
	}
}

/*
 * Copies three measurements from a protocol TextSizeParams message (maximum width, text size and
 * height) once in the constructor and exposes them through getters.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.ProtocolMessages.TextSizeParams;

/**
 * Represents the width and height of a text.
 *
 */
public class FlipPageItemTextSize implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are no setters, so an instance keeps the values the params held when it was built,
	 * even if that message is later changed or discarded.
	 */
	private double mMaximumWidth, mTextSize, mHeight;

	public FlipPageItemTextSize(TextSizeParams params) {
		mMaximumWidth = params.getMaximumWidth();
		mTextSize = params.getTextSize();
		mHeight = params.getHeight();
	}

	public double getMaximumWidth() {
		return mMaximumWidth;
	}
	
	public double getTextSize() {
		return mTextSize;
	}
	
	public double getHeight() {
		return mHeight;
	}
	
}

/*
 * Holds a rectangle as fractions of a parent, e.g. 0.5 width is half the parent width. fromRect
 * divides by a parent size, fromRelativeRect also subtracts the parent's origin, and toRect
 * multiplies back to absolute units. Values are immutable doubles keyed in JSON as x, y, width and
 * height.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.NonNull;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class PageItemPercentRect implements Serializable
{
	public final static long serialVersionUID = 2L;

	/**
	 * Covers the whole parent: origin 0,0 and size 1 by 1.
	 */
	public static final PageItemPercentRect UNIT_RECT = new PageItemPercentRect(0d, 0d, 1.0d, 1.0d);

	@SerializedName("x")
	private final double mX;

	@SerializedName("y")
	private final double mY;

	@SerializedName("width")
	private final double mWidth;

	@SerializedName("height")
	private final double mHeight;

	public PageItemPercentRect(double x, double y, double width, double height)
	{
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public PageItemPercentRect(PageItemPercentRect other)
	{
		this(other.mX, other.mY, other.mWidth, other.mHeight);
	}

	public static PageItemPercentRect fromRect(PageItemRect child, PageItemSize parentSize)
	{
		// E.g. a child at 50,100 sized 200 by 300 on a 400 by 600 page gives 0.125, about 0.167,
		// 0.5, 0.5; a zero parent dimension gives infinity or NaN rather than an exception.
		return new PageItemPercentRect(child.getX() / parentSize.getWidth(), child.getY() / parentSize.getHeight(), child.getWidth() / parentSize.getWidth(), child.getHeight() / parentSize.getHeight());
	}

	public static PageItemPercentRect fromRelativeRect(PageItemRect child, PageItemRect parent)
	{
		// E.g. a child at 150,50 sized 100 by 100 in a parent at 100,0 sized 200 by 400 gives
		// 0.25, 0.125, 0.5, 0.25.
		return new PageItemPercentRect((child.getX() - parent.getX()) / parent.getWidth(), (child.getY() - parent.getY()) / parent.getHeight(), child.getWidth() / parent.getWidth(), child.getHeight() / parent.getHeight());
	}

	@Override public PageItemPercentRect clone()
	{
		// Built with the copy constructor rather than Object.clone.
		return new PageItemPercentRect(this);
	}

	public double getHeight()
	{
		return mHeight;
	}

	public PageItemRect toRect(PageItemSize parentSize)
	{
		// Inverse of fromRect, e.g. width 0.5 on a 400-wide parent gives 200.
		return new PageItemRect(mX * parentSize.getWidth(), mY * parentSize.getHeight(), mWidth * parentSize.getWidth(), mHeight * parentSize.getHeight());
	}

	@Override public boolean equals(Object obj)
	{
		// Fields are compared with ==, so 0.0 and -0.0 match and NaN never does.
		if (!(obj instanceof PageItemPercentRect))
			return false;
		PageItemPercentRect other = (PageItemPercentRect) obj;
		if (mX != other.mX)
			return false;
		if (mY != other.mY)
			return false;
		if (mWidth != other.mWidth)
			return false;
		if (mHeight != other.mHeight)
			return false;
		return true;
	}

	public double getWidth()
	{
		return mWidth;
	}

	public double getX()
	{
		return mX;
	}

	public double getY()
	{
		return mY;
	}

	@NonNull @Override public String toString()
	{
		return "{ mX: " + mX + " mY: " + mY + " mWidth:" + mWidth + " mHeight:" + mHeight + " }";
	}
}

/*
 * Holds an immutable x and y offset as doubles, with a shared ZERO instance. equals compares both
 * values with ==.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class PageItemOffset implements Serializable
{
	public final static long serialVersionUID = 1L;

	public static final PageItemOffset ZERO = new PageItemOffset(0d, 0d);

	private final double mX;
	private final double mY;

	public PageItemOffset(double x, double y)
	{
		mX = x;
		mY = y;
	}

	public double getX()
	{
		return mX;
	}

	public double getY()
	{
		return mY;
	}

	@Override public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof PageItemOffset))
			return false;
		PageItemOffset other = (PageItemOffset) obj;
		// With ==, -0.0 equals 0.0, and a NaN value never equals another instance, even one with
		// the same value.
		if (mX != other.mX)
			return false;
		if (mY != other.mY)
			return false;
		return true;
	}

	@NonNull @Override public String toString()
	{
		return "{ mX:" + mX + " mY:" + mY + " }";
	}
}

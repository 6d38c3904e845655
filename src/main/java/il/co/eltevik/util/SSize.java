/*
 * Holds a width and height set only in the constructor. The pair can be parsed from a "width,
 * height" string, printed back in that form, and compared by value, so it can serve as a hash key.
 */
package il.co.eltevik.util;

import java.io.Serializable;

/**
 * A width/height size that is Serializable.
 */
public class SSize implements Serializable
{
  public static final long serialVersionUID = 1L;
  
  private int mWidth;
  private int mHeight;
  
  public SSize(int width, int height)
  {
    this.mWidth = width;
    this.mHeight = height;
  }
  
  public static SSize parse(String string)
    throws NumberFormatException
  {
    if (string == null)
      throw new NumberFormatException("String must not be null");
    
    // Splits at the first comma only, so "12 , 34" gives width 12 and height 34 after trimming,
    // while "1,2,3" fails because "2,3" is not an integer.
    int comma = string.indexOf(',');
    if (comma < 0)
      throw new NumberFormatException("Invalid size string: "+string);
    
    try
    {
      return new SSize(Integer.parseInt(string.substring(0, comma).trim()),
  		Integer.parseInt(string.substring(comma+1).trim()));
    }
    catch (NumberFormatException e)
    {
      // Any parse failure is rethrown with the whole input in the message, and the original cause
      // is dropped.
      throw new NumberFormatException("Invalid size string: "+string);
    }
  }
  
  public int getHeight()
  {
    return mHeight;
  }
  
  public int getWidth()
  {
    return mWidth;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == null)
      return false;
    
    if (this == o)
      return true;
    
    if (o instanceof SSize)
    {
      SSize other = (SSize) o;
      if (mWidth == other.mWidth  &&  mHeight == other.mHeight)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public int hashCode()
  {
    return 31 * mWidth + mHeight;
  }
  
  @Override
  public String toString()
  {
    // Printed as "width, height", which parse reads back into an equal size.
    return mWidth+", "+mHeight;
  }
}

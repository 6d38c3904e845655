/*
 * Integer landmark position that Java serialization and Gson store under the keys X and Y; it can
 * be rescaled in place and is compared by value.
 */
package il.co.eltevik.image;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class FaceMark implements Serializable
{
    public static final long serialVersionUID = 1;

    @SerializedName("X")
    private int mX;

    @SerializedName("Y")
    private int mY;

    public FaceMark(int x, int y)
    {
        this.mX = x;
        this.mY = y;
    }

    public void scale(float ratio)
    {
        // Compound assignment casts the float product back to int, truncating toward zero: 15 at
        // 0.5 becomes 7, and -15 becomes -7.
        this.mX *= ratio;
        this.mY *= ratio;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof FaceMark))
            return false;

        FaceMark mark = (FaceMark) obj;

        if (this.mX != mark.mX)
            return false;

        if (this.mY != mark.mY)
            return false;

        return true;
    }
}

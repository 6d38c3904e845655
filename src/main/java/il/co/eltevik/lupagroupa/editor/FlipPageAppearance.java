/*
 * Describes how a page looks, either as a single layflat resource or as a separate left and right
 * pair. The two factories set the flag and leave the unused slots null. toString prints only the
 * slots the flag selects.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.NonNull;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class FlipPageAppearance implements Serializable
{
    public static final long serialVersionUID = 1L;

    @SerializedName("is_layflat")
    private final boolean mIsLayflat;

    @SerializedName("left")
    private final FlipPageResource mLeft;

    @SerializedName("right")
    private final FlipPageResource mRight;

    @SerializedName("layflat")
    private final FlipPageResource mLayflat;

    /**
     * Accepts any combination: the flag is not checked against which resources are non-null.
     */
    public FlipPageAppearance(boolean isLayflat, FlipPageResource left, FlipPageResource right, FlipPageResource layflat)
    {
        mIsLayflat = isLayflat;
        mLeft = left;
        mRight = right;
        mLayflat = layflat;
    }

    public static FlipPageAppearance ofLayflat(FlipPageResource layflat)
    {
        return new FlipPageAppearance(true, null, null, layflat);
    }

    public static FlipPageAppearance ofLeftRight(FlipPageResource left, FlipPageResource right)
    {
        return new FlipPageAppearance(false, left, right, null);
    }

    public FlipPageResource getLayflat()
    {
        return mLayflat;
    }

    public FlipPageResource getLeft()
    {
        return mLeft;
    }

    public FlipPageResource getRight()
    {
        return mRight;
    }

    public boolean isLayflat()
    {
        return mIsLayflat;
    }

    /**
     * A layflat page prints only the layflat part; any other page prints left then right. For
     * example, a left/right page gives "{ left - … right - …}".
     */
    @Override
    @NonNull
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("{").

                append(mIsLayflat ?
                        " layflat - " + FlipPageResource.describe(mLayflat, true) :
                        "").

                append(!mIsLayflat ?
                        " left - " + FlipPageResource.describe(mLeft, true) :
                        "").

                append(!mIsLayflat ?
                        " right - " + FlipPageResource.describe(mRight, true) :
                        "").

                append("}");

        return sb.toString();
    }
}

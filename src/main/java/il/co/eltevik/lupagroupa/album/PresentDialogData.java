/*
 * Copies a banner's aspect ratio, image URL and button text, link and background color into a
 * Serializable holder for a dialog. The values are read once in the constructor, and the class has
 * no setters, so the getters return what the banner had at that moment.
 */
package il.co.eltevik.lupagroupa.album;

import il.co.eltevik.protocol.groupa.BannerResponse;

import java.io.Serializable;

public class PresentDialogData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double mRatio;
    private String mImageUrl;
    private String mButtonText;
    private String mButtonUrl;
    /**
     * Kept as the raw string the banner supplies; nothing here parses it.
     */
    private String mButtonBgColor;

    public PresentDialogData(BannerResponse.Banner banner)
    {
        mRatio = banner.getAspectRatio();
        mImageUrl = banner.getImageUrl();
        mButtonText = banner.getButtonText();
        mButtonUrl = banner.getButtonUrl();
        mButtonBgColor = banner.getButtonBg();
    }

    public String getButtonBgColor()
    {
        return mButtonBgColor;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public String getButtonUrl()
    {
        return mButtonUrl;
    }

    public String getImageUrl()
    {
        return mImageUrl;
    }

    public double getRatio()
    {
        return mRatio;
    }
}

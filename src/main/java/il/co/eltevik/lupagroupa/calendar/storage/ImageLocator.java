/*
 * Holds the path of an image together with the ImageSource it comes from, as a serializable value
 * that Gson maps to the JSON keys "Url" and "Source". The copy constructor takes both references
 * from another instance.
 */
package il.co.eltevik.lupagroupa.calendar.storage;

import android.text.TextUtils;

import il.co.eltevik.image.ImageSource;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class ImageLocator implements Serializable {
    private static final long serialVersionUID = 13L;
    @SerializedName("Url")
    private String mPath;
    @SerializedName("Source")
    private ImageSource mImageSource;

    public ImageLocator(String path, ImageSource imageSource) {
        mPath = path;
        mImageSource = imageSource;
    }

    public ImageLocator(ImageLocator src) {
        mPath = src.mPath;
        mImageSource = src.mImageSource;
    }

    public ImageSource getImageSource() {
        return mImageSource;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * A null path and an empty string both give false, because TextUtils.isEmpty treats them
     * alike.
     */
    public boolean hasPath() {
        return !TextUtils.isEmpty(mPath);
    }
}

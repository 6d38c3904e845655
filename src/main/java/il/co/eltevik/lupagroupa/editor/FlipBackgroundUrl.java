/*
 * Immutable id and url pair for one background. It converts to and from
 * BookTreeV3.TreeBackgroundUrl and has value equality, so equal pairs match in hashed collections.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class FlipBackgroundUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    // Special key for getting the default url
    public static final String DEFAULT_KEY = String.valueOf(-1);

    // Empty value intended for use in mapping of a optional value when null or missing is not allowed
    public static final FlipBackgroundUrl EMPTY = new FlipBackgroundUrl(0, null);

    @SerializedName("id")
    private final int     mId;
    @SerializedName("url")
    private final String  mUrl;
    
    public FlipBackgroundUrl(int id, String url) {
        
        mId  = id;
        mUrl = url;
    }

    public FlipBackgroundUrl(BookTreeV3.TreeBackgroundUrl treeBgUrl) {

        // The url kept here is the tree entry's url parameters.
        this(treeBgUrl.getId(), treeBgUrl.getUrlParameters());
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public BookTreeV3.TreeBackgroundUrl toTreeBackgroundUrl() {
        
        return new BookTreeV3.TreeBackgroundUrl(mId, mUrl);
    }

    @Override
    public int hashCode() {

        // A null url adds 0, which keeps the hash consistent with equals. equals compares urls
        // with TextUtils.equals, which treats two nulls as equal.
        return 31 * mId + (mUrl == null ? 0 : mUrl.hashCode());
    }

    @Override
    public boolean equals(Object obj) {

        if(this == obj)
            return true;
        if( !(obj instanceof FlipBackgroundUrl castObj) )
            return false;
        if( !TextUtils.equals(mUrl, castObj.mUrl) )
            return false;
        return mId == castObj.mId;
    }
    
}

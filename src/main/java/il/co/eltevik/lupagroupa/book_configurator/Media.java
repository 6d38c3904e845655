/*
 * Holds a media item's thumbnail and video URLs, copied from a LupaMedia when it is built. It is
 * Serializable, so it can be written out together with the objects that contain it.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import il.co.eltevik.protocol.groupa.LupaMedia;

import java.io.Serializable;

public class Media implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mThumbUrl;
    private String mVideoUrl;

    public Media(LupaMedia media) {
        mThumbUrl = media.getThumbUrl();
        mVideoUrl = media.getVideoUrl();
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }
}

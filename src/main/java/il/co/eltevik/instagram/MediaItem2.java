/*
 * Gson model of one media object from a media page, with nested children of the same type, whose
 * timestamp string is converted to epoch milliseconds on demand.
 */
package il.co.eltevik.instagram;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class MediaItem2 {
    @SerializedName("id")
    private String id;

    @SerializedName("media_type")
    private String mediaType;

    @SerializedName("media_url")
    private String mediaUrl;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("children")
    private MediaChildren children;

    public ArrayList<MediaItem2> getChildren() {
        return children.getData();
    }

    public String getId() {
        return id;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }


    public long getTimestampMillis() {
        Date d;

        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // the Z pattern accepts offsets written without a colon, like +0000.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");


        try {
            d = formatter.parse(this.timestamp);
        } catch (ParseException e) {
            e.printStackTrace();

            // An unparseable timestamp yields 0, which callers cannot tell apart from the epoch
            // itself.
            return 0;

        }

        return d.getTime();
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public class MediaChildren {
        @SerializedName("data")
        private ArrayList<MediaItem2> data;

        public ArrayList<MediaItem2> getData() {
            return data;
        }
    }
}

package photos.network;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A media item of the Google Photos Library API (mediaItems:search, mediaItems:batchGet).
 */
public class MediaItemDto {

    @SerializedName("id")
    private String id;
    @SerializedName("baseUrl")
    private String baseUrl;
    @SerializedName("mimeType")
    private String mimeType;
    @SerializedName("mediaMetadata")
    private MediaMetadata mediaMetadata;

    public String getId() {
        return id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }

    public static class MediaMetadata {
        @SerializedName("creationTime")
        private Date creationTime;
        @SerializedName("width")
        private int width;
        @SerializedName("height")
        private int height;

        public Date getCreationTime() {
            return creationTime;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

package photos.network;

import com.google.gson.annotations.SerializedName;

/**
 * An item picked in a Google Photos Picker session: id, create time (RFC 3339), type ("PHOTO",
 * "VIDEO") and its file.
 */
public class MediaItemModel {

    @SerializedName("id")
    private String id;
    @SerializedName("createTime")
    private String createTime;
    @SerializedName("type")
    private String type;
    @SerializedName("mediaFile")
    private MediaFile mediaFile;

    public String getId() {
        return id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getType() {
        return type;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    @Override
    public String toString() {
        return "{ id: " + id + " type: " + type + " createTime: " + createTime + " }";
    }

    public static class MediaFile {
        @SerializedName("baseUrl")
        private String baseUrl;
        @SerializedName("mimeType")
        private String mimeType;
        @SerializedName("mediaFileMetadata")
        private MediaFileMetadata mediaFileMetadata;

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getMimeType() {
            return mimeType;
        }

        public MediaFileMetadata getMediaFileMetadata() {
            return mediaFileMetadata;
        }
    }

    public static class MediaFileMetadata {
        @SerializedName("width")
        private int width;
        @SerializedName("height")
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

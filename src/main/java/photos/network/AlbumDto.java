package photos.network;

import com.google.gson.annotations.SerializedName;

/**
 * An album of the Google Photos Library API.
 */
public class AlbumDto {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("coverPhotoBaseUrl")
    private String coverPhotoBaseUrl;
    @SerializedName("mediaItemsCount")
    private int mediaItemsCount;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverPhotoBaseUrl() {
        return coverPhotoBaseUrl;
    }

    public int getMediaItemsCount() {
        return mediaItemsCount;
    }
}

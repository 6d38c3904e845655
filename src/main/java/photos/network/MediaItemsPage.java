package photos.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of mediaItems:search.
 */
public class MediaItemsPage {

    @SerializedName("mediaItems")
    private ArrayList<MediaItemDto> mediaItems;
    @SerializedName("nextPageToken")
    private String nextPageToken;

    public ArrayList<MediaItemDto> getMediaItems() {
        return mediaItems;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}

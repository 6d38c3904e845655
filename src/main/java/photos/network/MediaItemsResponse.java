package photos.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of the items picked in a picker session.
 */
public class MediaItemsResponse {

    @SerializedName("mediaItems")
    private ArrayList<MediaItemModel> mediaItems;
    @SerializedName("nextPageToken")
    private String nextPageToken;

    public ArrayList<MediaItemModel> getMediaItems() {
        return mediaItems != null ? mediaItems : new ArrayList<>();
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}

package photos.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The answer of mediaItems:batchGet: one result per asked id.
 */
public class MediaItemResults {

    @SerializedName("mediaItemResults")
    private ArrayList<MediaItemResult> mediaItemResults;

    public ArrayList<MediaItemResult> getMediaItemResults() {
        return mediaItemResults;
    }

    public static class MediaItemResult {
        @SerializedName("mediaItem")
        private MediaItemDto mediaItem;

        public MediaItemDto getMediaItem() {
            return mediaItem;
        }
    }
}

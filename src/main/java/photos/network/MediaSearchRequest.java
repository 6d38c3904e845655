/*
 * Request body for the media search call; Gson serializes the three fields under the names
 * albumId, pageSize and pageToken.
 */
package photos.network;

import com.google.gson.annotations.SerializedName;

public class MediaSearchRequest {

    @SerializedName("albumId")
    private String albumId;
    @SerializedName("pageSize")
    private int pageSize;
    @SerializedName("pageToken")
    private String pageToken;

    public MediaSearchRequest(String albumId, int pageSize, String pageToken) {
        this.albumId = albumId;
        this.pageSize = pageSize;
        this.pageToken = pageToken;
    }
}

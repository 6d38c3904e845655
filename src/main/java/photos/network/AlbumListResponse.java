package photos.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of v1/albums or v1/sharedAlbums (the latter names its list "sharedAlbums").
 */
public class AlbumListResponse {

    @SerializedName(value = "albums", alternate = {"sharedAlbums"})
    private ArrayList<AlbumDto> albums;
    @SerializedName("nextPageToken")
    private String nextPageToken;

    public ArrayList<AlbumDto> getAlbums() {
        return albums;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}

package photos.network;

import java.util.ArrayList;

/**
 * One page of albums and the token of the next page (null on the last).
 */
public class AlbumList {

    private final ArrayList<Album2> albums;
    private final String nextPageToken;

    public AlbumList(ArrayList<Album2> albums, String nextPageToken) {
        this.albums = albums;
        this.nextPageToken = nextPageToken;
    }

    public ArrayList<Album2> getAlbums() {
        return albums;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}

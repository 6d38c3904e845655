package photos.network;

import il.co.eltevik.google_photo.GPImage;

import java.util.ArrayList;

/**
 * One page of an album's images and the token of the next page (null on the last).
 */
public class ImagesPage {

    private final ArrayList<GPImage> images;
    private final String nextPageToken;

    public ImagesPage(ArrayList<GPImage> images, String nextPageToken) {
        this.images = images;
        this.nextPageToken = nextPageToken;
    }

    public ArrayList<GPImage> getImages() {
        return images;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}

package photos.network;

/**
 * A Google Photos album as the gallery shows it: id, name, item count and cover thumbnail URL
 * (null when the album has no cover).
 */
public class Album2 {

    private final String albumUrl;
    private final String name;
    private final int imageCount;
    private final String thumbnailUrl;

    public Album2(String albumUrl, String name, int imageCount, String thumbnailUrl) {
        this.albumUrl = albumUrl;
        this.name = name;
        this.imageCount = imageCount;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public String getName() {
        return name;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}

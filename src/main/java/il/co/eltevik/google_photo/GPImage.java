package il.co.eltevik.google_photo;

/**
 * One Google Photos image: its id, the URL of the full file, its size, a thumbnail URL, when it was
 * taken and its MIME type.
 */
public class GPImage {

    private final String id;
    private final String url;
    private final int width;
    private final int height;
    private final String thumbUrl;
    private final long dateTaken;
    private final String mimeType;

    public GPImage(String id, String url, int width, int height, String thumbUrl, long dateTaken, String mimeType) {
        this.id = id;
        this.url = url;
        this.width = width;
        this.height = height;
        this.thumbUrl = thumbUrl;
        this.dateTaken = dateTaken;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public String getMimeType() {
        return mimeType;
    }
}

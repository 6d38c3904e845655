package photos.network;

/**
 * One page of an album search; the page token comes from the previous response.
 */
public class MediaSearchRequest {

    @tj.c_2("albumId")
    private String albumId;
    @tj.c_2("pageSize")
    private int pageSize;
    @tj.c_2("pageToken")
    private String pageToken;

    public MediaSearchRequest(String albumId, int pageSize, String pageToken) {
        this.albumId = albumId;
        this.pageSize = pageSize;
        this.pageToken = pageToken;
    }
}

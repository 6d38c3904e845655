/*
 * Retrofit declarations for the library endpoints: a POST search with a JSON body, a batch lookup
 * by ids and two paged album lists, each returning a Single with the Authorization header passed
 * per call.
 */
package photos.network;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

import io.reactivex.rxjava3.core.Single;


public interface PhotosLibraryApi {
    @POST("v1/mediaItems:search")
    Single<MediaItemsPage> searchMediaItems(@Header("Authorization") String authorization, @Body MediaSearchRequest request);

    /**
     * Retrofit repeats a List-valued query as one mediaItemIds parameter per id.
     */
    @GET("v1/mediaItems:batchGet")
    Single<MediaItemResults> batchGetMediaItems(@Header("Authorization") String authorization, @Query("mediaItemIds") List<String> ids);

    @GET("v1/sharedAlbums")
    Single<AlbumListResponse> listSharedAlbums(@Header("Authorization") String authorization, @Query("pageSize") Integer pageSize, @Query("pageToken") String pageToken);

    @GET("v1/albums")
    Single<AlbumListResponse> listAlbums(@Header("Authorization") String authorization, @Query("pageSize") Integer pageSize, @Query("pageToken") String pageToken);
}

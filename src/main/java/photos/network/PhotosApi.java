package photos.network;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Google Photos Picker API (photospicker.googleapis.com): a picking session the user fills in
 * Google Photos, then the items picked in it. Every call takes "Bearer " plus the token.
 */
public interface PhotosApi {
    @POST("v1/sessions")
    Single<PickingSession> createSession(@Header("Authorization") String authorization);

    @GET("v1/sessions/{sessionId}")
    Single<PickingSession> getSession(@Path("sessionId") String sessionId, @Header("Authorization") String authorization);

    @GET("v1/mediaItems")
    Single<MediaItemsResponse> listMediaItems(@Query("sessionId") String sessionId, @Query("pageSize") int pageSize,
                                              @Query("pageToken") String pageToken, @Header("Authorization") String authorization);
}

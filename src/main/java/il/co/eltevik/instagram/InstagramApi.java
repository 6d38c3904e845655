package il.co.eltevik.instagram;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import io.reactivex.rxjava3.core.Single;


/**
 * getPageByUrl takes a complete URL, such as the one InstagramClient.buildMediaUrl returns, not a
 * path.
 */
public interface InstagramApi {
    /**
     * Returns the requested fields of the current user.
     */
    @GET("/me")
    Single<UserAccount> getCurrentUser(@Query("fields") String fields, @Query("access_token") String accessToken);

    /**
     * Retrieves Media page.
     *
     * @param pageUrl full URL of page.
     * @return Media list with paging data.
     */
    @GET
    Single<MediaPage> getPageByUrl(@Url String pageUrl);

}

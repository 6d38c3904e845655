package il.co.eltevik.instagram;

import io.reactivex.rxjava3.core.Single;

import validation.f_2;
import validation.t_2;
import validation.y_2;

/**
 * getPageByUrl takes a complete URL, such as the one InstagramClient.buildMediaUrl returns, not a
 * path.
 */
public interface InstagramApi {
    /**
     * Returns the requested fields of the current user.
     */
    @f_2("/me")
    Single<UserAccount> getCurrentUser(@t_2("fields") String fields, @t_2("access_token") String accessToken);

    /**
     * Retrieves Media page.
     *
     * @param pageUrl full URL of page.
     * @return Media list with paging data.
     */
    @f_2
    Single<MediaPage> getPageByUrl(@y_2 String pageUrl);

}

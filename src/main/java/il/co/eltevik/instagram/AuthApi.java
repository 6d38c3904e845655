package il.co.eltevik.instagram;

import io.reactivex.rxjava3.core.Single;

import validation.c_2;
import validation.e_2;
import validation.o_2;

/**
 * InstagramClient always sends grant type "authorization_code" along with the code and the
 * redirect URI.
 */
public interface AuthApi {
    @e_2
    @o_2("access_token")
    Single<AccessTokenResponse> requestToken(
            @c_2("app_id") String clientId,
            @c_2("app_secret") String clientSecret,
            @c_2("grant_type") String grantType,
            @c_2("redirect_uri") String redirectUri,
            @c_2("code") String code
    );
}

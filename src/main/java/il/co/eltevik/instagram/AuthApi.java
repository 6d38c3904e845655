/*
 * Retrofit description of the token exchange: a form-encoded POST to access_token, relative to the
 * auth base URL, whose JSON reply Gson turns into an AccessTokenResponse.
 */
package il.co.eltevik.instagram;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import io.reactivex.rxjava3.core.Single;


public interface AuthApi {
    @FormUrlEncoded
    @POST("access_token")
    Single<AccessTokenResponse> requestToken(
            @Field("app_id") String clientId,
            @Field("app_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("redirect_uri") String redirectUri,
            @Field("code") String code
    );
}

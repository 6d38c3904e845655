/*
 * Builds Retrofit clients for the Instagram auth and Graph servers and wraps their calls in RxJava
 * Singles that run on the io scheduler. The constructor calls initClients, which reads both base
 * URLs from the app settings through the application context, so that application must be a
 * LupaApplication. Each call is deferred, so the api fields are read only at subscription time.
 * fetchMediaPage turns an expired-token 400 reply into InstagramAuthException, and buildMediaUrl
 * builds the first page URL from the stored access token, which setAccessToken must set
 * beforehand.
 */
package il.co.eltevik.instagram;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LoggingInterceptor;
import il.co.eltevik.protocol.groupa.SslFailureInterceptor;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;


import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.functions.Function;

public class InstagramClient {
    public Context context;
    public AuthApi authApi;
    public InstagramApi graphApi;
    /**
     * Read only by buildMediaUrl; fetchUser takes its token as a parameter instead.
     */
    public String accessToken;


    public InstagramClient(Context context) {
        this.context = context;
        initClients();

    }


    /**
     * Calling this again replaces both api fields, and the deferred calls below read the new
     * instances on their next subscription.
     */
    public final void initClients() {

        // One OkHttpClient with these timeouts and interceptors serves both Retrofit instances;
        // application interceptors run in the order added, so SslFailureInterceptor sees each call
        // before LoggingInterceptor.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new SslFailureInterceptor(context))
                .addInterceptor(new LoggingInterceptor())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();


        // The adapter subscribes each Retrofit call on the io scheduler; the subscribeOn calls
        // below ask for the same scheduler.
        RxJava3CallAdapterFactory callAdapterFactory = RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io());
        Gson gson = new Gson();
        // Retrofit rejects a base URL whose path does not end with a slash, which buildMediaUrl
        // relies on when it appends me/media to the same value.
        graphApi = new Retrofit.Builder()
                .baseUrl(settings().instagramGraphUri.getValue())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(callAdapterFactory)
                .client(okHttpClient)
                .build()
                .create(InstagramApi.class);

        authApi = new Retrofit.Builder()
                .baseUrl(settings().instagramAuthUri.getValue())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(callAdapterFactory)
                .client(okHttpClient)
                .build()
                .create(AuthApi.class);
    }

    /**
     * Exchanges an authorization code for a token with grant_type fixed to authorization_code; the
     * argument order differs from AuthApi.requestToken, which takes the code last.
     */
    public Single<AccessTokenResponse> requestAccessToken(String code, String clientId, String clientSecret, String redirectUri) {
        return Single.defer(
                        () -> authApi.requestToken(
                                clientId,
                                clientSecret,
                                "authorization_code",
                                redirectUri,
                                code))
                .subscribeOn(Schedulers.io());
    }

    public Single<UserAccount> fetchUser(String accessToken) {
        // Requests only the username field of the account that owns the given token.
        return Single.defer(() -> graphApi.getCurrentUser("username", accessToken))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetches page of Instagram Media objects.
     * An HTTP 400 reporting an expired token is turned into {@link InstagramAuthException}.
     *
     * @param pageUrl - full URL of the page.
     */
    public Single<MediaPage> fetchMediaPage(String pageUrl) {
        return Single.defer(() -> graphApi.getPageByUrl(pageUrl))
                .onErrorResumeNext(new Function<Throwable, SingleSource<MediaPage>>() {
                    @Override
                    public SingleSource<MediaPage> apply(Throwable throwable) throws Exception {
                        if (throwable instanceof HttpException) {
                            HttpException err = (HttpException) throwable;
                            int code = err.code();
                            Loggy.error("InstagramProtocol", "instagram error code: " + code);

                            if (code == 400) {
                                // An OkHttp response body can be read only once, so it is turned
                                // into a string here and that string is both logged and parsed.
                                ResponseBody body = err.response().errorBody();
                                if (body != null) {
                                    String bodyStr = body.string();
                                    Loggy.error("InstagramProtocol", "instagram message: " + bodyStr);
                                    // Any exception from Gson or from isExpiredToken, such as a
                                    // body with no error object, is logged and the original
                                    // HttpException is emitted below.
                                    try {
                                        ErrorResponse errorResp =
                                                new Gson().fromJson(bodyStr, ErrorResponse.class);
                                        if (errorResp != null && errorResp.isExpiredToken()) {
                                            return Single.error(new InstagramAuthException()); // message about expired key.
                                        }
                                    } catch (Exception e) {
                                        Loggy.errorThrowable("InstagramProtocol", "error parsing json ", e);
                                    }

                                }
                            }
                        }

                        // Non-HTTP failures, other status codes, missing bodies and errors with
                        // other codes all reach here and are re-emitted unchanged.
                        return Single.error(throwable);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /** The app's settings, which name Instagram's servers. */
    private app.settings.AppSettings settings() {
        // Throws ClassCastException if the application object is not a LupaApplication.
        return ((il.co.eltevik.lupagroupa.LupaApplication) context.getApplicationContext()).getSettings();
    }

    /**
     * Returns an URL for the first page of User Media objects.
     *
     * @param pageSize - number of returned Media objects.
     * @return valid URL.
     */
    public String buildMediaUrl(int pageSize) {
        // Children ask for the same subfields, so the items from MediaItem2.getChildren carry the
        // same data as top-level ones.
        String fields = "id,media_type,media_url,thumbnail_url,timestamp,children{id,media_type,media_url,thumbnail_url,timestamp}";
        // Only the fields list is URL-encoded; the token and page size are appended as they are,
        // so a page size of 20 makes the URL end with &limit=20, ready for fetchMediaPage.
        return settings().instagramGraphUri.getValue() + "me/media?fields="+ Uri.encode(fields)+"&access_token=" + accessToken +
                "&limit=" + pageSize;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

}

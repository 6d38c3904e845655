/*
 * Network client for a photo library service and its picker. initClients builds one OkHttp client
 * and one Rx call adapter, shared by two Retrofit services whose base URLs come from the app
 * settings. Each request method sends the stored access token as a Bearer Authorization header. It
 * maps the response DTOs into app models such as GPImage, Album2 and paged lists carrying a
 * next-page token, and it subscribes on the IO scheduler. handleError turns an HTTP 401 into
 * GPTokenExpiredException and passes other errors through. The same token is offered to the image
 * loader as request headers, with none sent when the token is empty.
 */
package photos.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import il.co.eltevik.google_photo.GPImage;
import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LoggingInterceptor;
import il.co.eltevik.protocol.groupa.SslFailureInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Single;

import media.cache.ImageLoader;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class GooglePhotosProtocol implements ImageLoader.HeaderProvider {

    /**
     * Also used by settings(), whose cast requires the application object to be a LupaApplication.
     */
    public final Context context;
    /**
     * Edge length written into the =w and -h parts of thumbnail URLs.
     */
    public final int thumbnailSize;
    /**
     * Read at each request, so a token set later applies to every call made after it.
     */
    public String accessToken;
    public PhotosLibraryApi libraryApi;
    public PhotosApi pickerApi;

    public GooglePhotosProtocol(Context context, int thumbnailSize) {
        this.context = context;
        this.thumbnailSize = thumbnailSize;
        initClients();
    }

    /**
     * Base URLs are read from settings only here, so a settings change takes effect only when
     * initClients runs again.
     */
    public final void initClients() {
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SslFailureInterceptor(context))
                .addInterceptor(new LoggingInterceptor())
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();

        // createWithScheduler subscribes every Retrofit call on the IO scheduler; the subscribeOn
        // calls below make the same choice explicit.
        final RxJava3CallAdapterFactory rxAdapter = RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io());

        Gson gson = new Gson();
        libraryApi = new Retrofit.Builder()
                .baseUrl(settings().googlePhotosLibraryUri.getValue())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(rxAdapter)
                .client(client)
                .build()
                .create(PhotosLibraryApi.class);

        pickerApi = new Retrofit.Builder()
                .baseUrl(settings().googlePhotosPickerUri.getValue())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(rxAdapter)
                .client(client)
                .build()
                .create(PhotosApi.class);
    }

    private app.settings.AppSettings settings() {
        return ((il.co.eltevik.lupagroupa.LupaApplication) context.getApplicationContext()).getSettings();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccessTokenWithId(String id, String accessToken) {
        this.accessToken = accessToken;
    }

    public void clearAccessToken() {
        accessToken = null;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // Empty map when no token is stored, so image requests then go out without authorization.
        if (TextUtils.isEmpty(accessToken)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Authorization", bearerToken());
    }

    public final String bearerToken() {
        return "Bearer " + accessToken;
    }

    /**
     * Photo ids are returned unchanged as the URL to load.
     */
    @Override
    public String rewriteUrl(String photoId) {
        return photoId;
    }

    public Single<ImagesPage> searchImages(String albumId, int count, String pageToken) {
        // Logs the request body as JSON; Gson omits null fields by default, so a first page with
        // no token sends no pageToken.
        MediaSearchRequest req = new MediaSearchRequest(albumId, count, pageToken);
        Loggy.verbose("GPProtocol", "getImages " + new Gson().toJson(req));
        return libraryApi.searchMediaItems(bearerToken(), req)
                .map(page -> {
                    ArrayList<GPImage> images = new ArrayList<>();
                    ArrayList<MediaItemDto> items = page.getMediaItems();
                    // A missing mediaItems list yields an empty page instead of an error.
                    if (items != null) {
                        for (MediaItemDto item : items) {
                            images.add(toGPImage(item));
                        }
                    }
                    String nextPageToken = page.getNextPageToken();
                    return new ImagesPage(images, nextPageToken);
                })
                .onErrorResumeNext(this::handleError)
                .subscribeOn(Schedulers.io());
    }

    public Single<ArrayList<GPImage>> getImagesByIds(ArrayList<String> ids) {
        Loggy.verbose("GPProtocol", "getImagesById");
        return libraryApi.batchGetMediaItems(bearerToken(), ids)
                .map(results -> {
                    ArrayList<GPImage> list = new ArrayList<>();
                    ArrayList<MediaItemResults.MediaItemResult> items = results.getMediaItemResults();
                    if (items != null) {
                        // Results without a media item are skipped, since toGPImage
                        // dereferences it.
                        for (MediaItemResults.MediaItemResult item : items) {
                            if (item.getMediaItem() != null) {
                                list.add(toGPImage(item.getMediaItem()));
                            }
                        }
                    }
                    return list;
                })
                .onErrorResumeNext(this::handleError)
                .subscribeOn(Schedulers.io());
    }

    public final GPImage toGPImage(MediaItemDto item) {
        String id = item.getId();
        String baseUrl = item.getBaseUrl();
        // With thumbnailSize 256, a base URL b gives thumbnail b=w256-h256-c and full URL b=d.
        String thumbUrl = baseUrl + "=w" + thumbnailSize + "-h" + thumbnailSize + "-c";
        String fullUrl = baseUrl + "=d";
        String mimeType = item.getMimeType();
        MediaItemDto.MediaMetadata meta = item.getMediaMetadata();
        // Metadata and its creation time are dereferenced without null checks, so each item must
        // carry them.
        long timestamp = meta.getCreationTime().getTime();
        int width = meta.getWidth();
        int height = meta.getHeight();
        return new GPImage(id, fullUrl, width, height, thumbUrl, timestamp, mimeType);
    }

    public Single<AlbumList> fetchAlbumPage(int count, String pageToken, boolean shared) {
        // The shared flag only picks the endpoint; both lists go through the same mapping.
        return mapAlbumPage(shared
                ? libraryApi.listSharedAlbums(bearerToken(), count, pageToken)
                : libraryApi.listAlbums(bearerToken(), count, pageToken)
        );
    }

    public final Single<AlbumList> mapAlbumPage(Single<AlbumListResponse> request) {
        return request
                .map(page -> {
                    ArrayList<Album2> albums = new ArrayList<>();
                    ArrayList<AlbumDto> items = page.getAlbums();
                    if (items != null) {
                        for (AlbumDto item : items) {
                            String id = item.getId();
                            String coverUrl = item.getCoverPhotoBaseUrl();
                            // Albums without a cover keep a null cover URL, and a missing title
                            // becomes an empty string.
                            if (coverUrl != null) {
                                coverUrl += "=w" + thumbnailSize + "-h" + thumbnailSize + "-c";
                            }
                            String title = item.getTitle();
                            if (title == null) {
                                title = "";
                            }
                            int mediaCount = item.getMediaItemsCount();
                            albums.add(new Album2(id, title, mediaCount, coverUrl));
                        }
                    }
                    String nextPageToken = page.getNextPageToken();
                    return new AlbumList(albums, nextPageToken);
                })
                .onErrorResumeNext(this::handleError)
                .subscribeOn(Schedulers.io());
    }

    public Single<PickingSession> createPickerSession() {
        return pickerApi.createSession(bearerToken())
                .onErrorResumeNext(this::handleError)
                .subscribeOn(Schedulers.io());
    }

    public Single<PickingSession> fetchPickerSession(String sessionId) {
        return pickerApi.getSession(sessionId, bearerToken())
                .onErrorResumeNext(this::handleError)
                .subscribeOn(Schedulers.io());
    }

    public Single<MediaItemsResponse> getPickerItems(String sessionId, int count, String pageToken) {
        return pickerApi.listMediaItems(sessionId, count, pageToken, bearerToken())
                .onErrorResumeNext(this::handleError)
                .subscribeOn(Schedulers.io());
    }

    public final <T> Single<T> handleError(Throwable error) {
        // Only status 401 is translated; other HTTP codes and network errors reach the caller
        // unchanged.
        if (error instanceof HttpException httpError && httpError.code() == 401) {
            return Single.error(new GPTokenExpiredException());
        }
        return Single.error(error);
    }
}

package il.co.eltevik.lupagroupa;

import android.content.Context;

import photos.network.AlbumList;
import photos.network.ImagesPage;
import photos.network.GooglePhotosProtocol;

import app.settings.AppSettings;

import il.co.eltevik.google_photo.GPImage;

import java.util.ArrayList;

import io.reactivex.rxjava3.core.Single;

/**
 * Wraps the Google Photos client and keeps its credentials in AppSettings.
 */
public class LupaSessionHelper {
    public final AppSettings store;
    public final GooglePhotosProtocol client;

    /**
     * The session is restored on construction, so the client holds the stored token before the
     * first request.
     */
    public LupaSessionHelper(Context context, AppSettings store) {
        this.store = store;
        client = new GooglePhotosProtocol(context, 200);
        restoreSession();
    }

    public Single<AlbumList> fetchItems(int page_size, String token, boolean is_loadMore) {
        return client.fetchAlbumPage(page_size, token, is_loadMore);
    }

    /**
     * Returns the stored email, or "" when none is stored.
     */
    public String getToken() {
        String userId = store.getGooglePhoto2Email();
        return userId != null ? userId : "";
    }

    public Single<ImagesPage> requestTicket(String sessionId, int page_size, String token) {
        return client.searchImages(sessionId, page_size, token);
    }

    public Single<ArrayList<GPImage>> loadPhotos(ArrayList<String> photos) {
        return client.getImagesByIds(photos);
    }

    public GooglePhotosProtocol getClient() {
        return client;
    }

    public String getSessionId() {
        return store.getGooglePhoto2RefreshToken();
    }

    /**
     * Depends only on the refresh token. The client, by contrast, gets a token only when both
     * email and access token are stored.
     */
    public boolean hasSession() {
        return store.getGooglePhoto2RefreshToken() != null;
    }

    public void clearSession() {
        client.clearAccessToken();
        store.setGooglePhoto2Credentials(null, null, null);
    }

    public void setToken(String token) {
        client.setAccessToken(token);
        store.setGooglePhoto2AccessToken(token);
    }

    private void restoreSession() {
        String email = store.getGooglePhoto2Email();
        String accessToken = store.getGooglePhoto2AccessToken();

        // If either value is missing, all stored credentials and the client token are cleared.
        if (email == null || accessToken == null) {
            clearSession();
        } else {
            client.setAccessTokenWithId(email, accessToken);
        }
    }

    /**
     * restoreSession then applies the stored email and access token, or clears everything if
     * either is missing.
     */
    public void saveSession(String code, String refreshToken, String email) {
        store.setGooglePhoto2Credentials(
                email,
                code,
                refreshToken
        );

        restoreSession();
    }

    /**
     * GPPickerHostFragment.canStartUpload, once an upload may start: the Google Photos state the
     * uploads run on is brought in step. The upload service refreshes an expired access token into
     * the client only (UploadService.startRefreshToken); the stored token is set to it, so the next
     * uploads and the next start (restoreSession) use the token Google gave last.
     */
    public void resetUploadState() {
        if (client.accessToken != null) {
            store.setGooglePhoto2AccessToken(client.accessToken);
        }
    }
}

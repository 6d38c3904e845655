package il.co.eltevik.instagram;

import android.content.Context;
import android.text.TextUtils;

import app.settings.AppSettings;

import il.co.eltevik.lupagroupa.LupaApplication;

import instagram.ImageLoadCallback;

import io.reactivex.rxjava3.core.Single;

/**
 * The signed-in Instagram account of the gallery: its access token and user name, kept in
 * AppSettings, and the pages of its media. Logout forgets both.
 */
public class InstagramManager {
    private final InstagramClient client;
    private final AppSettings settings;

    public InstagramManager(Context context, AppSettings settings) {
        this.client = new InstagramClient(context);
        this.settings = settings;
        client.setAccessToken(settings.getInstagramAccessToken());
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(settings.getInstagramAccessToken());
    }

    public String getUsername() {
        return settings.getInstagramUserName();
    }

    /**
     * The URL of the first page of the user's media, pageSize items a page.
     */
    public String getFirstPageUrl(int pageSize) {
        return client.buildMediaUrl(pageSize);
    }

    /**
     * One page of media; the page's paging.next is the URL of the following one.
     */
    public Single<MediaPage> loadMedia(String pageUrl) {
        return client.fetchMediaPage(pageUrl);
    }

    public void logout() {
        client.setAccessToken(null);
        settings.setInstagramAccessToken(null);
        settings.setInstagramUserName(null);
    }

    /**
     * Login, step 1: trades the OAuth code from the redirect for an access token, with the app's
     * Instagram client id, secret and redirect URI.
     */
    public Single<AccessTokenResponse> requestAccessToken(String code) {
        ImageLoadCallback config = ((LupaApplication) client.context.getApplicationContext()).getInstagramConfig();
        return client.requestAccessToken(code, config.getClientId(), config.getClientSecret(), config.getRedirectUri());
    }

    /**
     * Login, step 2: keeps the access token, so the user counts as logged in and media pages are
     * asked with it.
     */
    public void saveAccessToken(String accessToken) {
        client.setAccessToken(accessToken);
        settings.setInstagramAccessToken(accessToken);
    }

    /**
     * Login, step 3: the account the token belongs to (its user name).
     */
    public Single<UserAccount> fetchUser(String accessToken) {
        return client.fetchUser(accessToken);
    }

    /**
     * Login, step 4: keeps the account's user name, shown above the gallery.
     */
    public void saveUserName(String username) {
        settings.setInstagramUserName(username);
    }
}

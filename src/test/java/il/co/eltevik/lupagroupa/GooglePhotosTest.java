package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import il.co.eltevik.lupagroupa.gallery.ImageViewHolder;
import stubserver.GooglePhotosHandler;
import stubserver.GoogleSignInHandler;
import stubserver.SignInStandIns;
import stubserver.ServerState;
import stubserver.StubServer;

/**
 * Google Photos as a gallery source: the library's albums and the picker, against the stand-in for
 * Google's Photos APIs (GooglePhotosHandler). Legacy graphics: the native ones abort the JVM from the
 * upload's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GooglePhotosTest {
    private StubServer server;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** The user's Google Photos library: two photos in "Trip", one in "Home". */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        GooglePhotosHandler.addPhoto("gp-token", "Trip", "p1", GalleryTest.jpeg(Color.RED));
        GooglePhotosHandler.addPhoto("gp-token", "Trip", "p2", GalleryTest.jpeg(Color.BLUE));
        GooglePhotosHandler.addPhoto("gp-token", "Home", "p3", GalleryTest.jpeg(Color.GREEN));
    }

    @After
    public void stopServer() throws Exception {
        GalleryTest.stopAfterUploads(server);
    }

    private static final String PHOTOS_SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";

    /**
     * The app on the stand-in's Google Photos and Google sign-in, the user signed in to Google Photos
     * before (with this access token) or not (null).
     */
    private MainActivity start(String accessToken) throws Exception {
        LupaApplication app = StartDriver.app(server);
        app.getSettings().googlePhotosLibraryUri.setValue(server.getBaseUri() + "googlephotos/library/");
        app.getSettings().googlePhotosPickerUri.setValue(server.getBaseUri() + "googlephotos/picker/");
        app.getSettings().googleAuthUri.setValue(server.getBaseUri() + "google/oauth2/auth");
        app.getSettings().googleTokenUri.setValue(server.getSecureBaseUri() + "google/oauth2/token");
        GoogleSignInHandler.addAccount("user@example.com", "gp-token", "gp-refresh");
        if (accessToken != null) {
            app.getSessionHelper().saveSession(accessToken, "gp-refresh", "user@example.com");
        }
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StartDriver.runUntil(() -> !activity.getScreenManager().isSplash() && !activity.getScreenManager().getCurrentScreen().isEmpty());
        // The user accepted the terms before (the terms flow itself is the album area's).
        app.getSettings().licenseVersionAccepted.setValue(app.getSettings().getLicenseVersion());
        return activity;
    }

    /** The album's gallery sources, as adding photos to an empty album opens them. */
    private ServerState.Album openSources(MainActivity activity) {
        return openSources(activity, "REGULAR", 0);
    }

    /** The gallery sources of an album of this type holding this many images. */
    private ServerState.Album openSources(MainActivity activity, String type, int images) {
        ServerState.User user = server.state.userOf(((LupaApplication) activity.getApplication()).getProtocol().getToken());
        ServerState.Album album = server.state.newAlbum(user);
        album.type = type;
        album.name = "Summer";
        for (int i = 0; i < images; i++) {
            server.state.addImage(album, user, AlbumsTest.jpeg(i * 10));
        }
        activity.getScreenManager().showAlbum(GalleryTest.parameters(activity, album));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));
        StartDriver.runUntil(() -> "GALLERY_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        return album;
    }

    @Test
    public void libraryAlbumPhotosAreUploadedIntoTheAlbum() throws Exception {
        MainActivity activity = start("gp-token");
        ServerState.Album album = openSources(activity);

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        StartDriver.runUntil(() -> "GOOGLE_GALLERY_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Trip") != null);
        // "All photos" first (the library has photos), then the albums with their counts.
        assertEquals(java.util.List.of("Google albums", "All photos", "Trip", "2", "Home", "1", "Change account", "Signed in as user@example.com"),
                StartDriver.visibleText(activity));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Trip"));
        StartDriver.runUntil(() -> "GOOGLE_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(LupaGroupResourceIds.u7);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).size() == 2);
        GalleryTest.pickBoth(activity, grid);
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 2);
        assertEquals("IMAGE_LIST", activity.getScreenManager().getCurrentScreen());
    }

    /** The server's config sets Google Photos to the picker. */
    @Test
    public void photosPickedInGooglePhotosAreUploadedIntoTheAlbum() throws Exception {
        server.state.config.put("google_photos", "picker");
        MainActivity activity = start("gp-token");
        ServerState.Album album = openSources(activity);

        pickInGooglePhotos(activity, "p1", "p3");
        // The picked photos upload at once (auto upload) and the gallery closes to the album's image list.
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        // Their links expire before the upload runs: it renews the sign-in and asks Google for fresh ones.
        GooglePhotosHandler.expireBaseUrls();
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 2);
        assertEquals(true, server.getReceived().stream().anyMatch(r -> "refresh_token".equals(r.param("grant_type"))));
    }

    /** One picked photo is deleted in Google Photos before its link is renewed: the other still uploads. */
    @Test
    public void aPickedPhotoDeletedInGooglePhotosLeavesTheOtherUploading() throws Exception {
        server.state.config.put("google_photos", "picker");
        MainActivity activity = start("gp-token");
        ServerState.Album album = openSources(activity);
        pickInGooglePhotos(activity, "p1", "p3");
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        GooglePhotosHandler.LIBRARIES.get("gp-token").photos.remove("p1");
        GooglePhotosHandler.expireBaseUrls();
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 1);
    }

    @Test
    public void signingInToGooglePhotosOpensTheLibrary() throws Exception {
        MainActivity activity = signInFromTheGallerySources(PHOTOS_SCOPE);
        // The code is exchanged at the token endpoint; the ID token names the account.
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Trip") != null);
        assertEquals("GOOGLE_GALLERY_ALBUM", activity.getScreenManager().getCurrentScreen());
        assertEquals("Signed in as user@example.com", StartDriver.visibleText(activity).get(StartDriver.visibleText(activity).size() - 1));
        assertEquals("gp-refresh", ((LupaApplication) activity.getApplication()).getSessionHelper().getSessionId());
    }

    /** Change account on the Google albums signs in to Google Photos again, and the other account's albums open. */
    @Test
    public void changeAccountSignsInToAnotherGooglePhotosAccount() throws Exception {
        MainActivity activity = start("gp-token");
        openSources(activity);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Trip") != null);
        GoogleSignInHandler.addAccount("other@example.com", "gp-token-2", "gp-refresh-2");
        GooglePhotosHandler.addPhoto("gp-token-2", "Party", "p4", GalleryTest.jpeg(Color.YELLOW));
        SignInStandIns.installBrowser(activity);

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Change account"));
        SignInStandIns.answerGoogleAuthorization(controller, "other@example.com", java.util.List.of(PHOTOS_SCOPE));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Party") != null);
        assertTrue(StartDriver.visibleText(activity).contains("Signed in as other@example.com"));
    }

    /**
     * A user who does not allow the app to read the photos is asked to try again, and stays signed out;
     * one who closes Google's page stays on the sources, signed out.
     */
    @Test
    public void signingInWithoutPhotosAccessAsksAgain() throws Exception {
        // The user allows the e-mail address only.
        MainActivity activity = signInFromTheGallerySources("email");
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Try again") != null);
        assertEquals("GALLERY_ALBUM", activity.getScreenManager().getCurrentScreen());
        assertEquals(false, ((LupaApplication) activity.getApplication()).getSessionHelper().hasSession());

        // Try again opens Google's page again; this time the user closes it.
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StartDriver.tap(StartDriver.findShown(asked.getWindow().getDecorView(), "Try again"));
        SignInStandIns.answerGoogleAuthorization(controller, null, java.util.List.of());
        StartDriver.runUntil(() -> true);
        assertEquals("GALLERY_ALBUM", activity.getScreenManager().getCurrentScreen());
        assertEquals(asked, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(false, ((LupaApplication) activity.getApplication()).getSessionHelper().hasSession());
    }

    /**
     * More photos picked than the album has room for: the user chooses them by hand among the picked
     * ones, and only those upload.
     */
    @Test
    public void theUserChoosesAmongPickedPhotosWhenTheyDoNotFit() throws Exception {
        MainActivity activity = start("gp-token");
        ((LupaApplication) activity.getApplication()).getSettings().gallerySourceGooglePhotos.write(il.co.eltevik.lupagroupa.gallery.GooglePhotosMode.PICKER);
        ServerState.Album album = openSources(activity, "MINI_LUPA", 22);

        pickInGooglePhotos(activity, "p1", "p2", "p3");
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && StartDriver.findShown(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.upload_too_many_images_manual)) != null);
        StartDriver.tap(StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.upload_too_many_images_manual)));
        StartDriver.runUntil(() -> "GOOGLE_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(LupaGroupResourceIds.u7);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).size() == 3);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).stream().allMatch(v -> ((ImageViewHolder) grid.getChildViewHolder(v)).isLoaded()));
        // The screen explains itself, with as many photos chosen as fit; the user swaps the second for the third and goes on.
        StartDriver.tap(StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        assertTrue(StartDriver.visibleText(activity).contains("2 of 2 selected"));
        StartDriver.tap(photo(grid, "p2"));
        assertTrue(StartDriver.visibleText(activity).contains("1 of 2 selected"));
        StartDriver.tap(photo(grid, "p3"));
        StartDriver.tap(GalleryTest.shownById(activity.getWindow().getDecorView(), IdRes.bannerTitle));
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 24);
        StartDriver.runUntil(() -> ((LupaApplication) activity.getApplication()).getProtocol().isUploadFinished());
        assertEquals(24, album.images.size());
        // Only the chosen photos were fetched in full ("=d") from Google Photos.
        assertEquals(java.util.List.of("p1=d", "p3=d"), server.getReceived().stream().map(r -> r.path.substring(r.path.lastIndexOf('/') + 1))
                .filter(name -> name.endsWith("=d")).distinct().sorted().collect(java.util.stream.Collectors.toList()));
    }

    /** As many photos picked as the album has room for upload at once, with no question. */
    @Test
    public void pickedPhotosThatJustFitUploadAtOnce() throws Exception {
        MainActivity activity = start("gp-token");
        ((LupaApplication) activity.getApplication()).getSettings().gallerySourceGooglePhotos.write(il.co.eltevik.lupagroupa.gallery.GooglePhotosMode.PICKER);
        ServerState.Album album = openSources(activity, "MINI_LUPA", 22);

        pickInGooglePhotos(activity, "p1", "p3");
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 24);
    }

    /**
     * With the in-app picker flow (Host+WebView) the picking session's page opens inside the app; the
     * user picks there, presses Next, and the picked photos upload.
     */
    @Test
    public void photosPickedOnTheInAppPickerPageAreUploaded() throws Exception {
        MainActivity activity = start("gp-token");
        ServerState.Album album = openGooglePhotosPicker(activity, il.co.eltevik.lupagroupa.gallery.UploadImagesFlow.FlowKind.HOST_WEBVIEW);
        StartDriver.runUntil(() -> "GOOGLE_PICKER_WEB".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutTest.WebPage page = pickerPage(activity);
        WebScreensTest.assertFillsTheScreen(activity, page.view);
        // Next before the user is done on the page asks Google and stays.
        CalendarTest.next(activity, activity.getString(StringIds.defaultTitle));
        // Google's answer is in once the screen's blocking loader is gone (a tap under it is ignored, and
        // the stand-in notes the request before it answers).
        BaseFragment picker = CheckoutTest.screen(activity);
        StartDriver.runUntil(() -> server.getReceived().stream().anyMatch(r -> r.path.endsWith("/sessions/session-1"))
                && !picker.isBlockingLoaderVisible(true));
        assertEquals("GOOGLE_PICKER_WEB", activity.getScreenManager().getCurrentScreen());
        pick(page, "p1", "p3");
        CalendarTest.next(activity, activity.getString(StringIds.defaultTitle));
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 2);
    }

    /**
     * Google refuses to renew an expired sign-in (the user took the app's access back): the picker
     * cannot start and says so; once access is given again, Retry opens the picker page.
     */
    @Test
    public void aRefusedGoogleSignInOffersRetry() throws Exception {
        MainActivity activity = start("expired-token");
        GoogleSignInHandler.ACCOUNTS.clear();
        openGooglePhotosPicker(activity, il.co.eltevik.lupagroupa.gallery.UploadImagesFlow.FlowKind.HOST_WEBVIEW);
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Retry") != null);
        android.view.View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(true, StartDriver.findShown(dialog, activity.getString(StringIds2.upload_error)) != null);
        assertEquals("GALLERY_ALBUM", activity.getScreenManager().getCurrentScreen());

        GoogleSignInHandler.addAccount("user@example.com", "gp-token", "gp-refresh");
        StartDriver.tap(StartDriver.findShown(dialog, "Retry"));
        StartDriver.runUntil(() -> "GOOGLE_PICKER_WEB".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /**
     * With the web-view picker flow the picker host's "Open Google Photos" opens the picker page inside
     * the app; back on the host after picking, the picked photos upload.
     */
    @Test
    public void photosPickedOnThePickerPageOpenedFromTheHostAreUploaded() throws Exception {
        MainActivity activity = start("gp-token");
        ServerState.Album album = openGooglePhotosPicker(activity, il.co.eltevik.lupagroupa.gallery.UploadImagesFlow.FlowKind.WEBVIEW);
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Open Google Photos") != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Open Google Photos"));
        StartDriver.runUntil(() -> "GOOGLE_PICKER_WEB".equals(activity.getScreenManager().getCurrentScreen()));
        pick(pickerPage(activity), "p2");
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        GalleryTest.startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 1);
    }

    /**
     * Google Photos can't be reached as the picker host opens: it says to try again, and its Retry (offered with
     * gallery_google_photos_picker_btn_reload on) makes the picking session once Google is back.
     */
    @Test
    public void thePickerHostsRetryStartsThePickingOnceGoogleIsBack() throws Exception {
        MainActivity activity = start("gp-token");
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.galleryGooglePhotosPickerBtnReload.setValue(true);
        settings.googlePhotosPickerUri.setValue("http://127.0.0.1:9/");
        ((LupaApplication) activity.getApplication()).configureServers();
        openGooglePhotosPicker(activity, il.co.eltevik.lupagroupa.gallery.UploadImagesFlow.FlowKind.WEBVIEW);
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.gp_picker_host_network_error)) != null);

        settings.googlePhotosPickerUri.setValue(server.getBaseUri() + "googlephotos/picker/");
        ((LupaApplication) activity.getApplication()).configureServers();
        CalendarTest.click(activity.getWindow().getDecorView(), "Retry");
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Open Google Photos") != null);
    }

    /** The user taps Google Photos among an empty album's gallery sources, the picker set to this flow. */
    private ServerState.Album openGooglePhotosPicker(MainActivity activity, il.co.eltevik.lupagroupa.gallery.UploadImagesFlow.FlowKind kind) {
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.gallerySourceGooglePhotos.write(il.co.eltevik.lupagroupa.gallery.GooglePhotosMode.PICKER);
        settings.galleryGooglePhotosPickerFlow.write(kind);
        ServerState.Album album = openSources(activity);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        return album;
    }

    /** The picker page in the screen's web view, loaded (its hint read). */
    private CheckoutTest.WebPage pickerPage(MainActivity activity) throws Exception {
        BaseWebFragment screen = CheckoutTest.screen(activity);
        android.webkit.WebView view = screen.getWebView();
        String url = org.robolectric.Shadows.shadowOf(view).getLastLoadedUrl();
        assertEquals(server.getBaseUri() + "googlephotos/picker/pick/session-1", url);
        org.robolectric.Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, url);
        StartDriver.tap(StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.lbl_ok)));
        return CheckoutTest.WebPage.open(view, url);
    }

    /** The user picks these photos on the picker page and is done. */
    private static void pick(CheckoutTest.WebPage page, String... photoIds) throws Exception {
        for (String id : photoIds) {
            page = page.click(id);
        }
        page.click("done");
    }

    /** The grid's tile of this photo. */
    private static android.view.View photo(androidx.recyclerview.widget.RecyclerView grid, String id) {
        for (android.view.View tile : GalleryTest.photos(grid)) {
            if (id.equals(((ImageViewHolder) grid.getChildViewHolder(tile)).getImage().getImageId())) {
                return tile;
            }
        }
        throw new AssertionError("no photo " + id);
    }

    /**
     * Not signed in to Google Photos, the user taps Google Photos among the album's gallery sources and
     * signs in to Google in the browser, allowing these scopes.
     */
    private MainActivity signInFromTheGallerySources(String... allowedScopes) throws Exception {
        MainActivity activity = start(null);
        openSources(activity);
        SignInStandIns.installBrowser(activity);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        SignInStandIns.answerGoogleAuthorization(controller, "user@example.com", java.util.List.of(allowedScopes));
        return activity;
    }

    /** Without a browser on the device the sign-in cannot open Google's page, and says so. */
    @Test
    public void withoutABrowserTheSignInSaysSo() throws Exception {
        MainActivity activity = start(null);
        openSources(activity);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(StringIds2.browser_not_found)) != null);
        assertEquals("GALLERY_ALBUM", activity.getScreenManager().getCurrentScreen());
    }

    /** An expired access token is renewed with the refresh token at Google's token endpoint. */
    @Test
    public void anExpiredGoogleTokenIsRefreshed() throws Exception {
        MainActivity activity = start("expired-token");
        openSources(activity);

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Trip") != null);
        assertEquals("gp-token", ((LupaApplication) activity.getApplication()).getSettings().getGooglePhoto2AccessToken());
    }

    /**
     * The picker host makes a picking session and offers Google's picker page in the browser; the user
     * picks these photos there and comes back to the app.
     */
    private void pickInGooglePhotos(MainActivity activity, String... photoIds) {
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Google Photos"));
        StartDriver.runUntil(() -> "GOOGLE_PICKER_HOST".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Open Google Photos") != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Open Google Photos"));
        android.content.Intent browser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getBaseUri() + "googlephotos/picker/pick/session-1", browser.getDataString());
        GooglePhotosHandler.pick("session-1", java.util.List.of(photoIds));
        controller.pause().resume().postResume();
    }
}

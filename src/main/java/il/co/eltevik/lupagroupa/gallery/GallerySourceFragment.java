/*
 * Lets the user choose where a gallery's photos come from: the phone gallery, Google Photos,
 * Instagram, the system content picker, design tiles or a sub-album. Each button is shown or
 * hidden according to the GalleryParameters mode and the app settings. Those parameters travel in
 * the fragment arguments set by setParameters and are read again by each handler. Phone gallery
 * access passes through permission checks and dialogs before openPhoneGallery. The Google Photos
 * and Instagram logins start in startGooglePhotosLogin and startInstagramLogin, but their results
 * arrive through the streams subscribed in waitGooglePhotoAuth and waitInstagramAuth, which save
 * the credentials and open the matching gallery; onDestroyView disposes every subscription field.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import il.co.eltevik.app_auth.AppAuth;
import il.co.eltevik.app_auth.BrowserNotFoundException;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.lupagroupa.analytics.FriendIntentSource;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.StringIds2;

import io.reactivex.rxjava3.disposables.Disposable;

import cachestore.CacheStore;
import il.co.eltevik.instagram.InstagramManager;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class GallerySourceFragment extends BaseFragment {

    /**
     * Pending browser login started by startGooglePhotosLogin. It is non-null while that login
     * runs, and onStop uses this to hide its loader.
     */
    public Disposable googleLoginDisposable;

    /**
     * Subscription to the Google token stream that delivers finished logins; it is renewed after
     * every result or error.
     */
    public Disposable googleAuthDisposable;

    /**
     * Registered in onCreate only when the generic source setting is on. Otherwise it stays null,
     * and pickImage then does nothing.
     */
    public ActivityResultLauncher<String> imagePickLauncher;

    public Disposable instagramLoginDisposable;

    public Disposable instagramAuthDisposable;

    /**
     * Token exchange and account fetch chain from loadInstagramPhotos; cancelInstagramLoad
     * disposes it before a new one starts.
     */
    public Disposable instagramPhotosDisposable;

    /**
     * Registered as a field initializer so it exists before the fragment is created, as
     * registerForActivityResult requires. The callback ignores the granted map and reads the
     * access kind again. NONE shows a dialog that leads to app settings; any other kind, partial
     * included, opens the phone gallery.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                GalleryUtils.AccessKind status = GalleryUtils.getAccessKind(getContext());
                Loggy.debug("GallerySource", "mRequestPermissions: status: "+status+" got: "+result);
                if(status == GalleryUtils.AccessKind.NONE) {
                    showDialog(getMainActivity().applyBoldMarkup(getString(StringIds2.gallery_permission_denied)),
                            getString(StringIds2.gallery_access_title),
                            null,
                            0,
                            getString(StringIds2.open_settings),
                            null,
                            () -> {
                        Loggy.debug("GallerySource", "mRequestPermissions: status: "+status+" - none - let's go settings");
                                getMainActivity().openAppSettings();
                            },
                            null,
                            null,
                            false);
                    return;
                }

                openPhoneGallery();
            }
    );

    /**
     * Configures each source button from the mode and settings. Hidden buttons use INVISIBLE so
     * they keep their place in the layout, while the album box uses GONE. Instagram shows in album
     * and tile modes, the generic picker only in album mode, design tiles only in tile mode,
     * Google Photos for the PICKER and LEGACY settings, and sub-album browsing only when the album
     * has sub-albums.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.gallery_source_button).setOnClickListener(view1 -> onPhoneGalleryClick());

        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        boolean isAlbumMode = params.getGalleryMode() == GalleryMode.ALBUM_IMAGES;

        View albumBox = view.findViewById(R.id.gallery_source_album_box);
        albumBox.setVisibility(isAlbumMode ? View.VISIBLE : View.GONE);

        // Album mode requires album parameters, which are read here without a null check.
        if(isAlbumMode) {
            TextView albumName = view.findViewById(R.id.album_name);
            AlbumParameters album = params.getAlbumParameters();
            albumName.setText(album.getAlbumName());
        }

        Button instagramButton = view.findViewById(R.id.gallery_source_instagram_button);
        boolean showInstagram = getApp().getSettings().gallerySourceInstagram.resolveEnabled() && (params.getGalleryMode() == GalleryMode.ALBUM_IMAGES || params.getGalleryMode() == GalleryMode.TILES);
        if(showInstagram) {
            instagramButton.setVisibility(View.VISIBLE);
            instagramButton.setOnClickListener(view1 -> onInstagramClick());
        } else {
            instagramButton.setVisibility(View.INVISIBLE);
        }

        Button googleButton = view.findViewById(R.id.gallery_source_google_photos_button);
        GooglePhotosMode photosMode = getApp().getSettings().gallerySourceGooglePhotos.getValue();
        if(photosMode == GooglePhotosMode.PICKER || photosMode == GooglePhotosMode.LEGACY) {
            googleButton.setOnClickListener(view1 -> onGooglePhotosClick());
            googleButton.setVisibility(View.VISIBLE);
        } else {
            googleButton.setVisibility(View.INVISIBLE);
        }

        Button imageButton = view.findViewById(R.id.gallery_source_gallery_button);
        boolean showPicker = getApp().getSettings().gallerySourceGeneric.resolveEnabled() && params.getGalleryMode() == GalleryMode.ALBUM_IMAGES;
        if (showPicker) {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(view1 -> pickImage());
        } else {
            imageButton.setVisibility(View.INVISIBLE);
        }

        Button tiles = view.findViewById(R.id.gallery_source_design_button);
        boolean showDesignTiles = params.getGalleryMode() == GalleryMode.TILES;
        if(showDesignTiles) {
            tiles.setVisibility(View.VISIBLE);
            tiles.setOnClickListener(view1 -> onDesignTilesClick());
        } else {
            tiles.setVisibility(View.INVISIBLE);
        }

        Button albumButton = view.findViewById(R.id.gallery_source_browse_subs);
        boolean showAlbumButton = params.getAlbumParameters() != null && params.getAlbumParameters().hasSubAlbums();
        if(!showAlbumButton) {
            albumButton.setVisibility(View.INVISIBLE);
        } else {
            albumButton.setVisibility(View.VISIBLE);
            albumButton.setOnClickListener(view1 -> openAlbum());
        }

        // Without a saved session or Instagram login, listening for credentials starts now, so a
        // login begun from a button here delivers its result to this fragment.
        if(!getMainActivity().getLupaApplication().getSessionHelper().hasSession()) {
            waitGooglePhotoAuth();
        }
        if(!getMainActivity().getInstagramManager().isLoggedIn()) {
            waitInstagramAuth();
        }
    }

    /**
     * A login still pending when the fragment stops has its loader hidden here. The subscriptions
     * themselves stay alive until onDestroyView.
     */
    @Override
    public void onStop() {
        if(googleLoginDisposable != null) {
            hideLoader2();
        }
        if(instagramLoginDisposable != null) {
            hideLoader2();
        }
        super.onStop();
    }

    private final static String ARG_GALLERY_PARAMETERS = "ARG_GALLERY_PARAMETERS";

    /**
     * Must run before the fragment is created, because onCreate, onViewCreated and every handler
     * read these arguments without a null check.
     */
    public void setParameters(GalleryParameters galleryParameters) {
        Bundle args = new Bundle();

        args.putSerializable(ARG_GALLERY_PARAMETERS, galleryParameters);

        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracks the gallery button only on first creation, not when the fragment is restored from
        // saved state.
        if (savedInstanceState == null) {
            GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
            if (params.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
                AlbumParameters album = params.getAlbumParameters();
                getApp().getAnalytics().trackGalleryButton(album.getEventToken(), params.getGallerySourceButton());
            }
        }


        // The picker is registered only when the generic source is enabled, which matches the
        // visibility of its button in onViewCreated.
        if(getApp().getSettings().gallerySourceGeneric.resolveEnabled()) {
            ActivityResultCallback<List<Uri>> callback = result -> {
                // A cancelled or empty pick does nothing.
                if (result == null || result.isEmpty()) {
                    return;
                }
                GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);

                ArrayList<Uri> imageList = new ArrayList<>(result);
                openSourceByMode(Analytics.PhotoSource.GENERIC);

                // Closed albums return to the editor after upload; the rest return to the image
                // list.
                params.setForceReturn(params.getAlbumParameters().getAlbum().isClosed() ? GalleryParameters.ForceReturn.EDITOR : GalleryParameters.ForceReturn.IMAGE_LIST);

                // A setting chooses between showing the selected-images screen and starting the
                // upload flow directly in SELECTED mode with the picked URIs.
                if(getApp().getSettings().selectedImagesScreenEnabled.resolveEnabled()) {
                    getScreenManager().showSelectedImages(params, imageList);
                } else {
                    new UploadImagesFlow(this, params, UploadImagesFlow.Mode.SELECTED, null, imageList, false).start();
                }


            };
            ActivityResultContracts.GetMultipleContents pick = new ActivityResultContracts.GetMultipleContents();
            imagePickLauncher = this.registerForActivityResult(pick, callback);
        }

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragment_gallery_source, container, savedInstanceState);
    }

    /**
     * Disposes all five subscriptions so no callback runs against a destroyed view. Each field is
     * set to null so the checks in onStop and cancelInstagramLoad see nothing pending.
     */
    @Override
    public void onDestroyView() {
        if(googleAuthDisposable != null) {
            googleAuthDisposable.dispose();
            googleAuthDisposable = null;
        }
        if(googleLoginDisposable != null) {
            googleLoginDisposable.dispose();
            googleLoginDisposable = null;
        }
        if(instagramLoginDisposable != null) {
            instagramLoginDisposable.dispose();
            instagramLoginDisposable = null;
        }
        if(instagramAuthDisposable != null) {
            instagramAuthDisposable.dispose();
            instagramAuthDisposable = null;
        }
        if(instagramPhotosDisposable != null) {
            instagramPhotosDisposable.dispose();
            instagramPhotosDisposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.gallery_source_title));
    }

    /**
     * NONE requests permissions, and that callback opens the gallery if access was gained. PARTIAL
     * shows a dialog offering settings or continuing, where continuing requests permissions again.
     * Any other kind opens the gallery at once.
     */
    public final void onPhoneGalleryClick() {
        GalleryUtils.AccessKind status = GalleryUtils.getAccessKind(getContext());
        Loggy.debug("GallerySource", "onGalleryPhoneClick: status: "+status);
        if(status == GalleryUtils.AccessKind.NONE) {
            permissionLauncher.launch(GalleryUtils.getPermissions());
            return;
        }
        if(status == GalleryUtils.AccessKind.PARTIAL) {
            Loggy.debug("GallerySource", "onGalleryPhoneClick: status: "+status+" - limited");
            showDialog(getMainActivity().applyBoldMarkup(getString(StringIds2.gallery_partial_access)),
                    getString(StringIds2.gallery_access_title),
                    null,
                    0,
                    getString(StringIds2.open_settings),
                    getString(StringIds2.continue_anyway),
                    () -> {
                        Loggy.debug("GallerySource", "onGalleryPhoneClick: status: "+status+" - limited - go settings");
                        getMainActivity().openAppSettings();
                    },
                    () -> {
                        Loggy.debug("GallerySource", "onGalleryPhoneClick: status: "+status+" - limited - go ahead");
                        permissionLauncher.launch(GalleryUtils.getPermissions());
                    },
                    null,
                    false);
            return;
        }
        Loggy.debug("GallerySource", "onGalleryPhoneClick: status: "+status+" - let's go ahead");
        openPhoneGallery();
    }

    /**
     * The source is tracked before the session check, so it is counted even when a login is
     * needed. Without a session, the login result arrives through waitGooglePhotoAuth, which opens
     * Google Photos if the fragment is resumed.
     */
    public final void onGooglePhotosClick() {
        openSourceByMode(Analytics.PhotoSource.GOGGLE_PHOTOS);

        if(getMainActivity().getLupaApplication().getSessionHelper().hasSession()) {
            openGooglePhotos();
            return;
        }

        startGooglePhotosLogin();
    }


    /**
     * When not logged in, the auth code from the started login reaches waitInstagramAuth, which
     * then runs loadInstagramPhotos to open the gallery.
     */
    public final void onInstagramClick() {
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);

        openSourceByMode(Analytics.PhotoSource.INSTAGRAM);

        if(getMainActivity().getInstagramManager().isLoggedIn()) {
            getScreenManager().showInstagramGallery(this, params);
            return;
        }

        startInstagramLogin();
    }

    public final void onDesignTilesClick() {
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        openSourceByMode(Analytics.PhotoSource.DESIGN_TILES);
        getScreenManager().showDesignTiles(this, params);
    }

    /**
     * PICKER runs UploadImagesFlow, LEGACY shows the Google Photos gallery screen, and any other
     * mode does nothing. onViewCreated shows the button only for these two modes.
     */
    public final void openGooglePhotos() {
        GooglePhotosMode mode = getApp().getSettings().gallerySourceGooglePhotos.getValue();
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        if(mode == GooglePhotosMode.PICKER) {
            new UploadImagesFlow(this, params).start();
        } else if(mode == GooglePhotosMode.LEGACY) {
            getScreenManager().showGooglePhotosGallery(this, params);
        }
    }

    public final void openPhoneGallery() {
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        openSourceByMode(Analytics.PhotoSource.GALLERY);
        getScreenManager().showPhoneGallery(this, params);
    }

    /**
     * Album images are tracked as book sources with the album's event token. Month, day and tile
     * modes all go to tile-source tracking. Any other mode is logged as an error and not tracked.
     */
    public final void openSourceByMode(Analytics.PhotoSource source) {
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        switch (params.getGalleryMode()) {
            case ALBUM_IMAGES:
                String albumId = params.getAlbumParameters().getEventToken();
                getApp().getAnalytics().trackBookGallerySourceSelected(albumId, source);
            break;

            case MULTI_MONTHS:
            case SINGLE_MONTH:
            case SINGLE_DAY:
                getApp().getAnalytics().trackTileGallerySourceSelected(source);
            break;

            case TILES:
                getApp().getAnalytics().trackTileGallerySourceSelected(source);
            break;

            default:
                Loggy.error("GallerySource", "unknown product");
        }
    }

    public final void pickImage() {
        if(imagePickLauncher == null) {
            return;
        }
        imagePickLauncher.launch("image/*");
    }

    /**
     * Opening the album as a non-owner is tracked as a friend intent before the album is shown.
     */
    public final void openAlbum() {
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        AlbumParameters album = params.getAlbumParameters();
        if(!album.isAlbumOwner()) {
            getApp().getAnalytics().trackFriendIntent(album.getEventToken(), FriendIntentSource.GALLERY_SOURCE);
        }

        getScreenManager().showAlbum(album);
    }

    /**
     * Success only clears the field, because the tokens arrive through the token stream in
     * waitGooglePhotoAuth, which also hides this loader. On error the session is cleared and the
     * loader hidden, with a warning when no browser could be found. The activity is fetched again
     * inside the callback because it may run after the fragment is detached.
     */
    public final void startGooglePhotosLogin() {
        MainActivity activity = getMainActivity();
        showLoader2();
        googleLoginDisposable = activity.getAppAuth().startAuthorization().subscribe(
                result -> googleLoginDisposable = null,
                error -> {
                    googleLoginDisposable = null;
                    MainActivity currentActivity = getMainActivity();
                    if(currentActivity != null) {
                        currentActivity.getLupaApplication().getSessionHelper().clearSession();
                        hideLoader2();
                        if(error instanceof BrowserNotFoundException) {
                            showWarning(getString(StringIds2.browser_not_found));
                        }
                    }
                }
        );
    }

    /**
     * Same pattern as the Google login, with Instagram credentials kept by the Instagram manager.
     */
    public final void startInstagramLogin() {
        MainActivity activity = getMainActivity();
        showLoader2();
        instagramLoginDisposable = activity.getSecondaryAuth().startAuthorization().subscribe(
                result -> instagramLoginDisposable = null,
                error -> {
                    instagramLoginDisposable = null;
                    MainActivity currentActivity = getMainActivity();
                    if(currentActivity != null) {
                        currentActivity.getInstagramManager().logout();
                        hideLoader2();
                        if(error instanceof BrowserNotFoundException) {
                            showWarning(getString(StringIds2.browser_not_found));
                        }
                    }
                }
        );
    }

    /**
     * Chains the access-token request, saving the token and the account fetch. Success saves the
     * account's user name and opens the gallery; failure logs out and shows the login error.
     */
    public final void loadInstagramPhotos(String authCode) {
        // Drops any earlier load first, so only one chain saves a token and opens the gallery.
        cancelInstagramLoad();
        setLoadingState(false);
        instagramPhotosDisposable = getMainActivity().getInstagramManager()
                .requestAccessToken(authCode)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(tokenResponse -> {
                    MainActivity activity = getMainActivity();
                    InstagramManager instagramManager = activity.getInstagramManager();
                    String accessToken = tokenResponse.getAccessToken();
                    instagramManager.saveAccessToken(accessToken);
                    return instagramManager.fetchUser(accessToken);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    account -> {
                        getMainActivity().getInstagramManager().saveUserName(account.getUsername());
                        GalleryParameters params = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
                        getScreenManager().showInstagramGalleryAfterLogin(this, params);
                    },
                    error -> {
                        MainActivity activity = getMainActivity();
                        hideLoader2();
                        activity.getInstagramManager().logout();
                        getScreenManager().showInstagramLoginError();
                    }
                );
    }

    /**
     * Each result saves the session and opens Google Photos only if the fragment is resumed. Each
     * error clears the session and, when scopes were denied, shows a dialog whose retry calls
     * onGooglePhotosClick. Both paths end by subscribing again, so the fragment keeps listening
     * for later logins until onDestroyView disposes the current subscription.
     */
    public final void waitGooglePhotoAuth() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        googleAuthDisposable = activity.getAppAuth().tokenStream().subscribe(
                result -> {
                    Loggy.debug("GallerySource", "waitGooglePhotoAuth ok "+result.getAccountName());
                    googleAuthDisposable = null;
                    MainActivity currentActivity = getMainActivity();
                    if(currentActivity != null) {
                        hideLoader2();
                        currentActivity.getLupaApplication().getSessionHelper().saveSession(result.getAccessToken(), result.getRefreshToken(), result.getAccountName());
                        // The session is saved even when the fragment is not resumed, so the next
                        // Google Photos click finds it and opens the gallery directly.
                        if(isResumed()) {
                            openGooglePhotos();
                        }
                    }

                    waitGooglePhotoAuth();
                },
                error -> {
                    googleAuthDisposable = null;
                    Loggy.debug("GallerySource", "waitGooglePhotoAuth fail "+error);
                    MainActivity currentActivity = getMainActivity();
                    if(currentActivity != null) {
                        currentActivity.getLupaApplication().getSessionHelper().clearSession();
                        hideLoader2();
                        if(error instanceof AppAuth.ScopesDenied) {
                            showDialog(getString(StringIds2.scopes_denied),
                                    getString(StringIds2.gallery_access_title),
                                    null,
                                    0,
                                    getString(StringIds2.try_again),
                                    null,
                                    this::onGooglePhotosClick,
                                    null,
                                    null,
                                    true);
                        }
                    }

                    waitGooglePhotoAuth();
                }
        );
    }

    /**
     * On success the Instagram OAuth code starts loadInstagramPhotos.
     */
    public final void waitInstagramAuth() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        // Subscribes once: after a code or an error the field is cleared and no new subscription
        // is made. When scopes were denied, the dialog's retry calls onInstagramClick.
        instagramAuthDisposable = activity.getSecondaryAuth().requestAuthCode().subscribe(
                authCode -> {
                    Loggy.debug("GallerySource", "waitInstagramAuth ok "+authCode);
                    instagramAuthDisposable = null;
                    MainActivity currentActivity = getMainActivity();
                    if(currentActivity != null) {
                        hideLoader2();
                    }

                    loadInstagramPhotos(authCode);
                },
                error -> {
                    instagramAuthDisposable = null;
                    Loggy.debug("GallerySource", "waitInstagramAuth fail "+error);
                    MainActivity currentActivity = getMainActivity();
                    if(currentActivity != null) {
                        currentActivity.getInstagramManager().logout();
                        hideLoader2();
                        if(error instanceof AppAuth.ScopesDenied) {
                            showDialog(getString(StringIds2.scopes_denied),
                                    getString(StringIds2.gallery_access_title),
                                    null,
                                    0,
                                    getString(StringIds2.try_again),
                                    null,
                                    this::onInstagramClick,
                                    null,
                                    null,
                                    true);
                        }
                    }
                }
        );
    }


    /**
     * The loader is hidden only when a load was actually pending.
     */
    public final void cancelInstagramLoad() {
        if(instagramPhotosDisposable != null) {
            instagramPhotosDisposable.dispose();
            instagramPhotosDisposable = null;
            hideLoader2();
        }
    }

    /**
     * Tracks the screen on every resume, including returns from the screens opened here.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Gallery Source");
    }
}

/*
 * Routes the main activity's screen changes through one fragment back stack. Each show method
 * builds a fragment, gives it its arguments and commits it through pushScreen, which keeps the
 * current screens under it, or replaceScreen, which clears the stack first; the screen's name
 * becomes its back-stack entry name. Pops and commits are queued, so flows that must pop first and
 * then open something store a Pending* value. onBackStackChanged then refreshes currentScreen and
 * the window, orientation and drawer state from the new top entry, and handlePendingRedirect opens
 * at most one stored screen. A guest's login target waits in loginRedirect until completeLogin
 * turns it into a pending screen, and picker and editor results travel back through the target
 * fragment set when they were opened.
 */
package il.co.eltevik.lupagroupa;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import album.cover.AlbumCoverThemesFragment;
import album.cover.BookCoverEditorFragment;
import album.cover.BookDirectionsFragment;
import album.cover.CoverDesignsFragment;
import album.images.AlbumChooseFragment;
import album.images.ImageGridFragment;
import album.images.ImageListFragment;
import album.images.PresentDialogFragment;
import app.account.AccountRegisterFragment;
import app.account.ChangePasswordFragment;
import app.account.ForgotPasswordFragment;
import app.account.PersonalInfoFragment;
import app.calendar.CalendarSelectFormatFragment;
import app.calendar.CalendarSelectSkinFragment;
import app.calendar.CalendarSetupFragment;
import app.calendar2.CalendarDay;
import app.checkout.CheckoutAddBooksFragment;
import app.checkout.CheckoutFragment;
import app.epilog.TextEditorFragment;
import app.photo.PhotoEditorFragment;
import app.product.ChooseProductFragment;
import app.sharing.AlbumStartFragment;
import app.sharing.FriendRequestedFragment;
import app.sharing.ShareLinkFragment;
import app.sharing.ShareTypeFragment;
import app.tiles.TilesAboutFragment;
import app.tiles.TilesGalleryFragment;
import app.tiles.TilesGalleryFragment2;
import app.tiles.TilesNoInventoryFragment;
import app.tiles.TilesUploadFragment;
import calendarpreview.CalendarPreviewFragment;
import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.account.LoginFragment;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumFilter;
import il.co.eltevik.lupagroupa.album.AlbumImagesGridMode;
import il.co.eltevik.lupagroupa.album.AlbumListFragment;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.album.CreateAlbumFragment;
import il.co.eltevik.lupagroupa.album.PresentDialogData;
import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;
import il.co.eltevik.lupagroupa.album_text_page.EpilogPrologTextFragment;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.lupagroupa.album_text_page.TextSettings;
import il.co.eltevik.lupagroupa.book_configurator.AlbumFormatFragment;
import il.co.eltevik.lupagroupa.book_configurator.BookConfDirection;
import il.co.eltevik.lupagroupa.book_configurator.BookFormat;
import il.co.eltevik.lupagroupa.book_configurator.DensityListFragment;
import il.co.eltevik.lupagroupa.book_configurator.FormatSelectionFragment;
import il.co.eltevik.lupagroupa.book_configurator.SingleDensityFragment;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessFragment;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessParams;
import il.co.eltevik.lupagroupa.editor.FlipBookTree;
import il.co.eltevik.lupagroupa.editor.FlipImageInfo;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageImageEditorFragment;
import il.co.eltevik.lupagroupa.editor.PageItemPercentRect;
import il.co.eltevik.lupagroupa.editor.SpreadEditorFragment;
import il.co.eltevik.lupagroupa.friends.FriendInviteFragment;
import il.co.eltevik.lupagroupa.gallery.GPPickerHostFragment;
import il.co.eltevik.lupagroupa.gallery.GalleryAlbumsFragment;
import il.co.eltevik.lupagroupa.gallery.GalleryMode;
import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.lupagroupa.gallery.GalleryPickerHostWebFragment;
import il.co.eltevik.lupagroupa.gallery.GalleryPickerWebFragment;
import il.co.eltevik.lupagroupa.gallery.GallerySourceButton;
import il.co.eltevik.lupagroupa.gallery.GallerySourceFragment;
import il.co.eltevik.lupagroupa.gallery.GenericGalleryFragment;
import il.co.eltevik.lupagroupa.gallery.GoogleAlbumFragment;
import il.co.eltevik.lupagroupa.gallery.GooglePickedImagesFragment;
import il.co.eltevik.lupagroupa.gallery.InstagramGalleryFragment;
import il.co.eltevik.lupagroupa.gallery.NativeGalleryImagesFragment;
import il.co.eltevik.lupagroupa.gallery.NativeGoogleImagesFragment;
import il.co.eltevik.lupagroupa.gallery.UploadSummaryFragment;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.lupagroupa.postcard_campaign.PostcardCampaignDialogData;
import il.co.eltevik.lupagroupa.share.ShareUserListFragment;
import il.co.eltevik.lupagroupa.theme.AlbumTheme;
import il.co.eltevik.lupagroupa.theme.ThemeDigestCoverListFragment;
import il.co.eltevik.lupagroupa.theme.ThemeDigestFragment;
import il.co.eltevik.lupagroupa.theme.ThemesFragment;
import il.co.eltevik.lupagroupa.tiles.TileEditFragment;
import il.co.eltevik.lupagroupa.tiles.TileImageUploadData;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;
import il.co.eltevik.lupagroupa.tools.AccountTools;
import il.co.eltevik.lupagroupa.tutorial.TutorialFragment;
import il.co.eltevik.protocol.common.ProtocolErrorCustomMessage;
import lupa.debug.DebugSaleSettingsFragment;
import lupa.debug.DebugSelectorFragment;
import photos.network.PickingSession;
import postcard.PostcardCampaignDialog;
import welsavio.PersonalDatesFragment;
import welsavio.WelsaVioFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen names given to pushScreen and replaceScreen are the only record of what is on the
 * stack. Every lookup here (updateScreenState, the pop helpers, the is* queries) compares those
 * strings, so a renamed name must be changed at each of its uses.
 */
public class ScreenManager implements FragmentManager.OnBackStackChangedListener {

    /**
     * A screen that reports whether it consumed a back press; handleBackPressed consults
     * ScreenBackListener on the top fragment.
     */
    public interface BackPressable {
        boolean onBackPressed();
    }

    /**
     * Read from the top fragment each time updateScreenState runs, so a new orientation takes
     * effect on the next back-stack change or refreshOrientation call.
     */
    public interface OrientationLock {

        public static enum Orientation {
            LANDSCAPE,
            PORTRAIT
        }

        Orientation getOrientation();
    }

    /**
     * A top fragment answering true gets the window's FLAG_FULLSCREEN in updateScreenState; the
     * flag is cleared on the next update once another screen is on top.
     */
    public interface OrientationAware {
        boolean isFullScreen();
    }

    /**
     * Receives the files in notifyCropFiles. The target of the screen returning them must
     * implement it, or the files are not delivered and only the pop happens.
     */
    public interface ArrayListListener {
        void onFilesReady(ArrayList<CropFileInfo> files);
    }

    /**
     * Receives the picked files in handleCropResult for the single-month and single-day calendar
     * galleries; it is found on the target of the fragment passed there.
     */
    public interface CalendarSelectionListener {
        void onFilesSelected(ArrayList<CropFileInfo> files);
    }

    /**
     * Name of the top back-stack entry as of the last updateScreenState; empty when the stack is
     * empty, and saved under SCREEN_STATE across recreation.
     */
    private String currentScreen;

    /**
     * Theme and layout screen names that showPendingAlbumProcess pops past to reach the screen
     * that started the theme flow.
     */
    private ArrayList<String> galleryScreens;
    /**
     * Gallery, picker, upload-summary and crop screen names that showPendingAlbumList pops past,
     * so the first entry under them comes back on top.
     */
    private ArrayList<String> albumScreens;

    /**
     * Both come from the constructor and are used for every commit and lookup; the fragment
     * manager is the one whose transactions fill R.id.main_container.
     */
    private MainActivity mainActivity;
    private FragmentManager fragmentManager;

    /**
     * Where a guest goes after logging in. It is saved by its ordinal and restored with
     * values()[ordinal], so reordering or removing constants changes what a saved index maps to.
     */
    private enum LoginRedirect {
        INVITE_CODE,
        SHARE,
        PERSONAL_INFORMATION,
        ALBUM_CHECKOUT,
        CALENDAR_CHECKOUT,
        POSTCARD_CAMPAIGN;
    }

    /**
     * Set by the guest-gated show methods before they open login; consumed and cleared by
     * completeLogin, and dropped by showLogin with a where, showRegistration and
     * clearRedirectAndShowLogin.
     */
    private LoginRedirect loginRedirect;
    /**
     * Token of the album or event the redirect is for (share, album checkout, postcard);
     * loginImageId is read only by the postcard redirect.
     */
    private String loginEventToken;
    private String loginImageId;

    /**
     * Postcard target kept from completeLogin until handlePendingRedirect opens the postcard
     * screen over the album list.
     */
    private static class PostcardRedirect {
        String eventToken;
        String imageId;

        PostcardRedirect(final String eventToken, final String imageId) {
            this.eventToken = eventToken;
            this.imageId = imageId;
        }
    }

    /**
     * Checked last in handlePendingRedirect, so every other pending screen opens before it.
     */
    private PostcardRedirect pendingPostcard;

    /**
     * The listener is registered before any screen is committed, so even the first commit reaches
     * onBackStackChanged. currentScreen starts as an empty string rather than null because
     * updateScreenState and the is* queries call equals on it.
     */
    public ScreenManager(final MainActivity mainActivity, final FragmentManager fragmentManager) {
        this.mainActivity = mainActivity;
        this.fragmentManager = fragmentManager;

        this.fragmentManager.addOnBackStackChangedListener(this);
        currentScreen = "";

        // The album list and other root screens appear in neither list, so a pop outside either
        // list stops at them at the latest.
        galleryScreens = new ArrayList<>(4);
        galleryScreens.add("THEME_CATEGORIES_LIST");
        galleryScreens.add("THEME_LIST");
        galleryScreens.add("THEME_SOLID_COLORS_LIST");
        galleryScreens.add("LAYOUT_LIST");

        // Every name here must match the one its show method passes to pushScreen, or
        // popBackStackOutsideList stops at that screen instead of popping past it.
        albumScreens = new ArrayList<>(6);
        albumScreens.add("GALLERY_ALBUM");
        albumScreens.add("GALLERY_IMAGES_ALBUM");
        albumScreens.add("GOOGLE_GALLERY_ALBUM");
        albumScreens.add("GOOGLE_IMAGES_ALBUM");
        albumScreens.add("UPLOAD_SUMMARY_ALBUM");
        albumScreens.add("CROP_ALBUM");
        // the gallery's sources under the names their show* calls here give them
        albumScreens.add("GALLERY_ALBUMS");
        albumScreens.add("INSTAGRAM_GALLERY");
        albumScreens.add("GOOGLE_PICKER_HOST");
        albumScreens.add("GOOGLE_PICKER_WEB");
    }

    /**
     * Only the top screen's name and the login redirect are saved; the Pending* values,
     * pendingCustomError and sharedImages are held only in memory.
     */
    public void saveState(final Bundle outState) {
        outState.putString("SCREEN_STATE", currentScreen);
        // The three keys are written only when a redirect is set; restoreState uses the presence
        // of LOGIN_REDIRECT_ENUM to decide whether to read the other two.
        if (loginRedirect != null) {
            outState.putInt("LOGIN_REDIRECT_ENUM", loginRedirect.ordinal());
            outState.putString("LOGIN_REDIRECT_EVENT_TOKEN", loginEventToken);
            outState.putString("LOGIN_REDIRECT_IMAGE_ID", loginImageId);
        }
    }

    /**
     * currentScreen takes the saved name as it is; onStateRestored later recomputes it from the
     * restored stack through updateScreenState.
     */
    public void restoreState(final Bundle savedInstanceState) {
        currentScreen = savedInstanceState.getString("SCREEN_STATE");
        if (savedInstanceState.containsKey("LOGIN_REDIRECT_ENUM")) {
            final int redirectIndex = savedInstanceState.getInt("LOGIN_REDIRECT_ENUM");
            // Example: a saved SHARE is stored as ordinal 1 and comes back as values()[1], which
            // is SHARE, with its token.
            loginRedirect = LoginRedirect.values()[redirectIndex];
            loginEventToken = savedInstanceState.getString("LOGIN_REDIRECT_EVENT_TOKEN");
            loginImageId = savedInstanceState.getString("LOGIN_REDIRECT_IMAGE_ID");
        }
    }

    /**
     * Told when the back stack settles with the fragment on it.
     */
    public interface ResumeListener {
        /**
         * Called from notifyFragmentsResumed on every attached fragment that implements it, not
         * only the top one, each time updateScreenState runs.
         */
        void onResumed();
    }

    /**
     * A screen that handles back itself before the screen manager does.
     */
    public interface ScreenBackListener {
        /**
         * handleBackPressed calls this on the top fragment first; returning true stops both the
         * pop and the exit dialog.
         */
        boolean onBackPressed2();
    }

    /**
     * Leaves the splash for the first screen that fits this user.
     */
    public void showNextScreen() {
        final AccountTools tools = mainActivity.getLupaApplication().getAccountTools();
        // An error that arrived during the splash (see showCustomError) comes before every other
        // start screen, replaces the stack and is then cleared.
        if (pendingCustomError != null) {
            replaceScreen(pendingCustomError, "CUSTOM_ERROR");
            pendingCustomError = null;
        } else if (mainActivity.getLupaApplication().getSettings().showAdvertScreen.getValue()) {
            showAdvert();
        } else if (tools.isCalendarEnabled() && !tools.isLoggedOut()) {
            showStartScreen();
        } else if (android.text.TextUtils.isEmpty(mainActivity.getLupaApplication().getSettings().getToken())) {
            showLogin(true);
        } else {
            mainActivity.checkBookExists(false, null);
        }
    }

    public boolean isSplash() {
        // The literal is the receiver, so this is false rather than throwing when currentScreen is
        // null.
        return "SPLASH".equals(currentScreen);
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public boolean canGoBack() {
        // The bottom entry is the root screen, which has its own entry because replaceScreen
        // records it too; a pop leaves a screen showing only when there are two or more entries.
        return fragmentManager.getBackStackEntryCount() > 1;
    }

    /**
     * The menu is locked on the screens that disable it (see updateScreenState).
     */
    public boolean isMenuLocked() {
        return currentScreen.equals("SPLASH") ||
            currentScreen.equals("BACK_STATE_SELECT_ALBUM_CALENDAR") ||
            currentScreen.equals("LOGIN") ||
            currentScreen.equals("LEGAL_NOTICE") ||
            currentScreen.equals("PAGES_EDIT");
    }

    /**
     * True when the basket is hidden, so the menu leaves out the basket item.
     */
    public boolean lockDrawer() {
        return mainActivity.isSettingEnabled();
    }

    public boolean isSettingEnabled() {
        return mainActivity.isSettingEnabled();
    }

    public void onStateRestored() {
        // Recomputes currentScreen and the window state from the restored stack, whose top can
        // differ from the saved SCREEN_STATE name.
        updateScreenState();
    }

    /**
     * The login screen, which goes on to where after the user logs in. The redirect of a login the
     * user backed out of (share, invite code, ...) is dropped, as clearRedirectAndShowLogin drops it.
     */
    public void showLogin(final boolean replaceScreen, final il.co.eltevik.lupagroupa.account.LoginRedirect where) {
        loginRedirect = null;
        final LoginFragment login = new LoginFragment();
        // A null where leaves the login fragment without a redirect of its own.
        if (where != null) {
            login.setRedirect(where);
        }
        if (replaceScreen) {
            replaceScreen(login, "LOGIN");
        } else {
            pushScreen(login, "LOGIN");
        }
    }

    /* Login Redirect */

    public void showAlbumCheckout(final String eventToken) {
        // Unlike openSignIn, the album checkout is kept in this manager's redirect: completeLogin
        // moves the token into pendingAlbumToken, and the checkout then opens over the album list.
        loginRedirect = LoginRedirect.ALBUM_CHECKOUT;
        loginEventToken = eventToken;
        showLogin(false);
    }

    /* Splash */

    public void showSplash() {
        final SplashActivity splash = new SplashActivity();
        // Replacing rather than pushing clears the stack, so the splash is the only entry and
        // isSplash holds until something replaces it.
        replaceScreen(splash, "SPLASH");
    }

    /* Start Screen */

    public void showStartScreen() {
        final LupaApplication app = (LupaApplication)mainActivity.getApplication();
        final boolean calendarSetup = app.getAccountTools().isCalendarEnabled() && !app.getAccountTools().isLoggedOut();

        // A pending deep link skips the calendar chooser, so the album list or login comes up, and
        // onBackStackChanged hands the link to processPending when the album list is on top.
        if (calendarSetup && !mainActivity.getDeepLink().hasPendingLaunch()) {
            showBackSelectAlbumCalendar();
        } else {
            showMainScreen();
        }
    }

    /* Back Button */

    public boolean handleBackPressed() {
        // Three stages run in order: the top screen's own handler, then a pop when something lies
        // beneath, then the exit dialog on the root screen.
        final Fragment currentFragment = currentFragment();
        final int backStackCount = fragmentManager.getBackStackEntryCount();

        boolean handled = false;

        if (currentFragment instanceof ScreenBackListener) {
            final ScreenBackListener backPressable = (ScreenBackListener)currentFragment;
            handled = backPressable.onBackPressed2();
        }

        if (!handled && backStackCount > 1) {
            fragmentManager.popBackStack();
            handled = true;
        }

        // Request code 0 with no target marks the exit dialog: handleRequestResult finishes the
        // activity for code 0, and handleRequestCancel notifies no one. With an empty stack
        // nothing handles the press and false is returned.
        if (!handled && backStackCount == 1) {
            final String message = mainActivity.getString(R.string.dialog_exit);
            final String yes = mainActivity.getString(R.string.dialog_button_yes);
            final String no = mainActivity.getString(R.string.dialog_button_no);
            showRequestScreenFull(null, 0, null, message, yes, no);

            handled = true;
        }

        return handled;
    }

    /* Main Screens */

    public void showMainScreen() {
        // A logged-out user gets login as the new root; otherwise the album list replaces the
        // stack with showNavigation true and allowClick false.
        final boolean anonymous = ((LupaApplication)mainActivity.getApplication()).getAccountTools().isLoggedOut();
        if (anonymous) {
            showLogin(true);
        } else {
            showAlbumList(true, false, true);
        }
    }

    public void showBackSelectAlbumCalendar() {
        // The chooser becomes the root under BACK_STATE_SELECT_ALBUM_CALENDAR, a name on which
        // updateScreenState locks the drawer and isInStartScreen answers true.
        final ChooseProductFragment selectAlbumCalendar = new ChooseProductFragment();
        selectAlbumCalendar.setChooserArguments(true, null, false);
        replaceScreen(selectAlbumCalendar, "BACK_STATE_SELECT_ALBUM_CALENDAR");
    }

    public void showStartFlow(final boolean calendarSetup) {
        // true makes the calendar format chooser the new root; false falls back to showMainScreen.
        if (calendarSetup) {
            showCalendarSelectFormat(true);
        } else {
            showMainScreen();
        }
    }

    /* Album List */

    public void showAlbumList(final boolean showNavigation, final boolean allowClick, final boolean replaceScreen) {
        final AlbumListFragment albumList = new AlbumListFragment();
        albumList.init(showNavigation, allowClick);

        // Replacing makes the list the only entry. Pushing leaves any earlier list below it, and
        // popToAlbumList then stops at the topmost one.
        if (replaceScreen) {
            replaceScreen(albumList, "ALBUM_LIST");
        } else {
            pushScreen(albumList, "ALBUM_LIST");
        }
    }

    public void showAutoCreateAlbum() {
        showCreateAlbum(CreateAlbumFragment.Source.DEEP_LINK);
    }

    /* Login */
    /** Login opened from the named screen; where the user goes after it is set by the redirect. */
    public void showLogin(final boolean replaceScreen, final il.co.eltevik.lupagroupa.account.LoginRedirect where, final String source) {
        // The source only reaches the debug log; the login itself is the same as the two-argument
        // overload's.
        Loggy.debug("ScreenManager", "showLogin: from " + source);
        showLogin(replaceScreen, where);
    }

    /**
     * Opens a login with no redirect of its own and keeps this manager's loginRedirect. The
     * guest-gated show methods therefore set the redirect first and then call this overload.
     */
    public void showLogin(final boolean replaceScreen) {
        if (replaceScreen) {
            replaceScreen(new LoginFragment(), "LOGIN");
        } else {
            pushScreen(new LoginFragment(), "LOGIN");
        }
    }

    public void completeLogin(final String userToken, final String userName, final String gallery,
                      final String subgalleryName, final AccountType accountType,
                      final boolean showAlert) {
        final LupaApplication app = mainActivity.getLupaApplication();
        final AccountTools tools = app.getAccountTools();
        tools.setUser(userToken, subgalleryName, userName, gallery, false, accountType);

        // From here on the server analytics tracker identifies the user by the login token.
        app.getAnalytics().serverTracker.setUserId(userToken);
        tools.setGuest(false);

        mainActivity.refreshMenu();
        mainActivity.refreshMenu();
        // The basket starts only after the user and guest flag are set, so it starts for the
        // logged-in account.
        mainActivity.startBasketIfNeeded();

        // Every redirect except calendar checkout only stores a pending value and makes the album
        // list the root. That replace fires onBackStackChanged, whose handlePendingRedirect opens
        // the stored screen over the list.
        if (loginRedirect != null) {
            if (loginRedirect == LoginRedirect.INVITE_CODE) {
                pendingInviteCode = true;
                showAlbumList(false, false, true);
            } else if (loginRedirect == LoginRedirect.PERSONAL_INFORMATION) {
                pendingPersonalInfo = true;
                showAlbumList(false, false, true);
            } else if (loginRedirect == LoginRedirect.SHARE) {
                pendingShare = new PendingShare(loginEventToken);
                showAlbumList(false, false, true);
            } else if (loginRedirect == LoginRedirect.ALBUM_CHECKOUT) {
                pendingAlbumToken = loginEventToken;
                showAlbumList(false, false, true);
            } else if (loginRedirect == LoginRedirect.CALENDAR_CHECKOUT) {
                showAlbumList(false, false, true);
                // Calendar checkout stores nothing pending; the activity starts it directly once
                // the album-list replace is queued.
                mainActivity.startCalendarCheckout();
            } else if (loginRedirect == LoginRedirect.POSTCARD_CAMPAIGN) {
                pendingPostcard = new PostcardRedirect(loginEventToken, loginImageId);
                showAlbumList(false, false, true);
            }

            // All three fields are cleared, so a later login without a redirect does not repeat
            // this one, and saveState writes no redirect keys.
            loginRedirect = null;
            loginEventToken = null;
            loginImageId = null;
        } else if (mainActivity.getLupaApplication().getAccountTools().isCalendarEnabled()) {
            showBackSelectAlbumCalendar();
        } else {
            showAlbumList(false, false, true);
        }
    }

    public void showRegistration() {
        // A redirect set by a guest-gated screen does not carry over into registration.
        loginRedirect = null;
        showAccountRegister();
    }

    public void showForgotPasswordFor(final String email) {
        showForgotPassword(email);
    }

    public void clearRedirectAndShowLogin() {
        // Dropping the redirect first makes the next completeLogin take its no-redirect branch.
        loginRedirect = null;
        showLogin(false);
    }

    /* New Album */

    public void showCreateAlbumFromList() {
        showCreateAlbum(CreateAlbumFragment.Source.CHOOSE_PRODUCT);
    }

    public void showCreateAlbum(final CreateAlbumFragment.Source source) {
        final CreateAlbumFragment createAlbum = new CreateAlbumFragment();
        // The album type is always REGULAR with no preset name; pushing keeps the caller below the
        // new-album screen.
        createAlbum.setAlbumArguments(source, il.co.eltevik.lupagroupa.album.AlbumType.REGULAR.name(), null, false, false);
        pushScreen(createAlbum, "NEW_ALBUM");
    }

    public void openAlbum(final AlbumParameters params) {
        showAlbumEntry(params);
    }

    public void showAlbumProcessFlow(final String albumId, final String owner,
                                     final String creator) {
        // The default owner is passed as null and showSaved as false.
        showAlbumProcess(albumId, owner, null, creator, false);
    }

    /**
     * An image count above 0 opens the image list. A count of 0 opens the empty image list.
     */
    public void showAlbumEntry(final AlbumParameters params) {
        // Example: params with 12 images open the album's image list; params with 0 open the start
        // screen named IMAGE_LIST_EMPTY.
        if (params.getImageCount() > 0) {
            showImageList(params.getEventToken(), false);
        } else {
            showEmptyImageList(params);
        }
    }

    /* Image List */

    public void showImageList(final String albumId, final boolean uploadMode) {
        final ImageListFragment imageList = new ImageListFragment();
        // uploadMode is passed straight to the fragment; handlePendingRedirect passes true for an
        // album whose photos were just added (showPendingGallery).
        imageList.putArgs(albumId, uploadMode, null);
        pushScreen(imageList, "IMAGE_LIST");
    }

    public void showEmptyImageList(final AlbumParameters params) {
        final AlbumStartFragment imageListEmpty = new AlbumStartFragment();
        imageListEmpty.createArguments(params);
        // IMAGE_LIST_EMPTY is the name onBackStackChanged checks when a gallery closes with photos
        // added.
        pushScreen(imageListEmpty, "IMAGE_LIST_EMPTY");
    }

    public void showThemeCategoriesFlow(final String sourceKey) {
        showThemeCategories(sourceKey);
    }

    /* Gallery */

    public void showGalleryForAlbum(final AlbumParameters params) {
        // Goes through showGallery, so an unaccepted legal notice comes first; no target fragment
        // is set on the gallery.
        final GalleryParameters galleryParams = new GalleryParameters(params, null, GalleryMode.ALBUM_IMAGES, GallerySourceButton.NEW, false, false, null, false, null);
        showGallery(null, galleryParams);
    }

    /**
     * Arguments for showAlbumProcess, kept across the pop in showPendingAlbumProcess; first to
     * fourth are the album id, owner, default owner and creator, in that order.
     */
    private static class PendingAlbumProcess {
        String first;
        String second;
        String third;
        String fourth;
        /**
         * Passed to showAlbumProcess as showSaved; showPendingAlbumProcess always sets it to true.
         */
        boolean isNew;

        PendingAlbumProcess(final String first, final String second, final String third, final String fourth, final boolean isNew) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.isNew = isNew;
        }
    }

    /**
     * Set by showFlipbookScreen once its pop to the album list is queued; handlePendingRedirect
     * then opens the book over the list.
     */
    private static class PendingFlipbook {
        String flipbookId;
        boolean basketPreview;

        PendingFlipbook(final String flipbookId, final boolean basketPreview) {
            this.flipbookId = flipbookId;
            this.basketPreview = basketPreview;
        }
    }

    /**
     * Gallery to reopen once the queued pop has run. targetFragment may be null
     * (showPendingNewAlbumGallery) and becomes the gallery's target through showGallery.
     */
    private static class PendingGalleryTarget {
        Fragment targetFragment;
        GalleryParameters parameters;

        PendingGalleryTarget(final Fragment fragment, final GalleryParameters params) {
            this.parameters = params;
            this.targetFragment = fragment;
        }
    }

    /**
     * Multi-month calendar picks held while handleCropResult pops the calendar gallery;
     * handlePendingRedirect then opens the calendar upload summary with them and no target
     * fragment.
     */
    private static class PendingCalendarGallery {
        GalleryParameters parameters;
        ArrayList<CropFileInfo> files;
        String key;

        PendingCalendarGallery(final GalleryParameters parameters,
                               final ArrayList<CropFileInfo> files, final String key) {
            this.parameters = parameters;
            this.files = files;
            this.key = key;
        }
    }

    /**
     * Crop request stored by showSingleDayCrop. Nothing pops or commits when it is set, so the
     * crop opens on whichever back-stack change comes next.
     */
    private static class PendingSingleDayCrop {
        GalleryParameters parameters;
        CropFileInfo cropInfo;
        String sourceKey;
        Fragment targetFragment;
        CropActivity.CropMode cropMode;

        PendingSingleDayCrop(final GalleryParameters parameters, final CropFileInfo cropFileInfo,
                             final String sourceKey, final Fragment targetFragment,
                             final CropActivity.CropMode cropMode) {
            this.parameters = parameters;
            this.cropInfo = new CropFileInfo(cropFileInfo);
            this.sourceKey = sourceKey;
            this.targetFragment = targetFragment;
            this.cropMode = cropMode;
        }
    }

    /**
     * The album whose start screen opens after a pop (showPendingEmptyImageList,
     * showPendingNewAlbumGallery).
     */
    private static class PendingEmptyAlbum {
        AlbumParameters parameters;

        PendingEmptyAlbum(final AlbumParameters params) {
            parameters = params;
        }
    }

    /**
     * The album token a guest wanted to share; completeLogin builds it from loginEventToken.
     */
    private static class PendingShare {
        String shareId;

        PendingShare(final String shareId) {
            this.shareId = shareId;
        }
    }

    /**
     * Set by completeLogin for the invite-code and personal-information redirects.
     * handlePendingRedirect resets each flag and calls its show method, which pushes the screen
     * now that the user is no longer a guest.
     */
    private boolean pendingInviteCode;
    private boolean pendingPersonalInfo;
    /**
     * Album checkout token from completeLogin, opened with showCheckout by handlePendingRedirect.
     */
    private String pendingAlbumToken;

    /**
     * handlePendingRedirect reads these in a fixed order, opens one per back-stack change and
     * clears it.
     */
    private PendingCalendarGallery pendingCalendarGallery;
    private PendingFlipbook pendingFlipbook;
    private PendingGalleryTarget pendingGalleryTarget;
    private PendingSingleDayCrop pendingSingleDayCrop;
    private PendingShare pendingShare;
    private PendingAlbumProcess pendingAlbumProcess;
    private PendingEmptyAlbum pendingEmptyAlbum;

    public void showPendingAlbumList() {
        // Returns to the screen that opened the gallery by popping the gallery, picker, upload and
        // crop screens; when only such screens are left, the album list replaces the stack.
        popBackStackOutsideList(albumScreens);
    }

    private static class PendingGalleryAlbum {
        String albumId;
        /**
         * Becomes the image list's uploadMode: false when a newly opened album is shown, true
         * after photos were added through the gallery (showPendingGallery).
         */
        boolean showImages;

        PendingGalleryAlbum(final String albumId, final boolean showImages) {
            this.albumId = albumId;
            this.showImages = showImages;
        }
    }

    private PendingGalleryAlbum pendingGalleryAlbum;

    public void showPendingAlbumGallery(final String albumId) {
        // The album's image list opens after the top screen is popped, when the change from this
        // pop reaches handlePendingRedirect.
        pendingGalleryAlbum = new PendingGalleryAlbum(albumId, false);
        fragmentManager.popBackStack();
    }

    public void showPendingEmptyImageList(final AlbumParameters params) {
        // The start screen for these params opens in place of the top screen once the pop runs.
        pendingEmptyAlbum = new PendingEmptyAlbum(params);
        fragmentManager.popBackStack();
    }

    public void showPendingNewAlbumGallery(final AlbumParameters params) {
        // Example: both values are set here. The change from the pop opens the empty album screen
        // (pendingEmptyAlbum is checked first), and the change from that push opens the gallery
        // over it.
        final GalleryParameters galleryParams = new GalleryParameters(params, null, GalleryMode.ALBUM_IMAGES, GallerySourceButton.NEW, false, false, null, false, null);
        pendingEmptyAlbum = new PendingEmptyAlbum(params);
        pendingGalleryTarget = new PendingGalleryTarget(null, galleryParams);
        fragmentManager.popBackStack();
    }

    public void showGalleryImages(final Fragment fragment, final GalleryParameters parameters,
                                  final String albumToken, final long albumSize) {
        // A non-null album token opens the device album's images; with null the Google gallery
        // opens instead.
        if (albumToken != null) {
            showGalleryImagesScreen(fragment, parameters,
                    albumToken, albumSize);
        } else {
            showGoogleGallery(fragment, parameters);
        }
    }

    public void showAlbumGallery(final AlbumParameters albumParameters, final GallerySourceButton backButton,
                                 final boolean useCrop) {
        // Goes through showGallery, so the legal notice is shown first if it has not been
        // accepted.
        final GalleryParameters galleryParameters = new GalleryParameters(albumParameters, null, GalleryMode.ALBUM_IMAGES, backButton, useCrop, false, null, false, null);
        showGallery(null, galleryParameters);
    }

    public void showPendingGallery(final String sourceKey) {
        // The key is used as the album id. After the top screen is popped, the album's image list
        // opens in upload mode (showImages true).
        pendingGalleryAlbum = new PendingGalleryAlbum(sourceKey, true);
        fragmentManager.popBackStack();
    }

    public void showSingleMonthGallery(final Fragment fragment) {
        // The gallery sort comes from the stored setting; the calling fragment becomes the
        // gallery's target, so picks come back through handleCropResult's single-month branch.
        final GalleryParameters parameters = new GalleryParameters(null, null, GalleryMode.SINGLE_MONTH, null, false, false, null, false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read());
        showGallery(fragment, parameters);
    }

    public void showSingleDayGallery(Fragment fragment) {
        // Same as the single-month gallery but in SINGLE_DAY mode; handleCropResult hands its
        // picks to the target of the fragment it receives.
        final GalleryParameters parameters = new GalleryParameters(null, null, GalleryMode.SINGLE_DAY, null, false, false, null, false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read());
        showGallery(fragment, parameters);
    }

    public void showMultiMonthCalendar() {
        // The upload queue's calendar is cleared before a new multi-month gallery opens. It has no
        // target: its picks return through handleCropResult's MULTI_MONTHS branch.
        mainActivity.getUploadQueue().clearCalendar();
        final GalleryParameters parameters = new GalleryParameters(null, null, GalleryMode.MULTI_MONTHS, null, false, false, null, false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read());
        showGallery(null, parameters);
    }

    /**
     * With null parameters no gallery is queued and only fragmentManager.popBackStack() runs. Otherwise the
     * gallery reopens for the target of the given fragment.
     */
    public void returnFromGallery(final Fragment fragment, final GalleryParameters parameters) {
        if (parameters != null) {
            // fragment must be non-null when parameters are given; its target, not the fragment
            // itself, becomes the reopened gallery's target.
            pendingGalleryTarget = new PendingGalleryTarget(fragment.getTargetFragment(), parameters);
        }
        fragmentManager.popBackStack();
    }

    public void showGallery(final Fragment fragment, final GalleryParameters parameters) {
        final AccountTools accountTools = ((LupaApplication) mainActivity.getApplication()).getAccountTools();
        // Every gallery opened through here waits for the legal notice; once it is accepted,
        // openGallery continues to the gallery for the notice's target.
        if (accountTools.isLegalNoticeAccepted()) {
            showGalleryScreen(fragment, parameters);
        } else {
            showLegalNotice(fragment, parameters);
        }
    }

    /* Theme Categories */

    public void showThemeCategories(final String sourceKey) {
        final ThemeDigestFragment themeCategories = new ThemeDigestFragment();
        // The categories work on fresh process params for the key (processParams);
        // THEME_CATEGORIES_LIST is one of the names showPendingAlbumProcess pops past.
        themeCategories.setParams(processParams(sourceKey), false);
        pushScreen(themeCategories, "THEME_CATEGORIES_LIST");
    }

    /* Theme */

    public void showThemeList(final String sourceKey, final String category) {
        final ThemeDigestCoverListFragment themeList = new ThemeDigestCoverListFragment();
        // Pushed as THEME_LIST, which is in galleryScreens, so showPendingAlbumProcess pops past
        // it.
        themeList.setupArguments(processParams(sourceKey), category, null, false);
        pushScreen(themeList, "THEME_LIST");
    }

    public void showLayoutListFor(final String albumId, final String category) {
        showLayoutList(albumId, category, null);
    }

    public void showLayoutListFromTheme(final String albumId, final String category) {
        showLayoutList(albumId, category, null);
    }

    public void showThemeSolidColors(final String sourceKey, final String category) {
        showThemeList(sourceKey, category);
    }

    public void showSolidColors(final String albumId, final AlbumTheme theme,
                                final ArrayList<AlbumTheme> themes) {
        showSolidColorsWithTheme(albumId, theme, themes);
    }

    public void showSolidColorsFromLayout(final String albumId, final AlbumTheme theme,
                                          final ArrayList<AlbumTheme> themes) {
        showSolidColorsWithTheme(albumId, theme, themes);
    }

    public void showSolidColorsWithTheme(final String sourceKey, final AlbumTheme theme,
                                         final ArrayList<AlbumTheme> contrasts) {
        final ThemesFragment solidColors = new ThemesFragment();
        // The theme's id is added to fresh process params for the key; theme must be non-null,
        // since getId is called on it.
        solidColors.setLaunchParams(processParams(sourceKey).withThemeId(theme.getId()), false);
        pushScreen(solidColors, "THEME_SOLID_COLORS_LIST");
    }

    public void showLayoutWithTheme(final String sourceKey, final String mainColor, final String layoutTheme) {
        showLayoutList(sourceKey, mainColor, layoutTheme);
    }

    /* Layout */

    public void showLayoutList(final String sourceKey, final String mainColor, final String layoutTheme) {
        final BookCoverEditorFragment layoutList = new BookCoverEditorFragment();
        // layoutTheme becomes the params' theme id; LAYOUT_LIST is one of the names
        // showPendingAlbumProcess pops past.
        layoutList.initArguments(processParams(sourceKey).withThemeId(layoutTheme), false, false);
        pushScreen(layoutList, "LAYOUT_LIST");
    }

    public void showPendingAlbumProcess(final String albumId, final String owner, final String defaultOwner, final String creator) {
        // The album process opens once the theme and layout screens are popped; when only such
        // screens are left, it opens over a new album list instead.
        pendingAlbumProcess = new PendingAlbumProcess(albumId, owner, defaultOwner, creator, true);
        popBackStackOutsideList(galleryScreens);
    }

    /* Album Process */

    public void showAlbumProcess(final String albumId, final String owner, final String defaultOwner, final String creator,
                                 final boolean showSaved) {
        final AlbumProcessFragment albumProcess = new AlbumProcessFragment();
        albumProcess.setParams(processParams(albumId));
        // ALBUM_PROCESS is the name openAlbum checks to decide whether to pop to the album list
        // first.
        pushScreen(albumProcess, "ALBUM_PROCESS");
    }

    public void popBackStackAlbumProcess() {
        fragmentManager.popBackStack();
    }

    public void showFlipbookScreen(final String sourceKey) {
        popToAlbumList();
        // The pending book is set after the pop is queued, and the pop runs later, so the change
        // it causes finds the book and opens it over the list.
        pendingFlipbook = new PendingFlipbook(sourceKey, false);
    }

    public void showFlipbookOrPreview(final String sourceKey, final boolean basketPreview) {
        final FlipActivity flipbookFragment = new FlipActivity();
        flipbookFragment.initArguments(sourceKey, basketPreview);

        // Both names are in updateScreenState's full-window list.
        final String screenName = basketPreview ? "FLIPBOOK_BASKET_PREVIEW" : "FLIPBOOK";
        pushScreen(flipbookFragment, screenName);
    }

    public void popBackStackFlipbook() {
        fragmentManager.popBackStack();
    }

    public void showImageListFor(final String albumId) {
        showImageList(albumId, false);
    }

    public void showPagesEditor(final String editorKey, final int pageIndex, final String backKey) {
        showPagesEditorScreen(editorKey, pageIndex, backKey);
    }

    public void showPagesEditorScreen(final String editorKey, final int pageIndex, final String backKey) {
        final il.co.eltevik.lupagroupa.editor.PagesEditFragment pageEditor = new il.co.eltevik.lupagroupa.editor.PagesEditFragment();
        pageEditor.init(editorKey, pageIndex, backKey);
        // PAGES_EDIT locks the drawer and enters full-window mode in updateScreenState, and
        // isMenuLocked answers true on it.
        pushScreen(pageEditor, "PAGES_EDIT");
    }

    public void popBackStackOnce() {
        fragmentManager.popBackStack();
    }

    /* Checkout */

    public void showCheckoutOrLogin(final String albumId) {
        final AccountTools tools = mainActivity.getLupaApplication().getAccountTools();
        // Guests go through login with the ALBUM_CHECKOUT redirect; other users get the checkout
        // pushed now.
        if (tools.isGuest()) {
            showAlbumCheckout(albumId);
        } else {
            showCheckout(albumId);
        }
    }

    public void showCheckout(final String albumId) {
        // Unlike openCart, this pushes a checkout without first popping finished basket steps.
        final CheckoutFragment checkout = new CheckoutFragment();
        checkout.setEventToken(albumId);
        pushScreen(checkout, "CHECKOUT");
    }

    public void returnFromCheckout(final boolean showMainScreen) {
        // true rebuilds the start screen as the only entry; false returns to the screen under the
        // checkout. Both leave CHECKOUT, so updateScreenState calls startBasketIfNeeded.
        if (showMainScreen) {
            showMainScreen();
        } else {
            fragmentManager.popBackStack();
        }
    }

    /* Google Gallery */

    public void showGoogleGallery(Fragment fragment, GalleryParameters parameters) {
        final GoogleAlbumFragment gotoGoogleGallery = new GoogleAlbumFragment();
        gotoGoogleGallery.setParameters(parameters);

        String tag = null;
        // The tag depends on the mode and is what isGoogleGalleryScreen and isCalendarScreenName
        // test. Only single-month and single-day galleries keep the calling fragment as their
        // target, for handleCropResult to hand picks back to.
        switch (parameters.getGalleryMode()) {
            case ALBUM_IMAGES: {
                tag = "GOOGLE_GALLERY_ALBUM";
            } break;
            case MULTI_MONTHS: {
                tag = "CALENDAR_GOOGLE_GALLERY_ALBUM";
            } break;
            case SINGLE_MONTH: {
                gotoGoogleGallery.setTargetFragment(fragment, 0);
                tag = "CALENDAR_GOOGLE_GALLERY_ALBUM";
            } break;
            case SINGLE_DAY: {
                gotoGoogleGallery.setTargetFragment(fragment, 0);
                tag = "CALENDAR_GOOGLE_GALLERY_ALBUM";
            } break;
        }

        pushScreen(gotoGoogleGallery, tag);
    }

    public void popBackStackGoogleGallery() {
        fragmentManager.popBackStack();
    }

    /* Google Images */

    public void showGoogleImages(final Fragment fragment, final GalleryParameters parameters,
                                 final String link, final String size) {
        showGoogleImagesScreen(fragment, parameters, link, size);
    }

    /* Show Scene */

    private void pushScreen(final Fragment fragment, final String name) {
        // Uses replace with a back-stack entry, so a pop brings back the screen this one covered.
        commitScreen(fragment, name, true);
    }

    private void replaceScreen(final Fragment fragment, final String name) {
        // Example: with [ALBUM_LIST, IMAGE_LIST] on the stack, entry 0 is popped inclusively,
        // which removes both.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // clear the whole back stack
            final FragmentManager.BackStackEntry firstBackEntry = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(firstBackEntry.getId(), 1);//POP_BACK_STACK_INCLUSIVE
        }

        // The add runs after the queued pop, so the new screen ends up as the only entry.
        commitScreen(fragment, name, false);
    }

    /**
     * Every screen shares the tag FRAGMENT_SCREEN, which currentFragment uses for its lookup, and
     * every screen passes its name to addToBackStack. updateScreenState and the pop helpers read
     * those same names back from the stack entries. A null fragment is logged and nothing is
     * committed.
     */
    private void commitScreen(final Fragment fragment, final String name, final boolean backStack) {
        if (fragment == null) {
            Log.e("ScreenManager", "fragment == null");
            return;
        }

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (backStack) {
            // Pushes use replace, whose back-stack entry brings the old screen back on a pop.
            // replaceScreen's root uses add, since the queued pop that runs before it has removed
            // every earlier entry.
            transaction.replace(R.id.main_container, fragment, "FRAGMENT_SCREEN");
        } else {
            transaction.add(R.id.main_container, fragment, "FRAGMENT_SCREEN");
        }

        // Even the root gets an entry, which is why canGoBack and handleBackPressed treat a single
        // entry as the root.
        transaction.addToBackStack(name);
        // commit is asynchronous, so callers cannot read the new screen until onBackStackChanged
        // runs.
        transaction.commit();
    }

    public void showAlbumListWithMenus() {
        showAlbumList(true, true, true);
    }

    public void showGalleryScreen(final Fragment fragment, final GalleryParameters parameters) {
        final GallerySourceFragment gallery = new GallerySourceFragment();
        gallery.setParameters(parameters);

        String screenName = null;
        // Only single-month and single-day galleries take the caller as target, as in
        // showGoogleGallery; the album and multi-month galleries return through other paths.
        switch (parameters.getGalleryMode()) {
            case ALBUM_IMAGES: {
                screenName = "GALLERY_ALBUM";
            } break;
            case MULTI_MONTHS: {
                screenName = "CALENDAR_GALLERY_ALBUM";
            } break;
            case SINGLE_MONTH: {
                gallery.setTargetFragment(fragment, 0);
                screenName = "CALENDAR_GALLERY_ALBUM";
            } break;
            case SINGLE_DAY: {
                gallery.setTargetFragment(fragment, 0);
                screenName = "CALENDAR_GALLERY_ALBUM";
            } break;
            case TILES: {
                // TILES_GALLERY_SOURCE is the entry closeGallery, proceedWithImages and
                // onTilesUploadCompleted pop inclusively to leave the tiles' photo sources.
                screenName = "TILES_GALLERY_SOURCE";
            } break;
        }

        pushScreen(gallery, screenName);
    }

    /* Legal Notice */

    public void showLegalNotice(final Fragment fragment, final GalleryParameters parameters) {
        final LegalNoticeFragment legalNotice = new LegalNoticeFragment();
        // The notice keeps the gallery parameters and has the requester as its target, so
        // openGallery can rebuild the gallery for it after acceptance; LEGAL_NOTICE also locks the
        // drawer and enters full-window mode.
        legalNotice.setGalleryParameters(parameters);
        legalNotice.setTargetFragment(fragment, 0);
        pushScreen(legalNotice, "LEGAL_NOTICE");
    }

    /* Gallery Images */

    public void showGalleryImagesScreen(final Fragment fragment, final GalleryParameters parameters,
                                        final String albumToken, final long albumSize) {
        final NativeGalleryImagesFragment galleryImages = new NativeGalleryImagesFragment();
        // The token and size go to the fragment as its album; the screen names here are the ones
        // isCalendarScreenName and albumScreens test.
        galleryImages.setParameters(parameters, albumToken, albumSize);

        String screenName = null;
        switch (parameters.getGalleryMode()) {
            case ALBUM_IMAGES: {
                screenName = "GALLERY_IMAGES_ALBUM";
            } break;
            case MULTI_MONTHS: {
                screenName = "CALENDAR_GALLERY_IMAGES_ALBUM";
            } break;
            case SINGLE_MONTH: {
                galleryImages.setTargetFragment(fragment, 0);
                screenName = "CALENDAR_GALLERY_IMAGES_ALBUM";
            } break;
            case SINGLE_DAY: {
                galleryImages.setTargetFragment(fragment, 0);
                screenName = "CALENDAR_GALLERY_IMAGES_ALBUM";
            } break;
        }

        pushScreen(galleryImages, screenName);
    }

    /* Google Images */

    public void showGoogleImagesScreen(final Fragment fragment, final GalleryParameters parameters,
                                       final String link, final String size) {
        final NativeGoogleImagesFragment googleImages = new NativeGoogleImagesFragment();
        // The link and size go to the fragment as its album; the Google image names are also what
        // isGoogleGalleryScreen tests.
        googleImages.initWithAlbum(parameters, link, size);

        String screenName = null;
        switch (parameters.getGalleryMode()) {
            case ALBUM_IMAGES: {
                screenName = "GOOGLE_IMAGES_ALBUM";
            } break;
            case MULTI_MONTHS: {
                screenName = "CALENDAR_GOOGLE_IMAGES_ALBUM";
            } break;
            case SINGLE_MONTH: {
                googleImages.setTargetFragment(fragment, 0);
                screenName = "CALENDAR_GOOGLE_IMAGES_ALBUM";
            } break;
            case SINGLE_DAY: {
                googleImages.setTargetFragment(fragment, 0);
                screenName = "CALENDAR_GOOGLE_IMAGES_ALBUM";
            } break;
        }

        pushScreen(googleImages, screenName);
    }

    /* Gallery Result */

    public void handleCropResult(final GalleryParameters parameters,
                              final ArrayList<CropFileInfo> files,
                              final String sourceKey,
                              final Fragment imagesFragment,
                              final Fragment targetFragment) {
        // The mode chooses the path. Single month or day hand the files straight to the calling
        // screen, multi-month defers them to the calendar upload summary, and album mode goes to
        // the summary for several files or to the crop for one.
        final GalleryMode mode = parameters.getGalleryMode();
        if (mode == GalleryMode.SINGLE_MONTH || mode == GalleryMode.SINGLE_DAY) {
            // Pops the calendar gallery entry and every screen above it. The pop is only queued,
            // so the listener below is notified while those screens are still attached.
            fragmentManager.popBackStack("CALENDAR_GALLERY_ALBUM", 1);//POP_BACK_STACK_INCLUSIVE
            // The listener is the target of the given targetFragment, one level above it.
            final Fragment target = targetFragment.getTargetFragment();
            if (target instanceof CalendarSelectionListener) {
                CalendarSelectionListener listener = (CalendarSelectionListener)target;
                listener.onFilesSelected(files);
            } else if (target instanceof il.co.eltevik.lupagroupa.gallery.CropResultListener) {
                // a personal date's picture: the date screen opens the crop for it
                ((il.co.eltevik.lupagroupa.gallery.CropResultListener) target).onPendingListChanged(files);
            }
        } else if (mode == GalleryMode.MULTI_MONTHS) {
            // The files wait in pendingCalendarGallery; the change caused by the pop below opens
            // the calendar upload summary with them.
            pendingCalendarGallery = new PendingCalendarGallery(parameters, files, sourceKey);
            fragmentManager.popBackStack("CALENDAR_GALLERY_ALBUM", 1);//POP_BACK_STACK_INCLUSIVE
        } else if (mode == GalleryMode.ALBUM_IMAGES) {
            // At least one file is required, since a count of 0 or 1 reaches files.get(0).
            // Example: 3 files open UPLOAD_SUMMARY_ALBUM; 1 file opens CROP_ALBUM in
            // CROP_AND_UPLOAD mode.
            if (files.size() > 1) {
                showUploadSummary(parameters, files, sourceKey, imagesFragment);
            } else {
                showCropActivity(parameters, files.get(0), sourceKey, imagesFragment, CropActivity.CropMode.CROP_AND_UPLOAD);
            }
        } else {
            // Any other mode, such as TILES, is only logged; openCropScreen sends tiles elsewhere
            // before reaching this method.
            Log.e("ScreenManager", "unknown mode");
        }
    }

    /* Crop Activity */

    public void showCropOne(final GalleryParameters parameters,
                             final CropFileInfo info,
                             final String sourceKey,
                             final Fragment targetFragment) {
        // CROP_ONE_AND_RETURN crops a single file for the calling screen; finishCrop hands the
        // result to the crop's target.
        showCropActivity(parameters, info, sourceKey, targetFragment, CropActivity.CropMode.CROP_ONE_AND_RETURN);
    }

    /* Upload Summary */

    public void showUploadSummary(final GalleryParameters parameters,
                               final ArrayList<CropFileInfo> files,
                               final String sourceKey,
                               final Fragment imagesFragment) {
        final UploadSummaryFragment summary = new UploadSummaryFragment();
        summary.initGallery(parameters, files, sourceKey);
        // imagesFragment may be null, as when handlePendingRedirect opens a calendar summary.
        summary.setTargetFragment(imagesFragment, 0);

        String screenName = "";
        // Only album mode gets UPLOAD_SUMMARY_ALBUM; every other mode, tiles included, is named
        // CALENDAR_UPLOAD_SUMMARY, which is why closeGallery checks the summary's mode.
        if (parameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            screenName = "UPLOAD_SUMMARY_ALBUM";
        } else {
            screenName = "CALENDAR_UPLOAD_SUMMARY";
        }

        pushScreen(summary, screenName);
    }

    public void showCropActivity(final GalleryParameters parameters, final CropFileInfo info,
                                 final String sourceKey, final Fragment imagesFragment,
                                 final CropActivity.CropMode crop) {
        String screenName = "";
        // CROP_ALBUM is in albumScreens, so showPendingAlbumList pops past it; CALENDAR_CROP is a
        // calendar screen name for the menu.
        if (parameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            screenName = "CROP_ALBUM";
        } else {
            screenName = "CALENDAR_CROP";
        }

        final CropActivity cropActivity = new CropActivity();
        cropActivity.prepareArguments(parameters, info, sourceKey, crop);
        cropActivity.setTargetFragment(imagesFragment, 0);

        pushScreen(cropActivity, screenName);
    }

    public void returnCroppedFiles(final Fragment imagesFragment, final ArrayList<CropFileInfo> files) {
        // Same as notifyCropFiles: the images fragment's target receives the files, then one pop.
        notifyCropFiles(imagesFragment, files);
    }

    /**
     * The target is notified before fragmentManager.popBackStack() is called. Nothing is notified when the
     * target is not an ArrayListListener.
     */
    public void notifyCropFiles(final Fragment imagesFragment, final ArrayList<CropFileInfo> files) {
        final Fragment target = imagesFragment.getTargetFragment();
        if (target instanceof ArrayListListener) {
            ArrayListListener listener = (ArrayListListener)target;
            listener.onFilesReady(files);
        }

        fragmentManager.popBackStack();
    }

    public void resumeAlbumListFlow() {
        showPendingAlbumList();
    }

    public void resumeAfterCalendarCheckout() {
        showCalendarPersonalDates(true);
    }

    public void popBackStackGoogleImages() {
        fragmentManager.popBackStack();
    }

    public void showShareUserFlow(final String eventToken) {
        // A guest logs in first, and the SHARE redirect then opens this list through pendingShare.
        final LupaApplication lupaApp = mainActivity.getLupaApplication();
        final AccountTools accountTools = lupaApp.getAccountTools();
        if (accountTools.isGuest()) {
            loginRedirect = LoginRedirect.SHARE;
            loginEventToken = eventToken;
            showLogin(false);
        } else {
            showShareUserList(eventToken);
        }
    }

    /* Share User */

    public void showShareUserList(final String albumId) {
        final ShareUserListFragment shareUserList = new ShareUserListFragment();
        shareUserList.init(albumId);
        pushScreen(shareUserList, "SHARE_USER_LIST");
    }

    /** The share user list's footer: the share type on the album's own link type, which its friend group tells. */
    public void showShareType(final String albumId) {
        // Nothing is pushed until the friend group loads; on failure no screen is pushed and the
        // user stays where they are.
        mainActivity.requestWithLoader(true, ErrorUIType.TOAST, RequestType.GET_DATA,
                mainActivity.getLupaApplication().getProtocol().fetchFriendGroup(albumId), null, null)
                .doOnSuccess(response -> {
                    final ShareTypeFragment shareType = new ShareTypeFragment();
                    // Any link type other than "private", null included, passes false.
                    shareType.createArguments(albumId, "private".equals(response.getPayload().getLinkType()));
                    pushScreen(shareType, "SHARE_TYPE");
                })
                .subscribe();
    }

    /* Invite Code */

    public void showInviteCode() {
        final LupaApplication lupaApp = mainActivity.getLupaApplication();
        final AccountTools accountTools = lupaApp.getAccountTools();
        // Guests log in first; completeLogin then sets pendingInviteCode and this method runs
        // again for the signed-in user.
        if (accountTools.isGuest()) {
            loginRedirect = LoginRedirect.INVITE_CODE;
            showLogin(false);
        } else {
            pushScreen(new InviteCodeFragment(), "INVITE_CODE");
        }
    }

    public void popToAlbumListFlow() {
        popToAlbumList();
    }

    /* Language */

    public void showLanguageSelection() {
        pushScreen(new ChoiceListFragment(), "LANGUAGE_SELECTION");
    }

    /* Personal Information */

    public void showPersonalInformation() {
        final LupaApplication lupaApp = mainActivity.getLupaApplication();
        final AccountTools accountTools = lupaApp.getAccountTools();
        // Guests log in first; completeLogin then sets pendingPersonalInfo and this method runs
        // again for the signed-in user.
        if (accountTools.isGuest()) {
            loginRedirect = LoginRedirect.PERSONAL_INFORMATION;
            showLogin(false);
        } else {
            pushScreen(new PersonalInfoFragment(), "PERSONAL_INFORMATION");
        }
    }

    public void popBackStackAccount() {
        // Pops the personal-information entry and every screen pushed above it.
        fragmentManager.popBackStack("PERSONAL_INFORMATION", 1);//POP_BACK_STACK_INCLUSIVE
    }

    public void showSettings() {
        pushScreen(new SettingsFragment(), "SETTINGS");
    }

    public void showTutorial() {
        pushScreen(new TutorialFragment(), "TUTORIAL");
    }

    /* Password Edit */

    public void showPasswordChange() {
        showChangePassword();
    }

    public void showChangePassword() {
        pushScreen(new ChangePasswordFragment(), "CHANGE_PASSWORD");
    }

    public void popBackStackPassword() {
        fragmentManager.popBackStack();
    }

    /* Price Calculator */

    public void showPriceCalculator() {
        pushScreen(new PriceCalculatorFragment(), "PRICE_CALCULATOR");
    }

    public void popBackStackPriceCalculator() {
        fragmentManager.popBackStack();
    }

    /* Postcard Campaign */

    public void showPostcardCampaignDialog(final String imageId, final String logoId, final PostcardCampaignDialogData data) {
        final PostcardCampaignDialog dialog = new PostcardCampaignDialog();
        dialog.initArguments(imageId, logoId, data);
        // Shown as a dialog with no tag and no back-stack entry, so it does not change
        // currentScreen.
        dialog.show(fragmentManager, null);
    }

    public void handlePostcardCampaign(final PostcardCampaignDialog dialog, final String eventToken, final String imageId) {
        // Dismissed only while attached, so a call after it has closed leaves it alone.
        if (dialog.isAdded()) {
            dialog.dismiss();
        }

        final LupaApplication lupaApp = mainActivity.getLupaApplication();
        final AccountTools accountTools = lupaApp.getAccountTools();
        // Guests log in with the token and image kept; completeLogin turns them into
        // pendingPostcard, which opens this same back-state screen.
        if (accountTools.isGuest()) {
            loginRedirect = LoginRedirect.POSTCARD_CAMPAIGN;
            loginEventToken = eventToken;
            loginImageId = imageId;
            showLogin(false);
        } else {
            showPostcardBackState(eventToken, imageId);
        }
    }

    public void dismissPostcardDialog(final PostcardCampaignDialog dialog) {
        if (dialog.isAdded()) {
            dialog.dismiss();
        }
    }

    public void showPostcardBackState(final String eventToken, final String imageId) {
        final postcard.CheckoutFragment montage = new postcard.CheckoutFragment();
        montage.initArguments(eventToken, imageId);
        pushScreen(montage, "BACK_STATE_POSTCARD_CAMPAIGN");
    }

    /* Forgot Password */

    public void showForgotPassword(final String login) {
        final ForgotPasswordFragment forgotPassword = new ForgotPasswordFragment();
        // The login is passed as the email argument, so the form can open with it filled in.
        forgotPassword.setEmailArgument(login);
        pushScreen(forgotPassword, "FORGOT_PASSWORD");
    }

    public void popBackStackPostcard() {
        fragmentManager.popBackStack();
    }

    public void popBackStackForgot() {
        fragmentManager.popBackStack();
    }

    /* Account Register */

    public void showAccountRegister() {
        // The form reads its arguments (the redirect after sign-up, whether a deep link opened it).
        final AccountRegisterFragment register = new AccountRegisterFragment();
        register.putRedirectArguments(null, false);
        pushScreen(register, "ACCOUNT_REGISTER");
    }

    public void completeLoginDefault(final String accessToken, final String name,
                                     final String gallery, final String flipbook) {
        // Logs in as a LUPA account with the alert flag true; the fourth argument arrives in
        // completeLogin as the subgallery name.
        completeLogin(accessToken, name, gallery, flipbook, AccountType.LUPA, true);
    }

    /* Terms of Use */

    public void showTermsOfUse(final boolean noMenu) {
        final TermsOfUseFragment termsFrag = new TermsOfUseFragment();
        // Only the no-menu variant is in updateScreenState's full-window list.
        pushScreen(termsFrag, noMenu ? "TERMS_OF_USE_NO_MENU" : "TERMS_OF_USE");
    }

    public void popBackStackTerms() {
        fragmentManager.popBackStack();
    }

    /* Accessibility Statement */

    public void showAccessibilityStatement() {
        pushScreen(new AccessibilityFragment(), "ACCESSIBILITY_STATEMENT");
    }

    public void popBackStackAccessibility() {
        fragmentManager.popBackStack();
    }

    /* Calendar */

    public void showCalendarSelectFormat(final boolean replaceScreen) {
        final CalendarSelectFormatFragment selectFormat = new CalendarSelectFormatFragment();
        // Replacing makes the format chooser the root, as showStartFlow and onLoggedIn's calendar
        // cases use it.
        if (replaceScreen) {
            replaceScreen(selectFormat, "CALENDAR_SELECT_FORMAT");
        } else {
            pushScreen(selectFormat, "CALENDAR_SELECT_FORMAT");
        }
    }

    /* Calendar Skin */

    public void showCalendarSkinFlow() {
        showCalendarSelectSkin();
    }

    public void showCalendarSelectSkin() {
        pushScreen(new CalendarSelectSkinFragment(), "CALENDAR_SELECT_SKIN");
    }

    /* Calendar Setup */

    public void showCalendarSetupFlow() {
        showCalendarSetup();
    }

    public void showCalendarSetup() {
        pushScreen(new CalendarSetupFragment(), "CALENDAR_SETUP");
    }

    /* Calendar Personal Dates */

    public void showCalendarPersonalDates(final boolean checkoutBackState) {
        final LupaApplication lupaApp = mainActivity.getLupaApplication();
        final AccountTools accountTools = lupaApp.getAccountTools();
        // Guests and signed-in users both reach a personal-date list named
        // CALENDAR_PERSONAL_DATE_LIST.
        if (accountTools.isGuest()) {
            showCalendarWelsaVioList(checkoutBackState);
        } else {
            showCalendarWelsaVioListLocal(checkoutBackState);
        }
    }

    public void showCalendarWelsaVioList(final boolean checkoutBackState) {
        final PersonalDatesFragment calendarDateList = new PersonalDatesFragment();
        calendarDateList.setOptions(checkoutBackState, false);
        pushScreen(calendarDateList, "CALENDAR_PERSONAL_DATE_LIST");
    }

    /* Single Day Crop */

    public void showSingleDayCrop(final CropFileInfo cropItem,
                                  final String key,
                                  final Fragment targetFragment) {
        // Nothing is committed here; the crop opens on the next back-stack change through
        // handlePendingRedirect, after any pending entries checked before it.
        final GalleryParameters parameters = new GalleryParameters(null, null, GalleryMode.SINGLE_DAY, null, false, false, null, false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read());
        pendingSingleDayCrop = new PendingSingleDayCrop(parameters, cropItem, key, targetFragment, CropActivity.CropMode.CROP_ONE_AND_RETURN);
    }

    /* Personal Dates List */

    public void showCalendarWelsaVioListLocal(final boolean checkoutBackState) {
        final PersonalDatesFragment calendarDateList = new PersonalDatesFragment();
        calendarDateList.setOptions(checkoutBackState, false);
        pushScreen(calendarDateList, "CALENDAR_PERSONAL_DATE_LIST");
    }

    /* Personal Date Form */

    public void showAddWelsaVio(final Fragment fragment, final String displayDate, final boolean needEdit) {
        if (needEdit) {
            // needEdit chooses between the edit and add variants; both push the same screen name
            // with the given fragment as target.
            showAddWelsaVioEdit(fragment, displayDate);
        } else {
            showAddWelsaVioForm(fragment, displayDate);
        }
    }

    public void showCalendarPreview() {
        showCalendarPreviewFor(null);
    }

    public void showAddWelsaVioForm(Fragment fragment, String displayDate) {
        final WelsaVioFragment form = new WelsaVioFragment();
        form.setDateArguments(displayDate, false);
        form.setTargetFragment(fragment, 0);
        pushScreen(form, "CALENDAR_ADD_PERSONAL_DATE");
    }

    /* Personal Date Edit */

    public void showAddWelsaVioEdit(final Fragment fragment, final String displayDate) {
        final WelsaVioFragment edit = new WelsaVioFragment();
        edit.setDateArguments(displayDate, false);
        edit.setTargetFragment(fragment, 0);
        pushScreen(edit, "CALENDAR_ADD_PERSONAL_DATE");
    }

    /* Personal Date */

    public void returnCalendarData(final Fragment fragment, final CalendarDay data) {
        // The date is handed to the list before the pop is queued, so the list holds it when it
        // comes back on top.
        final Fragment target = fragment.getTargetFragment();
        if (target instanceof PersonalDatesFragment) {
            final PersonalDatesFragment add = (PersonalDatesFragment)target;
            add.setPendingDate(data);
        }
        fragmentManager.popBackStack();
    }

    /* Calendar Preview */

    public void showCalendarPreviewFor(final String sourceKey) {
        final CalendarPreviewFragment calendarPreview = new CalendarPreviewFragment();
        calendarPreview.setCalendarToken(sourceKey);
        // A source key marks the basket preview; both names enter full-window mode, and only the
        // plain preview counts as a calendar screen.
        pushScreen(calendarPreview, sourceKey != null ? "CALENDAR_BASKET_PREVIEW" : "CALENDAR_PREVIEW");
    }

    /* Calendar Checkout */

    public void showCalendarCheckout() {
        final LupaApplication lupaApp = mainActivity.getLupaApplication();
        final AccountTools accountTools = lupaApp.getAccountTools();
        // Guests log in first with the CALENDAR_CHECKOUT redirect; completeLogin then starts the
        // checkout.
        if (accountTools.isGuest()) {
            loginRedirect = LoginRedirect.CALENDAR_CHECKOUT;
            showLogin(false);
        } else {
            mainActivity.startCalendarCheckout();
        }
    }

    /* Request Screen */

    public void showRequestScreen(final Fragment target, final int targetRequestCode,
                                  final String title, final String message,
                                  final String yesText) {
        // A request screen without a cancel button text (noText null).
        showRequestScreenFull(target, targetRequestCode, title, message, yesText, null);
    }

    public void showRequestScreenFull(final Fragment target,
                                      final int targetRequestCode,
                                      final String title,
                                      final String message, final String yesText,
                                      final String noText) {
        final RequestDialog request = new RequestDialog();
        request.init(title, message, yesText, noText);
        // The target and request code come back in handleRequestResult and handleRequestCancel;
        // code 0 is reserved for the exit dialog.
        request.setTargetFragment(target, targetRequestCode);
        request.show(fragmentManager, null);
    }

    public void handleRequestResult(RequestDialog request) {
        final int targetCode = request.getTargetRequestCode();
        // Example: a dialog opened with code 5 calls onRequestConfirmed(5) on its target; the exit
        // dialog (code 0) finishes the activity instead.
        if (targetCode == 0) {
            mainActivity.finish();
        } else {
            final Fragment target = request.getTargetFragment();
            if (target instanceof RequestDialog.Listener) {
                final RequestDialog.Listener result = (RequestDialog.Listener)target;
                result.onRequestConfirmed(targetCode);
            }
        }
        // Dismissed only while attached, so a result that arrives after the dialog has gone does
        // not dismiss it again.
        if (request.isAdded()) {
            request.dismiss();
        }
    }

    public void handleRequestCancel(RequestDialog request) {
        final int targetCode = request.getTargetRequestCode();
        // Cancelling the exit dialog (code 0) only dismisses it.
        if (targetCode != 0) {
            final Fragment target = request.getTargetFragment();
            if (target instanceof RequestDialog.Listener) {
                final RequestDialog.Listener result = (RequestDialog.Listener)target;
                result.onRequestCancelled(targetCode);
            }
        }
        if (request.isAdded()) {
            request.dismiss();
        }
    }

    /**
     * updateScreenState runs first so currentScreen names the top entry before any pending
     * redirect pushes a new screen, and the shown screen's app bar is set again for that name (the
     * screen resumed under the old one). The pending launch runs only when no redirect was handled
     * and the top screen is ALBUM_LIST, or NEW_ALBUM, where a user without albums starts.
     */
    @Override
    public void onBackStackChanged() {
        // Runs first, so currentScreen names the new top entry before any pending screen is
        // pushed.
        updateScreenState();
        refreshAppBar();
        // photos added to an album whose start screen was under the gallery: the album's image list, in upload mode, takes that screen's place
        if (photosAdded && currentScreen.equals("IMAGE_LIST_EMPTY")) {
            final int stackCount = fragmentManager.getBackStackEntryCount();
            // a start screen over the album's image list (its "+"): that list comes back, not a second one above it
            if (stackCount > 1 && "IMAGE_LIST".equals(fragmentManager.getBackStackEntryAt(stackCount - 2).getName())) {
                // Example: [ALBUM_LIST, IMAGE_LIST, IMAGE_LIST_EMPTY] pops back to IMAGE_LIST.
                goBack();
            } else {
                // The start screen's arguments must carry ARG_ALBUM_PARAMETERS. showPendingGallery
                // queues a pop and sets the pending album, which handlePendingRedirect below opens
                // in this same call, so the pop and the image list's push are queued one after the
                // other.
                showPendingGallery(((AlbumParameters) currentFragment().getArguments().getSerializable("ARG_ALBUM_PARAMETERS")).getEventToken());
            }
        }
        // Reset on every change, so the flag closeGallery sets applies only to the change its own
        // pop causes.
        photosAdded = false;

        final boolean handledPending = handlePendingRedirect();
        // When a pending screen was opened, the deep link waits for a later change that lands on a
        // qualifying screen.
        if (!handledPending && (orderListLeft || currentScreen.equals("ALBUM_LIST") || currentScreen.equals("NEW_ALBUM"))) {
            mainActivity.getDeepLink().processPending();
        }
        // Reset after use, so leaving the order list triggers the deep link check only once.
        orderListLeft = false;
    }

    public void updateScreenState() {
        final int stackCount = fragmentManager.getBackStackEntryCount();
        // An empty stack gives the empty name.
        String screenName = "";
        if (stackCount > 0) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(stackCount - 1);
            screenName = entry.getName();
        }

        // The old name is kept for the checkout and calendar comparisons below.
        final String oldState = currentScreen;
        currentScreen = screenName;
        Log.d("ScreenManager", "Screen change " + oldState + "->" + currentScreen);

        // update screen orientation if needed
        final Fragment currentFragment = currentFragment();
        // An OrientationLock fragment maps PORTRAIT to portrait and LANDSCAPE to sensor landscape;
        // any other value, including null, falls back to portrait. Fragments without the lock are
        // always portrait.
        if (currentFragment instanceof OrientationLock) {
            final OrientationLock lock = (OrientationLock)currentFragment;
            OrientationLock.Orientation orientation = lock.getOrientation();
            int androidOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (orientation == OrientationLock.Orientation.PORTRAIT) {
                androidOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orientation == OrientationLock.Orientation.LANDSCAPE) {
                androidOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else {
                androidOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            mainActivity.setRequestedOrientation(androidOrientation);
        } else {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        boolean fullscreen = false;
        if (currentFragment instanceof OrientationAware) {
            final OrientationAware aware = (OrientationAware)currentFragment;
            fullscreen = aware.isFullScreen();
        }

        if (fullscreen) {
            mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Full-window mode covers everything stacked on a login root, and otherwise only the
        // listed viewer, notice, terms and editor screens.
        boolean fullWindow = false;
        if (stackCount > 0) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
            final String tag = entry.getName();
            if (tag.equals("LOGIN")) {
                fullWindow = true;
            } else if (currentScreen.equals("FLIPBOOK") ||
                    currentScreen.equals("FLIPBOOK_BASKET_PREVIEW") ||
                    currentScreen.equals("CALENDAR_PREVIEW") ||
                    currentScreen.equals("CALENDAR_BASKET_PREVIEW") ||
                    currentScreen.equals("LEGAL_NOTICE") ||
                    currentScreen.equals("TERMS_OF_USE_NO_MENU") ||
                    currentScreen.equals("PAGES_EDIT")) {
                fullWindow = true;
            }
        }
        if (fullWindow) {
            mainActivity.enterFullWindowMode();
        } else {
            mainActivity.exitFullWindowMode();
        }

        // The same names as isMenuLocked; changing one list without the other would let the menu
        // and drawer disagree.
        if (currentScreen.equals("SPLASH") ||
            currentScreen.equals("BACK_STATE_SELECT_ALBUM_CALENDAR") ||
            currentScreen.equals("LOGIN") ||
            currentScreen.equals("LEGAL_NOTICE") ||
            currentScreen.equals("PAGES_EDIT")) {
            mainActivity.lockDrawer();
        } else {
            mainActivity.unlockDrawer();
        }

        if (currentScreen.equals("CHECKOUT")) {
            mainActivity.onCheckoutShown();
        }

        // Leaving the checkout, by back or by a new screen, calls startBasketIfNeeded.
        if (oldState.equals("CHECKOUT")) {
            mainActivity.startBasketIfNeeded();
        }

        // currentIsCalendar holds whether the previous screen was a calendar one; the menu is
        // refreshed only when that flips. Example: CALENDAR_SETUP to ALBUM_LIST refreshes,
        // ALBUM_LIST to IMAGE_LIST does not.
        final boolean currentIsCalendar = isCalendarScreenName(oldState);
        if (isCalendarScreen() != currentIsCalendar) {
            mainActivity.refreshMenu();
        }

        // One entry means the root alone, so this checks only the root's name before the menu
        // fragment is updated.
        if (stackCount == 1 && !hasCalendarScreenInStack()) {
            mainActivity.menuFragment.updateMenu();
        }

        notifyFragmentsResumed();
    }

    // Returns the current Fragment
    public Fragment currentFragment() {
        final int stackCount = fragmentManager.getBackStackEntryCount();
        // Returns null when the stack is empty.
        return stackCount > 0 ? fragmentManager.findFragmentByTag("FRAGMENT_SCREEN") : null;
    }

    /**
     * Returns the name of the top entry, the same one updateScreenState stores in currentScreen;
     * empty when the stack is empty.
     */
    public String previousScreenName() {
        final int stackCount = fragmentManager.getBackStackEntryCount();

        String screenName = "";
        if (stackCount > 0) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(stackCount - 1);
            screenName = entry.getName();
        }

        return screenName;
    }

    /**
     * Read from the top entry, so it is true while any of the four Google gallery or image screens
     * is on top.
     */
    public boolean isGoogleGalleryScreen() {
        final String name = previousScreenName();
        return name.equals("GOOGLE_GALLERY_ALBUM") ||
               name.equals("GOOGLE_IMAGES_ALBUM") ||
               name.equals("CALENDAR_GOOGLE_GALLERY_ALBUM") ||
               name.equals("CALENDAR_GOOGLE_IMAGES_ALBUM");
    }

    public boolean isCalendarScreen() {
        return isCalendarScreenName(previousScreenName());
    }

    public boolean isCheckoutScreen() {
        return "CHECKOUT".equals(previousScreenName());
    }

    public boolean isLoginFlowScreen() {
        boolean loginFlowScreen = false;
        final String name = previousScreenName();
        // The empty name counts as a login-flow screen, so a check made before the first commit
        // treats the app as still starting.
        if (name.isEmpty() ||
            "SPLASH".equals(name) ||
            "LOGIN".equals(name) ||
            "FORGOT_PASSWORD".equals(name) ||
            "ACCOUNT_REGISTER".equals(name)) {
            loginFlowScreen = true;
        }
        return loginFlowScreen;
    }

    public void popToAlbumList() {
        // Example: [ALBUM_LIST, IMAGE_LIST, CROP_ALBUM] pops down to ALBUM_LIST and keeps it,
        // since flag 0 is not inclusive; a stack without ALBUM_LIST is replaced by a new list.
        int index = fragmentManager.getBackStackEntryCount() - 1;
        for ( ; index >= 0; index--) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
            if (entry.getName().equals("ALBUM_LIST")) {
                fragmentManager.popBackStack(entry.getId(), 0);
                break;
            }
        }
        // index reaches -1 only when no entry matched, which includes an empty stack.
        if (index == -1) {
            showAlbumList(false, false, true);
        }
    }

    // Pops back to the topmost entry whose name is not in the given list,
    // or shows the album list when there is none
    private void popBackStackOutsideList(final ArrayList<String> screens) {
        // Example: with albumScreens and [ALBUM_LIST, IMAGE_LIST, GALLERY_ALBUM,
        // GALLERY_IMAGES_ALBUM], the walk stops at IMAGE_LIST and pops the two entries above it,
        // leaving IMAGE_LIST on top.
        int index = fragmentManager.getBackStackEntryCount() - 1;
        for ( ; index >= 0; index--) {
            boolean listScreen = false;
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
            String tag = entry.getName();
            for (String screen : screens) {
                if (screen.equals(tag)) {
                    listScreen = true;
                    break;
                }
            }
            if (!listScreen) {
                fragmentManager.popBackStack(entry.getId(), 0);
                break;
            }
        }
        // Reached when every entry was in the list or the stack was empty; the album list then
        // replaces the stack.
        if (index == -1) {
            showAlbumList(false, false, true);
        }
    }

    private boolean isCalendarScreenName(final String name) {
        // CALENDAR_BASKET_PREVIEW is not listed, so the basket preview does not count as a
        // calendar screen for the menu; name must be non-null.
        return
                name.equals("CALENDAR_SELECT_FORMAT") ||
                name.equals("CALENDAR_SELECT_SKIN") ||
                name.equals("CALENDAR_SETUP") ||
                name.equals("CALENDAR_GALLERY_ALBUM") ||
                name.equals("CALENDAR_GALLERY_IMAGES_ALBUM") ||
                name.equals("CALENDAR_GOOGLE_GALLERY_ALBUM") ||
                name.equals("CALENDAR_GOOGLE_IMAGES_ALBUM") ||
                name.equals("CALENDAR_UPLOAD_SUMMARY") ||
                name.equals("CALENDAR_CROP") ||
                name.equals("CALENDAR_PERSONAL_DATE_LIST") ||
                name.equals("CALENDAR_ADD_PERSONAL_DATE") ||
                name.equals("CALENDAR_PREVIEW");
    }

    private boolean hasCalendarScreenInStack() {
        // Walks from the top down and stops at the first calendar name.
        int index = fragmentManager.getBackStackEntryCount() - 1;
        for ( ; index >= 0; index--) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(index);
            String tag = entry.getName();
            if (isCalendarScreenName(tag)) {
                return true;
            }
        }
        return false;
    }

    private void notifyFragmentsResumed() {
        // getFragments lists every fragment this manager holds, dialogs shown through it included,
        // so a ResumeListener hears this on each change while it is held, not only when it becomes
        // top.
        final List<Fragment> fragments = fragmentManager.getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof ResumeListener) {
                final ResumeListener listener = (ResumeListener)fragment;
                listener.onResumed();
            }
        }
    }

    /**
     * Opens at most one pending screen per call, in this fixed order, and clears it. Each show
     * commits, so the change from that commit handles the next pending screen.
     */
    private boolean handlePendingRedirect() {
        boolean handled = false;

        if (pendingGalleryAlbum != null) {
            showImageList(pendingGalleryAlbum.albumId, pendingGalleryAlbum.showImages);
            pendingGalleryAlbum = null;
            handled = true;
        } else if (pendingEmptyAlbum != null) {
            showEmptyImageList(pendingEmptyAlbum.parameters);
            pendingEmptyAlbum = null;
            handled = true;
        } else if (pendingGalleryTarget != null) {
            showGallery(pendingGalleryTarget.targetFragment, pendingGalleryTarget.parameters);
            pendingGalleryTarget = null;
            handled = true;
        } else if (pendingAlbumProcess != null) {
            showAlbumProcess(pendingAlbumProcess.first, pendingAlbumProcess.second, pendingAlbumProcess.third,
                    pendingAlbumProcess.fourth, pendingAlbumProcess.isNew);
            pendingAlbumProcess = null;
            handled = true;
        } else if (pendingShare != null) {
            showShareUserList(pendingShare.shareId);
            pendingShare = null;
            handled = true;
        } else if (pendingPersonalInfo) {
            // Each flag is reset before its show method runs, so the screen opens only once.
            pendingPersonalInfo = false;
            showPersonalInformation();
            handled = true;
        } else if (pendingInviteCode) {
            pendingInviteCode = false;
            showInviteCode();
            handled = true;
        } else if (pendingFlipbook != null) {
            showFlipbookOrPreview(pendingFlipbook.flipbookId, pendingFlipbook.basketPreview);
            pendingFlipbook = null;
            handled = true;
        } else if (pendingSingleDayCrop != null) {
            showCropActivity(pendingSingleDayCrop.parameters, pendingSingleDayCrop.cropInfo,
                    pendingSingleDayCrop.sourceKey, pendingSingleDayCrop.targetFragment, pendingSingleDayCrop.cropMode);
            pendingSingleDayCrop = null;
            handled = true;
        } else if (pendingCalendarGallery != null) {
            // No images fragment exists for a calendar summary opened this way, so its target is
            // null.
            showUploadSummary(pendingCalendarGallery.parameters, pendingCalendarGallery.files, pendingCalendarGallery.key,
                    null);
            pendingCalendarGallery = null;
            handled = true;
        } else if (pendingAlbumToken != null) {
            // The checkout for a guest's album opens over the album list that completeLogin set
            // up.
            showCheckout(pendingAlbumToken);
            pendingAlbumToken = null;
            handled = true;
        } else if (pendingPostcard != null) {
            showPostcardBackState(pendingPostcard.eventToken, pendingPostcard.imageId);
            pendingPostcard = null;
            handled = true;
        }

        return handled;
    }


    /* Screens as the callers name them */

    /**
     * The album process of an album known only by its token; every step is still to be chosen.
     */
    private static AlbumProcessParams processParams(final String eventToken) {
        return new AlbumProcessParams(eventToken, null, null, 0, null, null, null, null, false, false, null,
                true, false, null, null, 0, null, null, false, null);
    }

    /**
     * Sets the window's soft input mode from the top screen's flags.
     */
    public interface ScreenFlagsProvider {
        default int getWindowFlags() {
            // Screens that do not override it ask for the window to resize for the soft keyboard.
            return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
    }

    /**
     * A screen with a next action on the app bar.
     */
    public interface ActionListener {
        void onNextClick();
    }

    /**
     * A screen told when its app bar item is enabled.
     */
    public interface ViewListener {
        void onMenuItemEnabled(MenuItem item);
    }

    /**
     * A screen that hosts the page editor.
     */
    public interface EditorHost {
    }

    /**
     * A screen that may run in landscape.
     */
    public interface LandscapeHost {
        boolean isLandscape();
    }

    /**
     * Passed by callers of showAlbum(Album, AlbumParameters, ...) as its animation.
     */
    public enum TransitionAnimationKind {
        NONE,
        FLIP
    }

    /**
     * Error screen built during the splash. showNextScreen replaces the stack with it, and
     * isCustomErrorScheduled reports it until then.
     */
    private BaseFragment pendingCustomError;

    public BaseFragment getCurrentFragment() {
        final Fragment fragment = currentFragment();
        // null when no screen is up or the top screen is not a BaseFragment; refreshAppBar relies
        // on that check.
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    /**
     * The screen that flows (basket, logs) run on.
     */
    public BaseFragment getFlowContext() {
        return getCurrentFragment();
    }

    public BaseFragment getFlowHost() {
        return getFlowContext();
    }

    public String getCurrentScreenName() {
        return currentScreen;
    }

    public String getTopBackStack(final boolean withCount) {
        // Example: with three entries and IMAGE_LIST on top, withCount gives "IMAGE_LIST#3".
        return withCount ? previousScreenName() + "#" + fragmentManager.getBackStackEntryCount() : previousScreenName();
    }

    public void goBack() {
        // Queues a single pop; the screen beneath and currentScreen update only when
        // onBackStackChanged runs.
        fragmentManager.popBackStack();
    }

    public void popScreen() {
        goBack();
    }

    public void closeScreen() {
        goBack();
    }

    public void exit(final boolean confirm) {
        // confirm true goes through handleBackPressed, which asks first only when the root screen
        // is on top and otherwise pops; false finishes at once.
        if (confirm) {
            handleBackPressed();
        } else {
            mainActivity.finish();
        }
    }

    public void refresh(final boolean recreate) {
        // Recreation rebuilds the activity; otherwise only the screen state is recomputed from the
        // current stack.
        if (recreate) {
            mainActivity.recreate();
        } else {
            updateScreenState();
        }
    }

    public void refreshOrientation() {
        updateScreenState();
    }

    public void refreshAppBar() {
        final BaseFragment fragment = getCurrentFragment();
        // Runs on every back-stack change, so the screen that comes back on top after a pop
        // redraws its navigation button.
        if (fragment != null) {
            fragment.updateNavigationButton(fragment.getView());
        }
    }

    public void dismissOverlays() {
        mainActivity.closeDrawer();
    }

    /* Start */

    public void showMainScreen(final boolean replaceScreen) {
        showMainScreen();
    }

    public void showHomeScreen() {
        showMainScreen();
    }

    public void showHome() {
        // Unlike showMainScreen, makes the album list the root without checking for a logged-out
        // user, and with allowClick true.
        showAlbumList(true, true, true);
    }

    public boolean isInStartScreen() {
        // True on the splash and on the product chooser that showBackSelectAlbumCalendar makes the
        // root.
        return isSplash() || currentScreen.equals("BACK_STATE_SELECT_ALBUM_CALENDAR");
    }

    public boolean isStartScreenMessageShown() {
        return currentFragment() instanceof ErrorMessageFragment;
    }

    public boolean isInOrderListScreen() {
        return currentScreen.equals("ORDER_LIST");
    }

    /** Set as the order list is left for a deferred link; onBackStackChanged runs it on the screen the list closed to. */
    private boolean orderListLeft;

    public void leaveOrderListScreen() {
        // The flag is set before the pop is queued, so the change that pop causes sees it.
        orderListLeft = true;
        goBack();
    }

    /* Errors */

    public boolean isShowingCustomError() {
        return currentScreen.equals("CUSTOM_ERROR");
    }

    public boolean isInCustomErrorState() {
        // True while the error screen is on top or while one is held for after the splash.
        return isShowingCustomError() || isCustomErrorScheduled();
    }

    public boolean isInErrorState() {
        return isInCustomErrorState();
    }

    public boolean isCustomErrorScheduled() {
        return pendingCustomError != null;
    }

    /**
     * During the splash the error waits until the splash hands over; otherwise it is shown now.
     */
    public void showCustomError(final ProtocolErrorCustomMessage message, final String tag) {
        final ErrorMessageFragment error = new ErrorMessageFragment();
        // The fragment is told whether it was built during the splash.
        error.setMessageArgs(message, isSplash());
        Log.d("ScreenManager", "showCustomError: " + tag);
        if (isSplash()) {
            pendingCustomError = error;
        } else {
            pushScreen(error, "CUSTOM_ERROR");
        }
    }

    /* Account */

    /**
     * After a login the screen the login was opened for is shown: where names it, or else this
     * manager's own redirect (share, invite code, ...), which completeLogin follows; without one,
     * the start screen: the calendar chooser, or as the splash goes on, the album list or (no
     * album yet) a new album.
     */
    public void onLoggedIn(final boolean newUser, final il.co.eltevik.lupagroupa.account.LoginRedirect where) {
        if (where == null || where.getRedirectType() == null) {
            if (loginRedirect != null) {
                final app.settings.AppSettings settings = mainActivity.getLupaApplication().getSettings();
                // The stored session fills completeLogin's fields: the email goes in as the
                // gallery, the user id as the subgallery name, and no alert is asked for.
                completeLogin(settings.getToken(), settings.getUserName(), settings.getUserEmail(), settings.getUserId(), settings.getAccountType(), false);
                return;
            }
            if (mainActivity.getLupaApplication().getAccountTools().isCalendarEnabled()) {
                showStartScreen();
            } else {
                mainActivity.checkBookExists(true, where);
            }
            return;
        }
        // Each case other than the calendar ones makes the album list the root and pushes the
        // target over it, both queued in order; the calendar cases make the format chooser the
        // root.
        switch (where.getRedirectType()) {
            case ALBUM_CHECKOUT:
                showAlbumList(true, true, true);
                openCart(where.getEventToken());
                break;
            case ALBUM_CREATE:
                showAlbumList(true, true, true);
                openProduct(where.getAlbumType(), where.getAlbumName(), true, false);
                break;
            case BOOK_EDITOR:
                showAlbumList(true, true, true);
                // A random UUID names the edit-cache item, so no earlier cache item id is reused.
                openAlbumEditor(java.util.UUID.randomUUID().toString(), where.getEventToken(), 0);
                break;
            case THEMES:
                showAlbumList(true, true, true);
                showFlipbook(where.getEventToken(), false);
                break;
            case FRIEND_INVITE:
            case FRIEND_REQUEST:
                showAlbumList(true, true, true);
                openAlbum(where.getEventToken());
                break;
            case CALENDAR_CHECKOUT:
            case CALENDAR_CREATE:
                showCalendarSelectFormat(true);
                break;
            case PERSONAL_INFORMATION:
                showAlbumList(true, true, true);
                showPersonalInformation();
                break;
            case POSTCARD_CAMPAIGN:
                showAlbumList(true, true, true);
                showPostcardBackState(where.getEventToken(), where.getImageId());
                break;
        }
    }

    public void showSignIn() {
        clearRedirectAndShowLogin();
    }

    /** The basket asks a guest to sign in first; signed in (onLoggedIn), the basket opens on the album. */
    public void openSignIn(final String albumId) {
        // The redirect is carried by the login fragment, not by this manager, and onLoggedIn's
        // ALBUM_CHECKOUT case opens the basket for this album.
        showLogin(false, new il.co.eltevik.lupagroupa.account.LoginRedirect.LoginRedirectFactory().createAlbumCheckout(albumId));
    }

    /**
     * A guest goes on without an account: to the album list or a new album, as the server's answer
     * on the user's albums says. With no session (after Log out) it first gets an anonymous one, as the splash does.
     */
    public void continueWithoutLogin(final il.co.eltevik.lupagroupa.account.LoginRedirect where) {
        final LupaApplication app = mainActivity.getLupaApplication();
        if (!android.text.TextUtils.isEmpty(app.getSettings().getToken())) {
            mainActivity.checkBookExists(true, where);
            return;
        }
        mainActivity.requestWithLoader(true, ErrorUIType.TOAST, RequestType.GET_DATA,
                app.getProtocol().anonymousLogin().subscribeOn(app.getIoScheduler()), null, null)
                .doOnSuccess(response -> {
                    app.getSettings().saveAccountInfo(response.getPayload().getToken(), response.getPayload().getMasterId(), "", "", "", true, AccountType.LUPA);
                    app.getProtocol().setToken(response.getPayload().getToken());
                    mainActivity.refreshMenu();
                    mainActivity.checkBookExists(true, where);
                })
                .subscribe();
    }

    public void openPasswordReset(final String login) {
        showForgotPassword(login);
    }

    public void exitForgotPassword() {
        popBackStackForgot();
    }

    public void showFamily() {
        showPersonalInformation();
    }

    public void exitPersonalInfo() {
        popBackStackAccount();
    }

    public void openChangePassword() {
        showChangePassword();
    }

    public void openSendSms() {
        // An empty smsto: URI opens a messaging app with no recipient; openIntent logs instead of
        // throwing when no app can handle it.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        openIntent(intent);
    }

    public void showLicense() {
        showTermsOfUse(false);
    }

    public void openLicenseDetails() {
        showTermsOfUse(true);
    }

    public void showAbout() {
        showTermsOfUse(false);
    }

    public void showHelp() {
        new InAppInfoDialog(mainActivity).show();
    }

    /** Google Photos' sign-in, from its albums: the gallery sources under them run it and open the new account's albums. */
    public void showGoogleSignIn() {
        // The pop runs at once, so currentFragment is the screen beneath. That screen must be a
        // GallerySourceFragment, or the cast throws.
        fragmentManager.popBackStackImmediate();
        ((GallerySourceFragment) currentFragment()).startGooglePhotosLogin();
    }

    /* Links */

    /**
     * Opens the uri outside the app; titleId and tag only name the request in the log.
     */
    public void openUri(final String uri, final int titleId, final String tag) {
        Log.d("ScreenManager", "openUri: " + tag + " " + uri);
        // A null or empty link is logged above and then ignored.
        if (uri == null || uri.isEmpty()) {
            return;
        }
        openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public void showCustomDialog(final String uri, final int titleId, final String tag) {
        openUri(uri, titleId, tag);
    }

    public void openExternalLink(final String uri, final int titleId, final String tag) {
        openUri(uri, titleId, tag);
    }

    public void openWebPage(final String uri, final int titleId, final String tag) {
        openUri(uri, titleId, tag);
    }

    private void openIntent(final Intent intent) {
        try {
            // Without a matching app, startActivity throws ActivityNotFoundException; it is logged
            // and the current screen stays.
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("ScreenManager", "no activity for " + intent);
        }
    }

    /* Products */

    public void showProducts(final ProductType productType) {
        final PriceCalculatorFragment priceList = new PriceCalculatorFragment();
        priceList.setProductType(productType);
        // Uses the price calculator's screen name, so code that checks names sees it as
        // PRICE_CALCULATOR.
        pushScreen(priceList, "PRICE_CALCULATOR");
    }

    public void showProductsForAlbum(final String albumId) {
        final ChooseProductFragment chooser = new ChooseProductFragment();
        chooser.setChooserArguments(false, null, false);
        pushScreen(chooser, "CHOOSE_PRODUCT");
    }

    public void startNewProduct(final String initialCardId) {
        final ChooseProductFragment chooser = new ChooseProductFragment();
        chooser.setChooserArguments(false, initialCardId, false);
        pushScreen(chooser, "CHOOSE_PRODUCT");
    }

    public void processSharedImages(final ArrayList<Uri> images) {
        final AlbumChooseFragment chooser = new AlbumChooseFragment();
        // The shared images go to the album chooser pushed over the current screen.
        chooser.setImageUris(images);
        pushScreen(chooser, "ALBUM_CHOOSE");
    }

    public void showUploadImages(final ArrayList<Uri> images) {
        processSharedImages(images);
    }

    /** Shared images that go on to a new product: kept until its album opens (openAlbum from the share). */
    private ArrayList<Uri> sharedImages;

    public void continueWithImages(final ArrayList<Uri> images) {
        // The images wait in sharedImages until openAlbum with fromShareImages true hands them to
        // the new album's gallery; the chooser's third flag is true only on this path.
        sharedImages = images;
        final ChooseProductFragment chooser = new ChooseProductFragment();
        chooser.setChooserArguments(false, null, true);
        pushScreen(chooser, "CHOOSE_PRODUCT");
    }

    public void openProduct(final String albumType, final boolean push, final boolean fromShareImages) {
        openProduct(albumType, null, push, fromShareImages);
    }

    /** albumName: the name already typed (a login on the way keeps it). */
    private void openProduct(final String albumType, final String albumName, final boolean push, final boolean fromShareImages) {
        final CreateAlbumFragment createAlbum = new CreateAlbumFragment();
        createAlbum.setAlbumArguments(CreateAlbumFragment.Source.CHOOSE_PRODUCT, albumType, albumName, false, fromShareImages);
        // push keeps the caller below the new-album screen; otherwise the new-album screen becomes
        // the root.
        if (push) {
            pushScreen(createAlbum, "NEW_ALBUM");
        } else {
            replaceScreen(createAlbum, "NEW_ALBUM");
        }
    }

    public void startNewAlbum(final String albumType) {
        final CreateAlbumFragment createAlbum = new CreateAlbumFragment();
        // A deep-link album of the given type, with no preset name.
        createAlbum.setAlbumArguments(CreateAlbumFragment.Source.DEEP_LINK, albumType, null, false, false);
        pushScreen(createAlbum, "NEW_ALBUM");
    }

    public void openCalendar() {
        showCalendarSelectFormat(false);
    }

    public void startNewCalendar() {
        showCalendarSelectFormat(false);
    }

    public void showPresentDialog(final PresentDialogData data) {
        final PresentDialogFragment dialog = new PresentDialogFragment();
        dialog.setData(data);
        dialog.show(fragmentManager, null);
    }

    /* Albums */

    public void showAlbums(final AlbumFilter filter) {
        final AlbumListFragment albumList = new AlbumListFragment();
        albumList.init(true, true);
        albumList.setFilter(filter);
        // Always replaces the stack, so a filtered list becomes the root.
        replaceScreen(albumList, "ALBUM_LIST");
    }

    public void showAlbumList(final AlbumFilter filter, final il.co.eltevik.lupagroupa.account.LoginRedirect where) {
        // A null filter falls back to FILTER_ALL.
        showAlbums(filter != null ? filter : AlbumFilter.FILTER_ALL);
    }

    /** A guest who went on without the login a new album asked for finds its type and typed name again. */
    public void showCreateAlbum(final boolean replace, final il.co.eltevik.lupagroupa.account.LoginRedirect where) {
        // Example: an ALBUM_CREATE redirect with type T and name N opens the new-album screen
        // filled in with both; any other redirect, or none, opens a REGULAR album with no name.
        final boolean create = where != null && where.getRedirectType() == il.co.eltevik.lupagroupa.account.LoginRedirect.RedirectType.ALBUM_CREATE;
        openProduct(create ? where.getAlbumType() : il.co.eltevik.lupagroupa.album.AlbumType.REGULAR.name(), create ? where.getAlbumName() : null,
                !replace, false);
    }

    public void showEventImages(final String eventToken) {
        openAlbum(eventToken);
    }

    public void showEvent(final String eventToken) {
        openAlbum(eventToken);
    }

    public void openEvent(final String eventToken) {
        openAlbum(eventToken);
    }

    /**
     * The process screen's album, its book made, opens over the album list, as showFlipbookScreen
     * opens the book: the set-up and process screens of the closed album leave the stack.
     */
    public void openAlbum(final String eventToken) {
        if (currentScreen.equals("ALBUM_PROCESS")) {
            popToAlbumList();
            // The pending album is set after the pop is queued; the change from that pop opens the
            // image list over the album list.
            pendingGalleryAlbum = new PendingGalleryAlbum(eventToken, false);
            return;
        }
        openAlbum(eventToken, false, null);
    }

    public void openAlbum(final String eventToken, final boolean reopened, final Album album) {
        final ImageListFragment imageList = new ImageListFragment();
        // The second putArgs value fills the slot that showImageList uses for uploadMode;
        // openImageList passes true there.
        imageList.putArgs(eventToken, reopened, album);
        pushScreen(imageList, "IMAGE_LIST");
    }

    public void openAlbum(final Album album) {
        final ImageListFragment imageList = new ImageListFragment();
        imageList.putArgs(album.getEventToken(), false, album);
        pushScreen(imageList, "IMAGE_LIST");
    }

    public void openImageList(final String eventToken, final Album album) {
        final ImageListFragment imageList = new ImageListFragment();
        imageList.putArgs(eventToken, true, album);
        pushScreen(imageList, "IMAGE_LIST");
    }

    public void showAlbum(final Album album) {
        openAlbum(album);
    }

    public void showAlbumDetails(final Album album) {
        openAlbum(album);
    }

    public void showAlbum(final AlbumParameters params) {
        showAlbum(params, false);
    }

    public void showAlbum(final AlbumParameters params, final boolean replace) {
        final AlbumStartFragment albumStart = new AlbumStartFragment();
        albumStart.createArguments(params);
        // With replace, the pop and the push are queued in that order, so the start screen takes
        // the top screen's place rather than stacking on it.
        if (replace) {
            // in the place of the screen that opens it (the image list), over the screens under that one
            fragmentManager.popBackStack();
        }
        pushScreen(albumStart, "IMAGE_LIST_EMPTY");
    }

    /**
     * Opens the album the start screen has just made, or the album list when there is none.
     */
    public void showAlbum(final Album album, final AlbumParameters params, final TransitionAnimationKind animation) {
        if (album != null) {
            openAlbum(album);
        } else if (params != null) {
            showAlbum(params, true);
        } else {
            showAlbumList(true, true, true);
        }
    }

    public void openAlbumImages(final AlbumParameters params) {
        showAlbum(params, false);
    }

    public void returnToAlbum() {
        goBack();
    }

    public void onAlbumNotFound() {
        popToAlbumList();
    }

    /**
     * An open album is closed for print with the choices its settings carry (fromAlbumSettings,
     * the one factory with isOpen set); a closed one only shows its book's progress (fromAlbum).
     */
    public void showCloseAlbum(final Album album) {
        startAlbumProcess(album.isOpen() ? AlbumProcessParams.fromAlbumSettings(album) : AlbumProcessParams.fromAlbum(album));
    }

    /**
     * An open album's book is set up before it closes: its format (with density and direction)
     * when none is fixed and its product has the step (the indicator's F), then its theme, then
     * its cover when the cover editor is on; a closed album, or one whose choices are all made,
     * goes to the process screen.
     */
    public void startAlbumProcess(final AlbumProcessParams params) {
        // Example: an open album with no format and an F in its indicator goes to format
        // selection; with a format but no theme it goes on to the direction step.
        if (params.isOpen() && android.text.TextUtils.isEmpty(params.getFormatId()) && params.getIndicatorDesc().contains("F")) {
            startFlow(params);
            return;
        }
        if (params.isOpen() && android.text.TextUtils.isEmpty(params.getThemeId())) {
            if (params.getIndicatorDesc().contains("R")) {
                // No format screen came before: the direction screen loads the catalog's directions.
                final BookDirectionsFragment bookDirections = new BookDirectionsFragment();
                bookDirections.putArguments(params, null);
                pushScreen(bookDirections, "BOOK_DIRECTIONS");
            } else {
                onBookDirectionSelected(params);
            }
            return;
        }
        // Reached with format and theme both set, or for a closed album; an open album whose cover
        // is unedited and whose cover editor mode is full opens the cover editor through
        // showNextScreen.
        if (params.isOpen() && !params.isCoverEdited()
                && il.co.eltevik.lupagroupa.album.AlbumCustomSettings.isFull(params.getCoverEditorMode())) {
            showNextScreen(null, params);
            return;
        }
        // Closed albums skip every set-up step and land here.
        final AlbumProcessFragment albumProcess = new AlbumProcessFragment();
        albumProcess.setParams(params);
        pushScreen(albumProcess, "ALBUM_PROCESS");
    }

    public boolean isShowingAlbum(final String eventToken) {
        final Fragment fragment = currentFragment();
        // False for a null token, for a top screen without arguments, and for any top screen that
        // is not an image list.
        return fragment instanceof ImageListFragment && fragment.getArguments() != null
                && eventToken != null && eventToken.equals(((ImageListFragment) fragment).getEventToken());
    }

    public boolean isInEditor() {
        return currentFragment() instanceof SpreadEditorFragment;
    }

    public void closeAlbum(final String eventToken) {
        // The token is not needed: the album closes by returning to the album list.
        popToAlbumList();
    }

    /** The user was removed from the album on show: the message says so and the album closes. */
    public void showAlbumRemoved(final String message, final String eventToken) {
        mainActivity.showShortMessage(message);
        closeAlbum(eventToken);
    }

    public void showJoinAlbum(final String eventToken, final String albumName, final String masterName, final boolean privateLink) {
        // The share-link screen takes the album and owner names and whether the link is private;
        // exitShareLink leaves it for the album list.
        final ShareLinkFragment shareLink = new ShareLinkFragment();
        shareLink.createArguments(eventToken, albumName, masterName, privateLink);
        pushScreen(shareLink, "SHARE_LINK");
    }

    /** The user has already asked to join the album: the request screen tells so again. */
    public void showAlreadyJoined(final String albumName, final String masterName) {
        showFriendRequested(albumName, masterName);
    }

    /** The album and owner names, and whether the user may already open it, come from the server. */
    public void openAppInvite(final String inviteToken) {
        mainActivity.loadAlbumAccess(inviteToken);
    }

    public void showImageGrid(final Fragment target, final String eventToken, final String albumName,
                              final String imageId, final boolean sortByImageDate) {
        final ImageGridFragment grid = new ImageGridFragment();
        // PREVIEW mode; openImagePreview returns the chosen id to the opener.
        grid.putGridArguments(AlbumImagesGridMode.PREVIEW, eventToken, albumName, imageId, sortByImageDate, null, 0, false);
        grid.setTargetFragment(target, 0);
        pushScreen(grid, "IMAGE_GRID");
    }

    public void openImagePicker(final Fragment target, final String eventToken, final ArrayList<String> lockedImages, final boolean isCover) {
        final ImageGridFragment grid = new ImageGridFragment();
        // ADD mode, with 1 in the slot where showPhotoReduction passes its count; openFlipImage
        // returns the pick to the opener.
        grid.putGridArguments(AlbumImagesGridMode.ADD, eventToken, null, null, false, lockedImages, 1, isCover);
        grid.setTargetFragment(target, 0);
        pushScreen(grid, "IMAGE_GRID");
    }

    public void openImageSelection(final Fragment target, final String eventToken, final ArrayList<String> lockedImages, final boolean isCover) {
        openImagePicker(target, eventToken, lockedImages, isCover);
    }

    /**
     * Hands the picked image to the screen that opened the grid, then leaves the grid.
     */
    public void openFlipImage(final ImageGridFragment grid, final FlipImageInfo info) {
        final Fragment target = grid.getTargetFragment();
        if (target instanceof CoverDesignsFragment) {
            ((CoverDesignsFragment) target).setPendingImage(info);
        } else if (target instanceof PageImageEditorFragment) {
            ((PageImageEditorFragment) target).setPendingInfo(info);
        } else if (target instanceof SpreadEditorFragment) {
            ((SpreadEditorFragment) target).setPendingImage(info, false);
        }
        goBack();
    }

    public void openImagePreview(final ImageGridFragment grid, final String imageId) {
        final Fragment target = grid.getTargetFragment();
        // An image-list opener receives the id to scroll to; any other opener only sees the grid
        // close.
        if (target instanceof ImageListFragment) {
            ((ImageListFragment) target).setPendingScrollId(imageId);
        }
        goBack();
    }

    /** The book format screen that asked for the reduction counts the deleted images off its own. */
    public void onImagesDeleted(final ImageGridFragment grid, final int count) {
        if (grid.getTargetFragment() instanceof AlbumFormatFragment) {
            ((AlbumFormatFragment) grid.getTargetFragment()).setOffsetCount(count);
        }
        goBack();
    }

    public void showImage(final Album album, final String imageId, final String imageText) {
        final PhotoEditorFragment photo = new PhotoEditorFragment();
        photo.setImageArgs(album, imageId, imageText);
        // The photo editor opens for one image of the album, with its text.
        pushScreen(photo, "PHOTO_EDITOR");
    }

    public void showPostcardCampaign(final String eventToken, final String imageId, final PostcardCampaignDialogData data) {
        showPostcardCampaignDialog(eventToken, imageId, data);
    }

    public void openPostcardCampaign(final PostcardCampaignDialog dialog, final String eventToken, final String imageId) {
        handlePostcardCampaign(dialog, eventToken, imageId);
    }

    public void closePostcardCampaignDialog(final PostcardCampaignDialog dialog) {
        dismissPostcardDialog(dialog);
    }

    public void closePostcardCampaign() {
        popBackStackPostcard();
    }

    /* Text pages */

    public void showEpilogPrologEditor(final String eventToken, final boolean isEpilog, final boolean hasOtherText, final boolean isClosed) {
        final EpilogPrologTextFragment text = new EpilogPrologTextFragment();
        text.setFragmentArgs(eventToken, isEpilog, hasOtherText, isClosed);
        // The text editor; showEpilogPrologPreview can later replace it with the preview.
        pushScreen(text, "EPILOG_PROLOG");
    }

    /**
     * The text page as the book prints it, in the book editor: the page given (the text editor's,
     * which it replaces) or, with none, the server's copy; Save sends it unless readOnly.
     */
    public void showEpilogPrologPreview(final String eventToken, final boolean isEpilog, final boolean hasOtherText,
                                        final EpilogProlog epilogProlog, final boolean replace, final boolean readOnly,
                                        final boolean isClosed) {
        final il.co.eltevik.lupagroupa.editor.BookEditorFragment preview = new il.co.eltevik.lupagroupa.editor.BookEditorFragment();
        preview.setTextPageArguments(eventToken, isEpilog, epilogProlog, readOnly);
        // With replace, the text editor is popped and the preview pushed, both queued in order, so
        // back from the preview skips the editor.
        if (replace) {
            fragmentManager.popBackStack();
        }
        pushScreen(preview, "EPILOG_PROLOG_PREVIEW");
    }

    public void goBack(final EpilogPrologTextFragment fragment, final String eventToken, final boolean reload) {
        goBack();
    }

    public void openTextItemEditor(final Fragment target, final int layoutId, final TextItem item, final TextSettings settings, final boolean isNew) {
        final TextEditorFragment editor = new TextEditorFragment();
        editor.newArguments(layoutId, item, settings, isNew);
        // The editor returns through updateTextItem to the target set here.
        editor.setTargetFragment(target, 0);
        pushScreen(editor, "TEXT_EDITOR");
    }

    public void updateTextItem(final TextEditorFragment editor, final int layoutId, final TextItem item, final boolean isDelete) {
        final Fragment target = editor.getTargetFragment();
        // Only a spread-editor target receives the change; any other target just sees the editor
        // close.
        if (target instanceof SpreadEditorFragment) {
            ((SpreadEditorFragment) target).setPendingText(layoutId, item, isDelete);
        }
        goBack();
    }

    /* Editor */

    public void openAlbumEditor(final String cacheItemId, final String eventToken, final int spreadIndex) {
        final il.co.eltevik.lupagroupa.editor.BookEditorFragment editor = new il.co.eltevik.lupagroupa.editor.BookEditorFragment();
        editor.setEditorArguments(cacheItemId, eventToken, spreadIndex);
        pushScreen(editor, "BOOK_EDITOR");
    }

    public void openEditor(final String cacheItemId, final String eventToken, final int spreadIndex) {
        openAlbumEditor(cacheItemId, eventToken, spreadIndex);
    }

    /** Leaves the spread editor; discarding its changes puts the book back as it was when the editor opened. */
    public void closeSpreadEditor(final String cacheItemId, final boolean discard) {
        if (discard) {
            // Either the checkpoint that showSpreadEditor saved is restored, or it is removed and
            // the edits stay.
            mainActivity.getPageEditCache().setCacheToCheckpoint(cacheItemId);
        } else {
            mainActivity.getPageEditCache().removeCheckpoint(cacheItemId);
        }
        goBack();
    }

    public void openTree(final BaseFragment fragment, final FlipBookTree tree, final boolean themesOnly) {
        final BookCoverEditorFragment cover = new BookCoverEditorFragment();
        cover.initArguments(AlbumProcessParams.fromFlipBookTree(tree), true, themesOnly);
        // The cover editor returns its image edits to the fragment given here.
        cover.setTargetFragment(fragment, 0);
        pushScreen(cover, "COVER_EDITOR");
    }

    public void openPageEditor(final BaseFragment fragment, final FlipBookTree tree) {
        openTree(fragment, tree, false);
    }

    public void openImageEditor(final Fragment target, final String eventToken, final FlipImageInfo info, final int minimumImageSize,
                                final boolean canDelete, final boolean isCover, final List<PageItemPercentRect> guides,
                                final ArrayList<String> lockedImages, final PageImageEditorFragment.DebugZoomArg debugZoom) {
        final PageImageEditorFragment editor = new PageImageEditorFragment();
        editor.populateArguments(eventToken, info, minimumImageSize, canDelete, isCover, guides, lockedImages, debugZoom);
        // Results return through returnImageEditResult to the target set here.
        editor.setTargetFragment(target, 0);
        pushScreen(editor, "PAGE_IMAGE_EDITOR");
    }

    public void openPageImageEditor(final Fragment target, final String eventToken, final FlipImageInfo info, final int minimumImageSize,
                                    final boolean canDelete, final boolean isCover, final List<PageItemPercentRect> guides,
                                    final ArrayList<String> lockedImages, final PageImageEditorFragment.DebugZoomArg debugZoom) {
        openImageEditor(target, eventToken, info, minimumImageSize, canDelete, isCover, guides, lockedImages, debugZoom);
    }

    /**
     * Hands the edited image back to the screen that opened the image editor, then leaves it.
     */
    public void returnImageEditResult(final PageImageEditorFragment editor, final FlipImageInfo info, final boolean isDelete) {
        final Fragment target = editor.getTargetFragment();
        if (target instanceof SpreadEditorFragment) {
            ((SpreadEditorFragment) target).setPendingImage(info, isDelete);
        } else if (target instanceof CoverDesignsFragment) {
            ((CoverDesignsFragment) target).setEditedImage(info);
        } else if (target instanceof BookCoverEditorFragment) {
            ((BookCoverEditorFragment) target).setPendingImageInfo(info);
        }
        goBack();
    }

    /* Covers and book configuration */

    public void openCoverDesigns(final BookCoverEditorFragment target, final AlbumProcessParams params, final ArrayList<FlipPage> covers,
                                 final double minimumResolutionRatio, final int selectedIndex, final int dpi, final int minDpi) {
        final CoverDesignsFragment designs = new CoverDesignsFragment();
        designs.putArgs(params, covers, minimumResolutionRatio, selectedIndex, dpi, minDpi);
        // The choice returns through onCoverDesignSelected to the cover editor set as target.
        designs.setTargetFragment(target, 0);
        pushScreen(designs, "COVER_DESIGNS");
    }

    public void openCoverThemes(final BookCoverEditorFragment target, final AlbumProcessParams params, final ArrayList<FlipPage> themes,
                                final int selectedIndex, final float aspectRatio) {
        final AlbumCoverThemesFragment coverThemes = new AlbumCoverThemesFragment();
        coverThemes.putArguments(params, themes, selectedIndex, aspectRatio);
        // The choice returns through onCoverThemeSelected to the cover editor set as target.
        coverThemes.setTargetFragment(target, 0);
        pushScreen(coverThemes, "COVER_THEMES");
    }

    public void onCoverDesignSelected(final CoverDesignsFragment designs, final int index) {
        final Fragment target = designs.getTargetFragment();
        if (target instanceof BookCoverEditorFragment) {
            ((BookCoverEditorFragment) target).setSelectedLayoutIndex(index);
        }
        goBack();
    }

    public void onCoverThemeSelected(final AlbumCoverThemesFragment coverThemes, final int index) {
        final Fragment target = coverThemes.getTargetFragment();
        if (target instanceof BookCoverEditorFragment) {
            ((BookCoverEditorFragment) target).setSelectedThemeIndex(index);
        }
        goBack();
    }

    public void onCoverApplied(final BookCoverEditorFragment cover, final String eventToken) {
        // Only leaves the cover editor; nothing is handed back here.
        goBack();
    }

    public void onCoverEdited(final AlbumProcessParams params) {
        // Enters startAlbumProcess again with the edited params.
        startAlbumProcess(params);
    }

    public void onCoverTreeUnavailable() {
        goBack();
    }

    public void startFlow(final AlbumProcessParams params) {
        final FormatSelectionFragment format = new FormatSelectionFragment();
        format.setParams(params);
        pushScreen(format, "FORMAT_SELECTION");
    }

    public void restartFlow(final AlbumProcessParams params) {
        final AlbumFormatFragment format = new AlbumFormatFragment();
        format.setParams(params);
        pushScreen(format, "ALBUM_FORMAT");
    }

    public void showDensitySelection(final AlbumProcessParams params, final ArrayList<BookFormat.Density> densities,
                                     final ArrayList<BookConfDirection> directions) {
        // Example: two densities open the list; one, or none, opens the single-density screen,
        // which gets the same list.
        if (densities.size() > 1) {
            final DensityListFragment densityList = new DensityListFragment();
            densityList.putArguments(params, densities, directions);
            pushScreen(densityList, "DENSITY_LIST");
        } else {
            final SingleDensityFragment density = new SingleDensityFragment();
            density.putArguments(params, densities, directions);
            pushScreen(density, "DENSITY_SINGLE");
        }
    }

    public void openNextStep(final AlbumProcessParams params, final ArrayList<BookConfDirection> directions) {
        showNextStep(params, directions);
    }

    public void showPhotoSelection(final AlbumProcessParams params, final ArrayList<BookConfDirection> directions) {
        showNextStep(params, directions);
    }

    /**
     * After the format: the reading direction, unless its step is not in the indicator (the
     * album's settings fix it, or its product has none): the catalog's directions (its only one
     * is the book's without asking), or the right-to-left and left-to-right pair when the
     * catalog had none.
     */
    public void showNextStep(final AlbumProcessParams params, final ArrayList<BookConfDirection> directions) {
        if (!params.getIndicatorDesc().contains("R")) {
            onBookDirectionSelected(params);
        } else if (directions == null) {
            final album.cover.ReadingDirectionFragment readingDirection = new album.cover.ReadingDirectionFragment();
            readingDirection.putArguments(params);
            pushScreen(readingDirection, "READING_DIRECTION");
        } else if (directions.size() > 1) {
            final BookDirectionsFragment bookDirections = new BookDirectionsFragment();
            bookDirections.putArguments(params, directions);
            pushScreen(bookDirections, "BOOK_DIRECTIONS");
        } else {
            // Example: a single direction whose id equals DIRECTION_LTR gives withRtl(false), any
            // other single id gives withRtl(true), and an empty list keeps the params as they are.
            onBookDirectionSelected(directions.isEmpty() ? params : params.withRtl(!BookConfDirection.DIRECTION_LTR.equals(directions.get(0).getId())));
        }
    }

    /**
     * After the direction: the themes screen, unless the params already carry a theme (a flow
     * restarted for a new theme, or settings that fix it): then on as after a theme choice.
     */
    public void onBookDirectionSelected(final AlbumProcessParams params) {
        if (!android.text.TextUtils.isEmpty(params.getThemeId())) {
            showNextScreen(null, params);
            return;
        }
        final ThemesFragment themes = new ThemesFragment();
        themes.setLaunchParams(params, false);
        pushScreen(themes, "THEMES");
    }

    public void showPhotoReduction(final AlbumFormatFragment format, final String eventToken, final int overImageCount, final List<String> lockedImages) {
        final ImageGridFragment grid = new ImageGridFragment();
        // The locked ids are copied into a new list; onImagesDeleted returns the deleted count to
        // the format screen set as target.
        grid.putGridArguments(AlbumImagesGridMode.DELETE_EXACT, eventToken, null, null, false, new ArrayList<>(lockedImages), overImageCount, false);
        grid.setTargetFragment(format, 0);
        pushScreen(grid, "IMAGE_GRID");
    }

    public void openThemeCustomization(final ThemeDigestFragment digest, final AlbumProcessParams params, final String categoryId,
                                       final String currentDesign, final boolean fromEditor) {
        final ThemeDigestCoverListFragment covers = new ThemeDigestCoverListFragment();
        covers.setupArguments(params, categoryId, currentDesign, fromEditor);
        // Pushed as THEME_COVERS, which is not in galleryScreens, so showPendingAlbumProcess does
        // not pop past it.
        pushScreen(covers, "THEME_COVERS");
    }

    public void showNext(final ThemeDigestCoverListFragment covers, final AlbumProcessParams params) {
        showNextScreen(covers, params);
    }

    /**
     * After the theme: no params leaves the theme screens; otherwise the cover editor opens when
     * the album's settings leave it on, else the process screen.
     */
    public void showNextScreen(final BaseFragment from, final AlbumProcessParams params) {
        if (params == null) {
            goBack();
            return;
        }
        // When the cover editor mode is not full, startAlbumProcess decides the next screen.
        if (!il.co.eltevik.lupagroupa.album.AlbumCustomSettings.isFull(params.getCoverEditorMode())) {
            startAlbumProcess(params);
            return;
        }
        final BookCoverEditorFragment cover = new BookCoverEditorFragment();
        cover.initArguments(params, false, false);
        pushScreen(cover, "COVER_EDITOR");
    }

    /* Checkout */

    public void showBasket(final String albumId) {
        openCart(albumId);
    }

    public void openCart(final String albumId) {
        // Finished basket steps are popped first, then a fresh checkout is pushed; callers may
        // pass a null token (navigateTo, showCoupons).
        popFinishedBasketSteps();
        final CheckoutFragment checkout = new CheckoutFragment();
        checkout.setEventToken(albumId);
        pushScreen(checkout, "CHECKOUT");
    }

    /**
     * Pops what a basket step leaves on top once its books are sent (the snapshots screen, the
     * add-books screen) with the basket they were opened from, so the basket opens afresh in their place.
     */
    private void popFinishedBasketSteps() {
        // Example: [ALBUM_LIST, CHECKOUT, CHECKOUT_ADD_BOOKS, SNAPSHOTS_PROCESS] walks down past
        // the two steps, finds CHECKOUT below the top and steps one more, so index ends at 0.
        final int top = fragmentManager.getBackStackEntryCount() - 1;
        int index = top;
        for ( ; index >= 0; index--) {
            final String name = fragmentManager.getBackStackEntryAt(index).getName();
            if (index < top && name.equals("CHECKOUT")) {
                index--;
                break;
            }
            if (!name.equals("SNAPSHOTS_PROCESS") && !name.equals("CHECKOUT_ADD_BOOKS")) {
                break;
            }
        }
        // Pops from index + 1 inclusive; in the example above that removes the checkout and both
        // steps, leaving ALBUM_LIST. A CHECKOUT on top, or any other screen on top, leaves index
        // at the top and nothing is popped.
        if (index + 1 < fragmentManager.getBackStackEntryCount()) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index + 1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The basket flow stopped without adding its book (a dialog turned back, a load failed): the
     * add-books screen it started from is done once its flow starts, so it closes as its Close does.
     */
    public void onBasketFlowStopped(final FlowGoBasket.Mode mode) {
        if (mode == FlowGoBasket.Mode.ADD_BOOKS) {
            // Any other mode leaves the stack as it is.
            goBack();
        }
    }

    /** The add-books flow's end for a book already in the basket: the add-books screen closes, as on a stop. */
    public void openAddBooks() {
        onBasketFlowStopped(FlowGoBasket.Mode.ADD_BOOKS);
    }

    public void addBooks() {
        pushScreen(new CheckoutAddBooksFragment(), "CHECKOUT_ADD_BOOKS");
    }

    public void exitCheckout(final boolean ordered) {
        returnFromCheckout(ordered);
    }

    public void onOrderStarted() {
        // The basket count reloads before the stack is rebuilt as the start screen.
        mainActivity.loadBasketCount();
        showMainScreen();
    }

    public void openFlipbook(final String eventToken, final boolean preview) {
        showFlipbookOrPreview(eventToken, preview);
    }

    public void showFlipbook(final String eventToken, final boolean preview) {
        showFlipbookOrPreview(eventToken, preview);
    }

    /**
     * The checkout page names where the app goes next: "albums", "basket", or a calendar token (its basket preview).
     */
    public void navigateTo(final String target) {
        if ("albums".equals(target)) {
            popToAlbumList();
        } else if ("basket".equals(target)) {
            openCart(null);
        } else {
            // Anything other than the two keywords is taken as a calendar token; null opens the
            // plain calendar preview.
            showCalendarPreviewFor(target);
        }
    }

    public void processSnapshots(final BaseFragment fragment, final SnapshotsProcessParams params) {
        openSnapshotsProcess(fragment, params);
    }

    public void openSnapshotsProcess(final BaseFragment fragment, final SnapshotsProcessParams params) {
        final SnapshotsProcessFragment snapshots = new SnapshotsProcessFragment();
        snapshots.setParams(params);
        snapshots.setTargetFragment(fragment, 0);
        // The caller becomes the target, which onSnapshotsProcessFinished checks for a basket.
        pushScreen(snapshots, "SNAPSHOTS_PROCESS");
    }

    /**
     * failed: the snapshots were not all sent (or only archived), and the screen goes back, with the
     * add-books screen its flow started from; otherwise the book is in the basket, which opens in
     * its place with the count reloaded. Snapshots the basket page asked for go back to that basket,
     * marked done, so its page asks for them no more.
     */
    public void onSnapshotsProcessFinished(final SnapshotsProcessFragment snapshots, final SnapshotsProcessParams params, final boolean failed) {
        if (snapshots.getTargetFragment() instanceof CheckoutFragment) {
            ((CheckoutFragment) snapshots.getTargetFragment()).markSnapshotsCompleted();
            goBack();
            return;
        }
        if (failed) {
            goBack();
            // goBack is queued first; in ADD_BOOKS mode onBasketFlowStopped queues a second pop,
            // which also closes the add-books screen.
            onBasketFlowStopped(params.getMode());
            return;
        }
        mainActivity.loadBasketCount();
        // openCart pops the snapshots and add-books screens together with the basket they came
        // from, then opens a new basket.
        openCart(params.getEventToken());
    }

    public void addToBasket(final String title, final String calendarName, final String template, final String text,
                            final int monthCount, final String skinName) {
        // The calendar's checkout; a guest logs in first.
        showCalendarCheckout();
    }

    public void showOrders(final boolean replace, final boolean fromDeepLink) {
        // Replacing makes the order list the root; leaveOrderListScreen later leaves it through a
        // pop.
        if (replace) {
            replaceScreen(new OrderListFragment(), "ORDER_LIST");
        } else {
            pushScreen(new OrderListFragment(), "ORDER_LIST");
        }
    }

    public void showCoupons() {
        openCart(null);
    }

    public void showEmergencyMenu() {
        // The debug screens close through their own saved callbacks below.
        pushScreen(new DebugSelectorFragment(), "DEBUG_SELECTOR");
    }

    public void onDebugSelectorSaved() {
        goBack();
    }

    public void openDebugSaleSettings() {
        pushScreen(new DebugSaleSettingsFragment(), "DEBUG_SALE_SETTINGS");
    }

    public void onDebugSaleSettingsSaved() {
        goBack();
    }

    /* Sharing */

    public void showFriendInvite(final AlbumParameters params) {
        final FriendInviteFragment invite = new FriendInviteFragment();
        // GALLERY mode; skipFriendInvite and goAfterFriendInvite continue from it.
        invite.prepareArguments(FriendInviteFragment.Mode.GALLERY, params);
        pushScreen(invite, "FRIEND_INVITE");
    }

    public void skipFriendInvite(final AlbumParameters params) {
        goAfterFriendInvite(FriendInviteFragment.Mode.GALLERY, params);
    }

    public void goAfterFriendInvite(final FriendInviteFragment.Mode mode, final AlbumParameters params) {
        // Gallery-mode invites go on to the album's photo sources; any other mode returns to the
        // screen under the invite.
        if (mode == FriendInviteFragment.Mode.GALLERY) {
            showGallerySourceFor(params);
        } else {
            goBack();
        }
    }

    public void showFriendRequested(final String albumName, final String masterName) {
        final FriendRequestedFragment requested = new FriendRequestedFragment();
        requested.createArguments(albumName, masterName);
        pushScreen(requested, "FRIEND_REQUESTED");
    }

    public void finishShareType() {
        goBack();
    }

    public void exitShareLink() {
        popToAlbumList();
    }

    /* Gallery */

    private GalleryParameters albumGallery(final AlbumParameters params) {
        // Where the gallery returns after the upload, as the album chooser sets it: a closed album's editor, else its image list.
        return new GalleryParameters(params, null, GalleryMode.ALBUM_IMAGES, GallerySourceButton.NEW, false, false,
                params.getAlbum().isClosed() ? GalleryParameters.ForceReturn.EDITOR : GalleryParameters.ForceReturn.IMAGE_LIST,
                false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read());
    }

    private void showGallerySourceFor(final AlbumParameters params) {
        // Pushes the sources directly, without showGallery's legal-notice check.
        final GallerySourceFragment source = new GallerySourceFragment();
        source.setParameters(albumGallery(params));
        pushScreen(source, "GALLERY_ALBUM");
    }

    public void showGallerySource(final String eventToken) {
        openAlbum(eventToken);
    }

    /** The accepted legal notice gives way to the gallery, which serves the screen that asked for the notice; with no gallery asked for (the legalnotice link) it only closes. */
    public void openGallery(final Fragment legalNotice, final GalleryParameters parameters) {
        // The pop and the gallery push are queued in order, so the gallery takes the notice's
        // place.
        fragmentManager.popBackStack();
        if (parameters != null) {
            showGalleryScreen(legalNotice.getTargetFragment(), parameters);
        }
    }

    /** Set as the gallery closes on photos added; onBackStackChanged reads it on the screen the gallery closed to. */
    private boolean photosAdded;

    /**
     * Example: closing from GALLERY_IMAGES_ALBUM over [ALBUM_LIST, IMAGE_LIST_EMPTY,
     * GALLERY_ALBUM, GALLERY_IMAGES_ALBUM] sets photosAdded and pops to IMAGE_LIST_EMPTY, where
     * onBackStackChanged opens the album's image list in upload mode.
     */
    public void closeGallery() {
        if ("CALENDAR_UPLOAD_SUMMARY".equals(currentScreen)) {
            // The cast holds because showUploadSummary is the only code here that pushes
            // CALENDAR_UPLOAD_SUMMARY, and it pushes an UploadSummaryFragment.
            if (((UploadSummaryFragment) getCurrentFragment()).mode == GalleryMode.TILES) {
                // the tiles' summary: their gallery goes too, to the screen their photo sources were opened from
                fragmentManager.popBackStack("TILES_GALLERY_SOURCE", 1);//POP_BACK_STACK_INCLUSIVE
                return;
            }
            // a calendar's summary, no album screen: back to the screen under it
            goBack();
            return;
        }
        // the album summary closes here on its Discard too, which adds no photos
        photosAdded = !"UPLOAD_SUMMARY_ALBUM".equals(currentScreen);
        showPendingAlbumList();
    }

    public void showSelectedImages(final GalleryParameters parameters, final ArrayList<Uri> images) {
        openGenericGallery(parameters, images);
    }

    public void showGalleryWithImages(final GalleryParameters parameters, final ArrayList<Uri> images) {
        openGenericGallery(parameters, images);
    }

    public void openGenericGallery(final GalleryParameters parameters, final ArrayList<Uri> images) {
        final GenericGalleryFragment gallery = new GenericGalleryFragment();
        gallery.setImageUris(parameters, images, mainActivity);
        // Named GALLERY_IMAGES_ALBUM, so showPendingAlbumList pops past it.
        pushScreen(gallery, "GALLERY_IMAGES_ALBUM");
    }

    public void showPhoneGallery(final Fragment fragment, final GalleryParameters parameters) {
        final GalleryAlbumsFragment albums = new GalleryAlbumsFragment();
        albums.putGalleryParameters(parameters);
        albums.setTargetFragment(fragment, 0);
        // GALLERY_ALBUMS is in albumScreens, so closing the gallery pops past the phone's album
        // list.
        pushScreen(albums, "GALLERY_ALBUMS");
    }

    public void showGalleryAlbumImages(final Fragment target, final GalleryParameters parameters, final String albumName, final Long bucketId) {
        final NativeGalleryImagesFragment images = new NativeGalleryImagesFragment();
        images.setParameters(parameters, albumName, bucketId);
        images.setTargetFragment(target, 0);
        // Pushed under the album images name, with the phone album list as target.
        pushScreen(images, "GALLERY_IMAGES_ALBUM");
    }

    public void showGooglePhotosGallery(final Fragment fragment, final GalleryParameters parameters) {
        showGoogleGallery(fragment, parameters);
    }

    public void showGoogleAlbumImages(final Fragment target, final GalleryParameters parameters, final String title, final String albumUrl) {
        final NativeGoogleImagesFragment images = new NativeGoogleImagesFragment();
        images.initWithAlbum(parameters, title, albumUrl);
        images.setTargetFragment(target, 0);
        // Pushed under the Google images album name, with the Google album list as target.
        pushScreen(images, "GOOGLE_IMAGES_ALBUM");
    }

    public void openGooglePhotosGallery(final GalleryParameters parameters, final String sessionId) {
        final GooglePickedImagesFragment images = new GooglePickedImagesFragment();
        images.initWithSession(parameters, sessionId, mainActivity);
        // The picked images of a Google Photos picking session; the activity is passed for the
        // fragment's setup.
        pushScreen(images, "GOOGLE_IMAGES_ALBUM");
    }

    public void showGPPickerImages(final GalleryParameters parameters, final String sessionId) {
        openGooglePhotosGallery(parameters, sessionId);
    }

    public void openPickerWebView(final GalleryParameters parameters, final PickingSession session) {
        final GalleryPickerHostWebFragment web = new GalleryPickerHostWebFragment();
        web.setArgumentsWithSession(parameters, session);
        // GOOGLE_PICKER_WEB is in albumScreens, so closing the gallery pops past it.
        pushScreen(web, "GOOGLE_PICKER_WEB");
    }

    public void showGPPickerWebView(final GalleryParameters parameters, final PickingSession session) {
        openPickerWebView(parameters, session);
    }

    public void openPickerHost(final GalleryParameters parameters) {
        final GPPickerHostFragment host = new GPPickerHostFragment();
        host.prepareArguments(parameters);
        // GOOGLE_PICKER_HOST is in albumScreens as well.
        pushScreen(host, "GOOGLE_PICKER_HOST");
    }

    public void showGPPickerHost(final GalleryParameters parameters) {
        openPickerHost(parameters);
    }

    public void openWebViewPicker(final String uri) {
        final GalleryPickerWebFragment web = new GalleryPickerWebFragment();
        web.setArgumentsUri(uri);
        pushScreen(web, "GOOGLE_PICKER_WEB");
    }

    public void onUploadStarted() {
        // Returns past the gallery screens without setting photosAdded, so the image list is not
        // reopened in upload mode.
        showPendingAlbumList();
    }

    public void openUploadScreen() {
        showPendingAlbumList();
    }

    public void showInstagramGallery(final Fragment fragment, final GalleryParameters parameters) {
        final InstagramGalleryFragment instagram = new InstagramGalleryFragment();
        instagram.setGalleryParameters(parameters);
        instagram.setTargetFragment(fragment, 0);
        // INSTAGRAM_GALLERY is in albumScreens, so closing the gallery pops past it.
        pushScreen(instagram, "INSTAGRAM_GALLERY");
    }

    public void showInstagramGalleryAfterLogin(final Fragment fragment, final GalleryParameters parameters) {
        showInstagramGallery(fragment, parameters);
    }

    public void showInstagramLoginError() {
        // Shows the generic send-data error as a short message; the screen stays.
        mainActivity.showShortMessage(mainActivity.getString(R.string.sendDataError));
    }

    public void showDesignTiles(final Fragment fragment, final GalleryParameters parameters) {
        final TilesGalleryFragment tiles = new TilesGalleryFragment();
        tiles.setGalleryParameters(parameters);
        tiles.setTargetFragment(fragment, 0);
        // The tiles gallery returns its categories' picks through onTilesGalleryDone and
        // proceedWithImages.
        pushScreen(tiles, "TILES_GALLERY");
    }

    public void openCropScreen(final GalleryParameters parameters, final ArrayList<CropFileInfo> files, final String sourceKey, final Fragment imagesFragment) {
        // Tiles never reach handleCropResult, whose modes do not include them; their picks go to
        // the tiles summary.
        if (parameters.getGalleryMode() == GalleryMode.TILES) {
            // photos picked for tiles go to the tiles summary, as the design tiles do
            proceedWithImages(parameters, files, sourceKey, imagesFragment);
            return;
        }
        // The images screen's own target is passed as the fragment whose target receives
        // single-month and single-day picks.
        handleCropResult(parameters, files, sourceKey, imagesFragment, imagesFragment.getTargetFragment());
    }

    public void openCropEditor(final GalleryParameters parameters, final CropFileInfo info, final String sourceKey, final Fragment summary) {
        showCropOne(parameters, info, sourceKey, summary);
    }

    public void finishCrop(final CropActivity crop, final CropFileInfo info, final boolean changes) {
        // Only a CropResultListener target receives the crop; the crop screen closes either way.
        final Fragment target = crop.getTargetFragment();
        if (target instanceof il.co.eltevik.lupagroupa.gallery.CropResultListener) {
            ((il.co.eltevik.lupagroupa.gallery.CropResultListener) target).onCropResult(info, changes);
        }
        goBack();
    }

    /* Tiles */

    public void openTiles() {
        pushScreen(new TilesAboutFragment(), "TILES_ABOUT");
    }

    public void startNewTile() {
        // Starts with the tiles' about screen.
        openTiles();
    }

    public void showOutOfStock() {
        pushScreen(new TilesNoInventoryFragment(), "TILES_NO_INVENTORY");
    }

    /** The summary whose Add more tiles opened the tiles' photo sources: the tiles picked there go back to it. */
    private UploadSummaryFragment moreTilesSummary;

    /** The tiles' photo sources (GallerySourceFragment in TILES mode), the design tiles among them. */
    public void openTileGallery(final TilesParameters tilesParameters) {
        // Cleared first, so a fresh tiles start does not send picks to a summary from an earlier
        // round; openTilesGallery sets it again right after.
        moreTilesSummary = null;
        showGallery(null, new GalleryParameters(null, tilesParameters, GalleryMode.TILES, GallerySourceButton.NEW,
                false, false, null, false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read()));
    }

    public void openTilesGallery(final UploadSummaryFragment summary, final TilesParameters tilesParameters, final boolean hasItems) {
        openTileGallery(tilesParameters);
        // Set after openTileGallery, which clears it, so proceedWithImages sends the next picks
        // back to this summary.
        moreTilesSummary = summary;
    }

    public void openCategoryImages(final TilesGalleryFragment target, final int categoryIndex, final ArrayList<String> images,
                                   final ArrayList<String> selected, final int galleryLimit, final int totalLimit) {
        final TilesGalleryFragment2 category = new TilesGalleryFragment2();
        // The category screen returns its selection through onTilesGalleryDone.
        category.putGalleryArguments(categoryIndex, images, selected, galleryLimit, totalLimit);
        category.setTargetFragment(target, 0);
        pushScreen(category, "TILES_GALLERY_CATEGORY");
    }

    public void onTilesGalleryDone(final TilesGalleryFragment2 category, final int categoryIndex, final ArrayList<String> selected) {
        final Fragment target = category.getTargetFragment();
        if (target instanceof TilesGalleryFragment) {
            ((TilesGalleryFragment) target).setPendingSelection(categoryIndex, selected);
        }
        goBack();
    }

    public void closeTilesGallery() {
        goBack();
    }

    public void proceedWithImages(final GalleryParameters parameters, final ArrayList<CropFileInfo> files, final String sourceKey, final Fragment imagesFragment) {
        // A non-null host means the summary is still attached; otherwise a new summary opens with
        // the picks.
        if (moreTilesSummary != null && moreTilesSummary.getHost() != null) {
            // more tiles, the summary still on the stack: back to it, which adds them to the ones it holds
            fragmentManager.popBackStack("TILES_GALLERY_SOURCE", 1);//POP_BACK_STACK_INCLUSIVE
            moreTilesSummary.onPendingListChanged(files);
            moreTilesSummary = null;
            return;
        }
        showUploadSummary(parameters, files, sourceKey, imagesFragment);
    }

    public void openTileEditor(final UploadSummaryFragment summary, final TilesParameters parameters, final CropFileInfo info) {
        final TileEditFragment edit = new TileEditFragment();
        edit.initArguments(info, parameters);
        edit.setTargetFragment(summary, 0);
        // The summary set as target receives the edit through onTileEditFinished.
        pushScreen(edit, "TILE_EDIT");
    }

    public void onTileEditFinished(final TileEditFragment edit, final CropFileInfo info, final boolean changes) {
        final Fragment target = edit.getTargetFragment();
        if (target instanceof UploadSummaryFragment) {
            ((UploadSummaryFragment) target).onCropResult(info, changes);
        }
        goBack();
    }

    public void startTilesUpload(final ArrayList<TileImageUploadData> tiles) {
        final TilesUploadFragment upload = new TilesUploadFragment();
        // A failed upload goes back through onTilesUploadFailed; success goes through
        // onTilesUploadCompleted.
        upload.putTileList(tiles);
        pushScreen(upload, "TILES_UPLOAD");
    }

    /** The tiles are in the basket: their photo sources go (as the summary's discard does), and the tiles' own web checkout opens. */
    public void onTilesUploadCompleted() {
        // The inclusive pop and the checkout push are queued in order, so the checkout opens where
        // the tiles' sources were.
        fragmentManager.popBackStack("TILES_GALLERY_SOURCE", 1);//POP_BACK_STACK_INCLUSIVE
        pushScreen(new app.tiles.TilesCheckoutFragment(), "TILES_CHECKOUT");
    }

    public void onTilesUploadFailed() {
        goBack();
    }

    public void finishCheckout() {
        showMainScreen();
    }

    /* Calendar */

    public void onFormatSelected() {
        // The calendar set-up chain: format, then skin (onFormatSelected), then set-up
        // (onSkinSelected), then personal dates (onCalendarCreated), each pushed over the last.
        showCalendarSelectSkin();
    }

    public void onSkinSelected() {
        showCalendarSetup();
    }

    /** The new calendar's dates are chosen from the personal dates (a selectable list, whose Next goes on to the photos). */
    public void onCalendarCreated() {
        showCalendarPersonalDates(true);
    }

    public void onCalendarSummaryDone(final boolean shouldUpload) {
        // Opens the plain calendar preview, with no source key.
        showCalendarPreview();
    }

    public void openMonthGallery(final UploadSummaryFragment summary, final int month, final boolean hasItems) {
        // hasItems: the summary holds Google Photos items (the gallery then keeps the Google account)
        final GalleryParameters parameters = new GalleryParameters(null, null, GalleryMode.SINGLE_MONTH, null, false, hasItems, null, false, mainActivity.getLupaApplication().getSettings().gallerySortBy.read());
        // the month the picked photo fills (buildCropFileInfos gives it to the photo)
        parameters.setMonthIndex(month);
        // The summary becomes the gallery's target, so the picks come back to it through
        // handleCropResult's single-month branch.
        showGallery(summary, parameters);
    }

    public void showWelsaVio(final PersonalDatesFragment dates, final String date, final boolean hasGooglePhotos) {
        final WelsaVioFragment welsaVio = new WelsaVioFragment();
        welsaVio.setDateArguments(date, hasGooglePhotos);
        welsaVio.setTargetFragment(dates, 0);
        // The date list set as target receives the saved date through onWelsaVioSaved.
        pushScreen(welsaVio, "CALENDAR_ADD_PERSONAL_DATE");
    }

    public void onWelsaVioSaved(final WelsaVioFragment welsaVio, final CalendarDay day) {
        // The day is handed to the list before the pop is queued, so the list holds it when it is
        // back on top.
        final Fragment target = welsaVio.getTargetFragment();
        if (target instanceof PersonalDatesFragment) {
            ((PersonalDatesFragment) target).setPendingDate(day);
        }
        goBack();
    }

    public void openPhotoPicker(final WelsaVioFragment welsaVio, final boolean hasGooglePhotos) {
        // The date form becomes the single-day gallery's target, and handleCropResult returns the
        // picks to it as a CropResultListener.
        showSingleDayGallery(welsaVio);
    }

    public void openFile(final CropFileInfo info, final String sourceKey, final WelsaVioFragment welsaVio) {
        // Only stores the crop request; it opens on the next back-stack change.
        showSingleDayCrop(info, sourceKey, welsaVio);
    }

    /* Peltedor */

    /**
     * The stories play in the album list's header, opened at the linked group and story.
     */
    public void showPeltedor(final PeltedorParam param) {
        final AlbumListFragment albumList = new AlbumListFragment();
        albumList.init(true, true);
        albumList.setPeltedorParam(param);
        replaceScreen(albumList, "ALBUM_LIST");
    }

    public void showPeltedorOnboarding() {
        // The stored peltedorGpPicker setting supplies the parameters.
        showPeltedor(mainActivity.getLupaApplication().getSettings().peltedorGpPicker.read());
    }


    // CreateAlbumFragment: opens a newly created album (where its creation started is carried along)
    public void openAlbum(final AlbumParameters params, final boolean fromAlbumFeed, final boolean fromShareImages) {
        openAlbum(params);
        // Both screens are queued in order, so the gallery with the shared images opens over the
        // album; sharedImages is cleared so they are offered only once.
        if (fromShareImages && sharedImages != null) {
            // The shared images, in the gallery of the album made for them.
            showGalleryWithImages(new GalleryParameters(params, null, GalleryMode.ALBUM_IMAGES, GallerySourceButton.ALBUMS, false, false,
                    GalleryParameters.ForceReturn.IMAGE_LIST, true, mainActivity.getLupaApplication().getSettings().gallerySortBy.read()), sharedImages);
            sharedImages = null;
        }
    }

    /** Account deletion, offered on the personal information screen. */
    public void showDeleteAccount() {
        // Pushed over the personal-information screen, so popBackStackAccount also removes it.
        pushScreen(new il.co.eltevik.lupagroupa.account.DeleteAccountFragment(), "DELETE_ACCOUNT");
    }

    /** The spread editor on one spread of the book being edited (from the pages list). */
    public void showSpreadEditor(final String cacheItemId, final String eventToken, final il.co.eltevik.lupagroupa.editor.PageEditCacheItem.HashStamp origHashStamp,
                                 final int spreadIndex, final boolean isLeft) {
        final SpreadEditorFragment spreadEditor = new SpreadEditorFragment();
        spreadEditor.setEditorArguments(cacheItemId, eventToken, origHashStamp, spreadIndex, isLeft, false);
        // What closeSpreadEditor puts back when the spread's changes are discarded.
        mainActivity.getPageEditCache().autoSaveWithCheckpoint(cacheItemId, true);
        // Pushed after the checkpoint is saved, so closeSpreadEditor always has one to restore or
        // remove.
        pushScreen(spreadEditor, "SPREAD_EDITOR");
    }

    // TutorialHostFragment's close button: a shown dialog fragment goes away
    public void dismiss(final androidx.fragment.app.DialogFragment dialog) {
        // Dismissed only while added, so a repeated close does nothing.
        if (dialog.isAdded()) {
            dialog.dismiss();
        }
    }

    /** The advert the app config asks for (showAdvert), after the splash; closing it goes to the main screen. */
    public void showAdvert() {
        // Replaces the stack, so the advert is the only screen.
        replaceScreen(new AdvertFragment(), "ADVERT");
    }
}

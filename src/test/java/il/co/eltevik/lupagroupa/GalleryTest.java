package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DeviceMediaStore;
import stubserver.ServerState;
import stubserver.StubServer;

/**
 * The gallery sources: from an album's "add photos" to the chosen photos uploaded into it. Legacy
 * graphics: the host's native ones abort the JVM from the upload's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@org.robolectric.annotation.Config(shadows = DeviceMediaStore.HostOs.class)
public class GalleryTest {
    private StubServer server;
    private static DeviceMediaStore media;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        media = DeviceMediaStore.install();
    }

    @After
    public void stopServer() throws Exception {
        stopAfterUploads(server);
    }

    /** The upload's threads finish before the next test's app starts. */
    static void stopAfterUploads(StubServer server) throws Exception {
        LupaApplication app = (LupaApplication) org.robolectric.RuntimeEnvironment.getApplication();
        StartDriver.runUntil(() -> app.getProtocol().isUploadFinished());
        Thread.sleep(500);
        server.close();
    }

    private StubServer server() {
        return server;
    }

    /** Photos picked from the phone gallery are uploaded into the album; opened again, the gallery shows them as sent. */
    @Test
    public void phoneGalleryPhotosAreUploadedIntoTheAlbum() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        ServerState.Album album = newAlbum(activity, "Summer");
        // The user accepted the terms before (the terms flow itself is the album area's).
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.licenseVersionAccepted.setValue(settings.getLicenseVersion());
        photo(activity, "Camera", "a.jpg", Color.RED);
        photo(activity, "Camera", "b.jpg", Color.BLUE);

        // The user picks both photos and presses the selection bar.
        androidx.recyclerview.widget.RecyclerView grid = openCamera(activity, album);
        pickBoth(activity, grid);
        startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 2);
        assertEquals(2, album.images.size());
        // The gallery closes to the album's image list.
        assertEquals("IMAGE_LIST", activity.getScreenManager().getCurrentScreen());

        // Opened again, the phone gallery shows both sent photos as unavailable, so they can't be picked again.
        androidx.recyclerview.widget.RecyclerView again = openCamera(activity, album);
        StartDriver.runUntil(() -> photos(again).stream().allMatch(v -> ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder) again.getChildViewHolder(v)).isLoaded()));
        for (View photo : photos(again)) {
            assertTrue(!photo.isEnabled() && shownById(photo, ViewIds.imagePendingIcon) != null);
        }
    }

    /** From the album's start screen, where the user skips inviting friends, to the phone gallery's Camera grid once both photos show. */
    static androidx.recyclerview.widget.RecyclerView openCamera(MainActivity activity, ServerState.Album album) {
        activity.getScreenManager().showAlbum(parameters(activity, album));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));
        StartDriver.runUntil(() -> "GALLERY_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Phone gallery"));
        StartDriver.runUntil(() -> "GALLERY_ALBUMS".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Camera") != null);
        assertEquals(java.util.List.of("Phone albums", "All photos", "2", "Camera", "2"), StartDriver.visibleText(activity));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Camera"));
        StartDriver.runUntil(() -> "GALLERY_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("Camera", ((androidx.appcompat.widget.Toolbar) CalendarTest.screen(activity).findViewById(IdRes.toolbar)).getTitle().toString());
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        StartDriver.runUntil(() -> photos(grid).size() == 2);
        return grid;
    }

    /** A new album's photos, once added from the phone gallery, show in its image list, which takes its start screen's place. */
    @Test
    public void aNewAlbumsAddedPhotosShowInItsImageList() throws Exception {
        MainActivity activity = newAlbumWithPhonePhotos();
        startUploadService(activity);
        ServerState.Album album = server.state.albums.values().iterator().next();
        StartDriver.runUntil(() -> album.images.size() == 2);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.list_view);
        // Its two rows show the album's photos (a photo still uploading shows as waiting).
        java.util.function.BooleanSupplier showsBoth = () -> list.getChildCount() == 2 && java.util.stream.IntStream.range(0, 2).allMatch(i ->
                list.getChildAt(i).getTag() instanceof il.co.eltevik.lupagroupa.album.Image image && album.image(image.getImageId()) != null);
        // A photo done while the list loads shows on its next load: a list behind is reloaded by renaming the album from its title.
        if (!showsBoth.getAsBoolean()) {
            StartDriver.runUntil(() -> activity.findViewById(R.id.named_title_text_title) != null);
            StartDriver.tap(activity.findViewById(R.id.named_title_text_title));
            StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.textEditInput) != null);
            androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((android.widget.EditText) rename.findViewById(LupaGroupResourceIds.textEditInput)).setText("Hanukkah");
            rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        StartDriver.runUntil(showsBoth);
        // Back leaves the album: its start screen is gone from under it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A new user's album, named on the first screen, with both phone photos picked from its start screen: its image list shows. */
    private MainActivity newAlbumWithPhonePhotos() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.licenseVersionAccepted.setValue(settings.getLicenseVersion());
        photo(activity, "Camera", "a.jpg", Color.RED);
        photo(activity, "Camera", "b.jpg", Color.BLUE);
        ((android.widget.EditText) activity.findViewById(LupaGroupResourceIds.albumNameEdit)).setText("Hanukkah at Savta's");
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Phone gallery"));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Camera") != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Camera"));
        StartDriver.runUntil(() -> "GALLERY_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        StartDriver.runUntil(() -> photos(grid).size() == 2);
        pickBoth(activity, grid);
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        return activity;
    }

    /**
     * Add photos on the image list the gallery went back to opens the album's start screen in the list's place:
     * Back leaves the album for the screen under it (the start screen had emptied the app's screens, so Back asked to exit).
     */
    @Test
    public void addPhotosAgainThenBackLeavesTheAlbum() throws Exception {
        MainActivity activity = newAlbumWithPhonePhotos();
        startUploadService(activity);
        StartDriver.runUntil(() -> ((album.images.ImageListFragment) activity.getScreenManager().currentFragment()).album != null);
        StartDriver.tap(activity.findViewById(R.id.action_add));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        activity.onBackPressed();
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A new album's sources don't offer to browse it (that led back to its start screen); once a friend shares it, they do. */
    @Test
    public void browseAlbumsIsOfferedOnceAFriendSharesTheAlbum() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.Album album = newAlbum(activity, "Summer");
        String browse = activity.getString(R.string.gallery_source_sub_albums);
        for (boolean shared : new boolean[] {false, true}) {
            activity.getScreenManager().showAlbum(parameters(activity, album));
            StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
            StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));
            assertEquals(shared, StartDriver.findShown(activity.getWindow().getDecorView(), browse) != null);
            album.friends.add(server.state.newUser());
        }
    }

    /** The user signs in to Instagram from the gallery sources, then picks its photos. */
    @Test
    public void instagramPhotosAreUploadedIntoTheAlbum() throws Exception {
        server.state.config.put("show_instagram", true);
        stubserver.InstagramHandler.addAccount("summer.pics", "ig-token");
        stubserver.InstagramHandler.addPhoto("ig-token", "17841", jpeg(Color.MAGENTA));
        stubserver.InstagramHandler.addPhoto("ig-token", "17842", jpeg(Color.CYAN));
        org.robolectric.android.controller.ActivityController<MainActivity> controller = startWithController();
        MainActivity activity = controller.get();
        // Instagram's sign-in and API are the stand-in's.
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.instagramGraphUri.setValue(server.getBaseUri() + "instagram/");
        settings.instagramAuthUri.setValue(server.getBaseUri() + "instagram/oauth/");
        ServerState.Album album = newAlbum(activity, "Summer");

        activity.getScreenManager().showAlbum(parameters(activity, album));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));
        stubserver.SignInStandIns.installBrowser(activity);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Instagram"));
        stubserver.SignInStandIns.answerInstagramAuthorization(controller, "summer.pics");
        // AppAuth took Instagram's redirect as the request's answer (one without its state it warns of and answers as an error).
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("AppAuth").stream().noneMatch(log -> log.type >= android.util.Log.WARN));
        StartDriver.runUntil(() -> "INSTAGRAM_GALLERY".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("summer.pics", activity.getInstagramManager().getUsername());
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.instagramGalleryRecycler);
        StartDriver.runUntil(() -> photos(grid).size() == 2);
        pickBoth(activity, grid);
        startUploadService(activity);
        StartDriver.runUntil(() -> album.images.size() == 2);
        assertEquals("IMAGE_LIST", activity.getScreenManager().getCurrentScreen());
    }

    /** An expired Instagram sign-in signs the user out of Instagram and leaves its gallery. */
    @Test
    public void anExpiredInstagramTokenSignsTheUserOut() throws Exception {
        server.state.config.put("show_instagram", true);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.instagramGraphUri.setValue(server.getBaseUri() + "instagram/");
        settings.setInstagramAccessToken("expired-token");
        activity.getScreenManager().showAlbum(parameters(activity, newAlbum(activity, "Summer")));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.tap(activity.findViewById(ViewIds.friend_start_secondary_button));

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Instagram"));

        StartDriver.runUntil(() -> "GALLERY_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(false, activity.getInstagramManager().isLoggedIn());
    }

    /**
     * Photos shared into the running app go into the album the user chooses, at once when they all fit it
     * (UploadImagesFlow SELECTED with the shared photos); one taken off the chooser's strip (its remove mark,
     * inside the window) stays out.
     */
    @Test
    public void sharedPhotosAreUploadedIntoTheChosenAlbum() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = startWithController();
        MainActivity activity = controller.get();
        ServerState.Album summer = newAlbum(activity, "Summer");

        share(controller, photo(activity, "Camera", "c.jpg", Color.GREEN), photo(activity, "Camera", "a.jpg", Color.RED), photo(activity, "Camera", "b.jpg", Color.BLUE));
        View remove = activity.findViewById(LupaGroupResourceIds.thumbnailClickArea);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(remove.getGlobalVisibleRect(shown) && shown.height() == remove.getHeight());
        StartDriver.tap(remove);
        assertTrue(StartDriver.visibleText(activity).contains("2 photos"));
        chooseAlbum(activity, "Summer");
        startUploadService(activity);
        StartDriver.runUntil(() -> summer.images.size() == 2);
        assertEquals("IMAGE_LIST", activity.getScreenManager().getCurrentScreen());
    }

    /**
     * With a shared photo under the size for print (upload_image_min_size) the flow takes none on its own:
     * the generic gallery opens for the user to pick from.
     */
    @Test
    public void aTooSmallSharedPhotoOpensTheGenericGallery() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = startWithController();
        MainActivity activity = controller.get();
        ServerState.Album winter = newAlbum(activity, "Winter");
        ((LupaApplication) activity.getApplication()).getSettings().uploadImageMinSize.setValue(600);
        Bitmap small = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 90, out);

        share(controller, photo(activity, "Camera", "c.jpg", Color.GREEN),
                media.addPhoto(activity.getExternalFilesDir(null), "Camera", "d.jpg", out.toByteArray(), 1700000000000L));
        chooseAlbum(activity, "Winter");
        StartDriver.runUntil(() -> "GALLERY_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(LupaGroupResourceIds.genericGalleryRecycler);
        StartDriver.runUntil(() -> photos(grid).size() == 2);
        assertEquals(java.util.List.of("Shared photos", "November - 2023"), StartDriver.visibleText(activity));
        pickBoth(activity, grid);
        startUploadService(activity);
        StartDriver.runUntil(() -> winter.images.size() == 2);
    }

    /**
     * Shared photos the user takes on to a new photo book: New album shows in the window under albums' named tiles
     * however many the chooser lists; once its album is made, they wait in its gallery and upload into it.
     */
    @Test
    public void sharedPhotosGoIntoTheNewAlbumMadeForThem() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = startWithController();
        MainActivity activity = controller.get();
        for (String name : new String[] {"Banias falls", "Ein Gedi oasis", "Timna copper mines"}) {
            newAlbum(activity, name);
        }
        share(controller, photo(activity, "Camera", "a.jpg", Color.RED), photo(activity, "Camera", "b.jpg", Color.BLUE));
        StartDriver.runUntil(() -> ((ViewGroup) activity.findViewById(LupaGroupResourceIds.albumsRecycler)).getChildCount() == 3);
        View newAlbum = StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.albumChooseNewAlbum));
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(newAlbum.getGlobalVisibleRect(shown) && shown.height() == newAlbum.getHeight());
        TextView name = (TextView) StartDriver.findShown(activity.getWindow().getDecorView(), "Timna copper mines");
        assertTrue(name.getHeight() >= name.getLineHeight());
        StartDriver.tap(newAlbum);
        StartDriver.runUntil(() -> "CHOOSE_PRODUCT".equals(activity.getScreenManager().getCurrentScreen())
                && StartDriver.findShown(activity.getWindow().getDecorView(), "Photo book") != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Photo book"));
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        ((android.widget.EditText) activity.findViewById(LupaGroupResourceIds.albumNameEdit)).setText("Snow");
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle));

        StartDriver.runUntil(() -> "GALLERY_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(LupaGroupResourceIds.genericGalleryRecycler);
        StartDriver.runUntil(() -> photos(grid).size() == 2);
        pickBoth(activity, grid);
        startUploadService(activity);
        ServerState.Album snow = server().state.albums.values().stream().filter(a -> "Snow".equals(a.name)).findFirst().get();
        StartDriver.runUntil(() -> snow.images.size() == 2);
    }

    private org.robolectric.android.controller.ActivityController<MainActivity> startWithController() {
        StartDriver.app(server);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StartDriver.runUntil(() -> !activity.getScreenManager().isSplash() && !activity.getScreenManager().getCurrentScreen().isEmpty());
        app.settings.AppSettings settings = ((LupaApplication) activity.getApplication()).getSettings();
        settings.licenseVersionAccepted.setValue(settings.getLicenseVersion());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        return controller;
    }

    /** Another app shares these photos into the running app. */
    static void share(org.robolectric.android.controller.ActivityController<MainActivity> controller, Uri... photos) {
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, new java.util.ArrayList<>(java.util.List.of(photos))));
        StartDriver.runUntil(() -> "ALBUM_CHOOSE".equals(controller.get().getScreenManager().getCurrentScreen()));
    }

    static void chooseAlbum(MainActivity activity, String name) {
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), name) != null);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), name));
        CalendarTest.next(activity, "Next");
    }

    /** Picks the grid's two photos once they show and presses the selection bar. */
    static void pickBoth(MainActivity activity, androidx.recyclerview.widget.RecyclerView grid) {
        StartDriver.runUntil(() -> photos(grid).stream().allMatch(v -> ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder) grid.getChildViewHolder(v)).isLoaded()));
        StartDriver.tap(photos(grid).get(0));
        // The first selection explains itself once.
        android.app.Dialog hint = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StartDriver.tap(StartDriver.findShown(hint.getWindow().getDecorView(), activity.getString(StringIds.okButton)));
        StartDriver.tap(photos(grid).get(1));
        assertTrue(StartDriver.visibleText(activity).contains("2 of 100 selected"));
        StartDriver.tap(shownById(activity.getWindow().getDecorView(), IdRes.bannerTitle));
    }

    /** The shown view with this id (an earlier screen's hidden banner can come first), or null. */
    static View shownById(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static java.util.List<View> photos(ViewGroup grid) {
        java.util.List<View> items = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).hasOnClickListeners()) {
                items.add(grid.getChildAt(i));
            }
        }
        return items;
    }

    /**
     * Starts the upload service with each intent the app sent it, in order, as the system would, once the
     * app has queued uploads (a flow can queue them after the tap, when a check on another thread returns;
     * an intent that only resumes the service can come before).
     */
    static void startUploadService(MainActivity activity) {
        StartDriver.runUntil(() -> shadowOf(activity.getApplication()).getAllStartedServices().stream()
                .anyMatch(intent -> intent.hasExtra("UPLOAD_IMAGE_DATA_LIST")));
        runStartedServices(activity);
    }

    /** Starts the upload service with each intent the app sent it so far, in order, as the system would. */
    static void runStartedServices(MainActivity activity) {
        org.robolectric.android.controller.ServiceController<il.co.eltevik.protocol.groupa.service.UploadService> service = null;
        int id = 1;
        for (android.content.Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            service = service == null ? org.robolectric.Robolectric.buildService(il.co.eltevik.protocol.groupa.service.UploadService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, id++);
        }
    }

    ServerState.Album newAlbum(MainActivity activity, String name) {
        ServerState.User user = server().state.userOf(((LupaApplication) activity.getApplication()).getProtocol().getToken());
        ServerState.Album album = server().state.newAlbum(user);
        album.type = "REGULAR";
        album.name = name;
        return album;
    }

    /** The album as the app loads it (albumsbyeventtoken), with nothing uploading. */
    static il.co.eltevik.lupagroupa.album.AlbumParameters parameters(MainActivity activity, ServerState.Album album) {
        il.co.eltevik.protocol.groupa.LupaGroupaProtocol protocol = ((LupaApplication) activity.getApplication()).getProtocol();
        return new il.co.eltevik.lupagroupa.album.AlbumParameters(new il.co.eltevik.lupagroupa.album.Album(
                protocol.fetchAlbum(album.token, false, false, true, null, false, false).blockingGet().getPayload()), 0);
    }

    /** A photo on the device, in the stand-in media store. */
    static Uri photo(MainActivity activity, String bucket, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return media.addPhoto(activity.getExternalFilesDir(null), bucket, name, out.toByteArray(), 1700000000000L);
    }

}

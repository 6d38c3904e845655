package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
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

import stubserver.DeviceMediaStore;
import stubserver.ServerState;
import stubserver.StubServer;

/** The gallery sources: from an album's "add photos" to the chosen photos uploaded into it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        server.close();
    }

    private StubServer server() {
        return server;
    }

    @Test
    public void phoneGalleryPhotosAreUploadedIntoTheAlbum() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        ServerState.Album album = newAlbum(activity, "Summer");
        photo(activity, "Camera", "a.jpg", Color.RED);
        photo(activity, "Camera", "b.jpg", Color.BLUE);

        // The album's start screen, as adding photos to an empty album opens it; the user skips inviting friends.
        activity.getScreenManager().showAlbum(parameters(activity, album));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));
        click(activity.findViewById(ViewIds.friend_start_secondary_button));
        StartDriver.runUntil(() -> "GALLERY_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        System.out.println("SCREEN " + StartDriver.visibleText(activity));
        click(activity.findViewById(R.id.gallery_source_button));
        StartDriver.runUntil(() -> "GALLERY_ALBUMS".equals(activity.getScreenManager().getCurrentScreen()));
        StartDriver.runUntil(() -> find(activity.getWindow().getDecorView(), "Camera") != null);
        System.out.println("SCREEN " + StartDriver.visibleText(activity));
        click(find(activity.getWindow().getDecorView(), "Camera"));
        StartDriver.runUntil(() -> "GALLERY_IMAGES_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        System.out.println("SCREEN " + StartDriver.visibleText(activity));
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

    static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartDriver.runUntil(() -> true);
    }

    static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import il.co.eltevik.protocol.groupa.service.UploadImageData;
import stubserver.ServerState;
import stubserver.StubServer;

/**
 * The album photo upload as the gallery queues it: progress reaching the screens, and what the server refuses.
 * Legacy graphics: with the host's native graphics, the upload's worker threads abort the JVM
 * (JniConstants) while the app's screens are up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
public class UploadTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;
    private MainActivity activity;

    @Before
    public void start() {
        activity = StartDriver.startToFirstScreen(server);
    }

    /** The upload's threads finish before the next test's app starts (and the rule closes the server). */
    @After
    public void uploadsFinish() throws Exception {
        LupaApplication app = (LupaApplication) org.robolectric.RuntimeEnvironment.getApplication();
        StartDriver.runUntil(() -> app.getProtocol().isUploadFinished());
        Thread.sleep(500);
    }

    @Test
    public void eachUploadedPhotoReachesTheScreensListening() throws Exception {
        ServerState.Album album = album("OPEN");
        List<String> uploaded = new ArrayList<>();
        int[] queueChanges = {0};
        activity.addImageListener((albumToken, image) -> uploaded.add(albumToken + "/" + image.getImageId()));
        activity.addUploadQueueListener(() -> queueChanges[0]++);

        upload(album, photo("a.jpg", Color.RED), photo("b.jpg", Color.BLUE));

        StartDriver.runUntil(() -> uploaded.size() == 2);
        for (ServerState.Image image : album.images) assertTrue(uploaded.contains(album.token + "/" + image.id));
        assertTrue(queueChanges[0] > 0);
        assertEquals(0, app().getProtocol().getUploadCountFor(album.token));
    }

    @Test
    public void aClosedAlbumAndADuplicatePhotoAreRefusedAndTheUserTold() throws Exception {
        ServerState.Album closed = album("CLOSED");
        upload(closed, photo("a.jpg", Color.RED));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(StringIds2.uploadClosedAlbum)));
        assertEquals(0, closed.images.size());

        ServerState.Album open = album("OPEN");
        String same = photo("b.jpg", Color.GREEN);
        upload(open, same);
        StartDriver.runUntil(() -> open.images.size() == 1 && app().getProtocol().isUploadFinished());
        upload(open, same);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(StringIds2.uploadDuplicates)));
        assertEquals(1, open.images.size());
    }

    @Test
    public void aPhotoUploadedIntoAnAlbumInProductionShowsTheProductionMessage() throws Exception {
        ServerState.Album printing = album("PRODUCTION");
        upload(printing, photo("a.jpg", Color.RED));
        StartDriver.runUntil(() -> CalendarTest.dialogText().contains(activity.getString(StringIds2.albumInProduction)));
        assertFalse(StartDriver.visibleText(activity).contains(activity.getString(StringIds2.uploadClosedAlbum)));
    }

    /** A photo whose upload the network cut off goes up once the network is back. */
    @Test
    public void anUploadCutOffByTheNetworkGoesOnWhenTheNetworkIsBack() throws Exception {
        ServerState.Album album = album("OPEN");
        boolean[] stopped = {false};
        app().getProtocol().addUploadListener(new il.co.eltevik.protocol.groupa.LupaGroupaProtocol.UploadListener() {
            public void onUploadCount(int count) { }
            public void onUploadResult(String albumId, il.co.eltevik.protocol.groupa.AlbumImage image) { }
            public void onUploadFinished(boolean hasError, boolean dub, boolean noAccess, boolean noAlbum, boolean closed, boolean production) {
                stopped[0] |= hasError;
            }
        });
        app().getSettings().serverUriMain.setValue("http://127.0.0.1:9/");
        app().configureServers();
        upload(album, photo("a.jpg", Color.RED));
        // The network state worker's tick while the service tries (the running service takes its start at once).
        app().setNetworkConnected(true);
        StartDriver.runUntil(() -> true);
        while (org.robolectric.Shadows.shadowOf(app()).getNextStartedService() != null) { }
        // The service tries again and again, waiting twice as long each time (17 minutes in all), then stops.
        for (int i = 0; i < 300 && !stopped[0]; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            Thread.sleep(20);
        }
        app().getSettings().serverUriMain.setValue(server.getBaseUri());
        app().configureServers();

        app().setNetworkConnected(true);
        StartDriver.runUntil(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedService() != null);
        GalleryTest.runStartedServices(activity);
        StartDriver.runUntil(() -> album.images.size() == 1);
    }

    private LupaApplication app() {
        return (LupaApplication) activity.getApplication();
    }

    private ServerState.Album album(String status) {
        ServerState.Album album = server.state.newAlbum(server.state.userOf(app().getProtocol().getToken()));
        album.type = "REGULAR";
        album.name = "Summer";
        album.status = status;
        return album;
    }

    /** Queues the photos as the gallery does (BaseGalleryImages.uploadSelectedImages) and lets the service run. */
    private void upload(ServerState.Album album, String... paths) {
        ArrayList<UploadImageData> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new UploadImageData(album.token, "NATIVE", "", null, "GALLERY", path, 1700000000000L, path,
                    800, 400, 90, false, false));
        }
        app().getProtocol().addUploads(list);
        GalleryTest.startUploadService(activity);
    }

    private String photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }
}

package il.co.eltevik.protocol.groupa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import stubserver.ServerState;
import stubserver.StubServer;

/** The album upload service as the app drives it through the protocol, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LupaApplication.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class UploadServiceTest {
    private StubServer server;
    private LupaApplication app;
    private LupaGroupaProtocol protocol;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // A device's large-heap class, as StartDriver sets (Robolectric's 16 MB leaves the image caches no memory).
        org.robolectric.shadows.ShadowSystemProperties.override("dalvik.vm.heapsize", "512m");
        app = (LupaApplication) RuntimeEnvironment.getApplication();
        app.getSettings().serverUriMain.setValue(server.getBaseUri());
        app.configureServers();
        protocol = app.getProtocol();
        protocol.setToken(protocol.anonymousLogin().blockingGet().getPayload().getToken());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void pickedPhotosReachTheAlbumScaledAndTheListenersHearTheProgress() throws Exception {
        String album = protocol.createAlbum("Summer", "ALBUM", false).blockingGet().getPayload().getEventToken();
        List<String> results = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        Boolean[] finishedWithError = {null};
        protocol.addUploadListener(new LupaGroupaProtocol.UploadListener() {
            @Override
            public void onUploadCount(int count) {
                counts.add(count);
            }

            @Override
            public void onUploadResult(String albumId, AlbumImage image) {
                results.add(albumId + "/" + image.getImageId());
            }

            @Override
            public void onUploadFinished(boolean hasError, boolean hasDub, boolean hasNoAccess, boolean noAlbum, boolean closedAlbum, boolean hasErrorProduction) {
                finishedWithError[0] = hasError;
            }
        });

        protocol.addUploads(images(album, photo("a.jpg", Color.RED, 1200, 900), photo("b.jpg", Color.BLUE, 900, 1200)));
        startService();

        waitFor(() -> finishedWithError[0] != null);
        ServerState.Album stored = server.state.albums.get(album);
        assertEquals(2, stored.images.size());
        assertEquals(2, results.size());
        assertTrue(results.get(0).startsWith(album + "/"));
        assertTrue(counts.contains(2));
        assertEquals(0, protocol.getUploadCount());
        assertEquals(false, finishedWithError[0]);
        // The shorter side is scaled to the album's upload size.
        Bitmap first = BitmapFactory.decodeByteArray(stored.images.get(0).data, 0, stored.images.get(0).data.length);
        assertEquals(800, Math.min(first.getWidth(), first.getHeight()));
    }

    @Test
    public void queuedUploadsOutliveAStopAndGoOnAtTheNextStart() throws Exception {
        String album = protocol.createAlbum("Summer", "ALBUM", false).blockingGet().getPayload().getEventToken();

        protocol.addUploads(images(album, photo("a.jpg", Color.RED, 1200, 900), photo("b.jpg", Color.GREEN, 1000, 1000)));
        ServiceController<UploadService> first = startService();
        first.withIntent(new Intent("ACTION_STOP")).startCommand(0, 2);
        File queue = new File(app.getFileManager().getFilesPath(), "UploadImage.json");
        waitForFile(queue, "b.jpg");
        first.destroy();
        assertEquals(0, server.state.albums.get(album).images.size());

        protocol.startUpload();
        startService();

        waitFor(() -> server.state.albums.get(album).images.size() == 2);
    }

    @Test
    public void cancellingAnAlbumDropsOnlyItsUploads() throws Exception {
        String kept = protocol.createAlbum("Summer", "ALBUM", false).blockingGet().getPayload().getEventToken();
        String cancelled = protocol.createAlbum("Winter", "ALBUM", false).blockingGet().getPayload().getEventToken();
        ArrayList<UploadImageData> both = images(cancelled, photo("a.jpg", Color.RED, 1200, 900), photo("b.jpg", Color.GREEN, 1000, 1000));
        both.addAll(images(kept, photo("c.jpg", Color.BLUE, 900, 1200)));

        protocol.addUploads(both);
        ServiceController<UploadService> service = startService();
        protocol.cancelAlbumUpload(cancelled);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        waitFor(() -> server.state.albums.get(kept).images.size() == 1 && protocol.isUploadFinished());
        assertEquals(0, server.state.albums.get(cancelled).images.size());
        assertEquals(0, protocol.getUploadCountFor(cancelled));
    }

    /** A stop that comes after an upload was refused still tells the listeners what the refusal was. */
    @Test
    public void aStopAfterARefusedUploadReportsTheRefusal() throws Exception {
        String closed = protocol.createAlbum("Summer", "ALBUM", false).blockingGet().getPayload().getEventToken();
        server.state.albums.get(closed).status = "CLOSED";
        String open = protocol.createAlbum("Winter", "ALBUM", false).blockingGet().getPayload().getEventToken();
        ArrayList<UploadImageData> both = images(closed, photo("a.jpg", Color.RED, 1200, 900));
        // An exclusive upload (a retry) starts only when nothing else runs, so it is still running at the stop.
        both.add(images(open, photo("b.jpg", Color.GREEN, 1000, 1000)).get(0).withExclusive(true));
        Boolean[] closedAlbum = {null};
        List<ServiceController<UploadService>> service = new ArrayList<>();
        protocol.addUploadListener(new LupaGroupaProtocol.UploadListener() {
            @Override
            public void onUploadCount(int count) {
                if (count == 1 && service.size() == 1) {
                    protocol.stopUpload();
                    service.add(service.get(0).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2));
                }
            }

            @Override
            public void onUploadResult(String albumId, AlbumImage image) {
            }

            @Override
            public void onUploadFinished(boolean hasError, boolean hasDub, boolean hasNoAccess, boolean noAlbum, boolean closedAlbumFlag, boolean hasErrorProduction) {
                closedAlbum[0] = closedAlbumFlag;
            }
        });

        protocol.addUploads(both);
        service.add(startService());

        waitFor(() -> closedAlbum[0] != null);
        assertEquals(2, service.size());
        assertEquals(0, server.state.albums.get(open).images.size());
        assertEquals(true, closedAlbum[0]);
    }

    /** Starts the service with the intent the protocol sent, as the system would. */
    private ServiceController<UploadService> startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    private ArrayList<UploadImageData> images(String album, String... paths) {
        ArrayList<UploadImageData> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new UploadImageData(album, "NATIVE", "", null, "GALLERY", path, 1700000000000L, null,
                    800, 400, 90, false, false));
        }
        return list;
    }

    private String photo(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Runs the main looper (where the service's steps land) until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits, without running the main looper, until the queue file is written whole and names the image. */
    private static void waitForFile(File file, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains(text)
                && new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim().endsWith("]}"))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

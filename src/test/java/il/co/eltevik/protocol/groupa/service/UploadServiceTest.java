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
import stubserver.GooglePhotosHandler;
import stubserver.GoogleSignInHandler;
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

    /**
     * An album cancelled while Google is asked for fresh links of the queued Google Photos leaves the
     * other album's photo, now further up the queue, to get its link and upload.
     */
    @Test
    public void cancellingAnAlbumWhileGooglePhotosLinksAreRenewedLeavesTheOtherUploading() throws Exception {
        app.getSettings().googlePhotosLibraryUri.setValue(server.getBaseUri() + "googlephotos/library/");
        app.getSettings().googleTokenUri.setValue(server.getSecureBaseUri() + "google/oauth2/token");
        GoogleSignInHandler.addAccount("user@example.com", "gp-token", "gp-refresh");
        app.getSessionHelper().saveSession("gp-token", "gp-refresh", "user@example.com");
        String cancelled = protocol.createAlbum("Winter", "ALBUM", false).blockingGet().getPayload().getEventToken();
        String kept = protocol.createAlbum("Summer", "ALBUM", false).blockingGet().getPayload().getEventToken();
        ArrayList<UploadImageData> all = new ArrayList<>();
        for (String[] entry : new String[][] {{cancelled, "p1"}, {cancelled, "p2"}, {kept, "p3"}}) {
            GooglePhotosHandler.addPhoto("gp-token", "Trip", entry[1], java.nio.file.Files.readAllBytes(new File(photo(entry[1], Color.RED, 1200, 900)).toPath()));
            all.add(new UploadImageData(entry[0], "PICASA", "", null, "PICASA", server.getBaseUri() + "googlephotos/photo/1/" + entry[1] + "=d",
                    1700000000000L, entry[1], 800, 400, 90, false, false));
        }
        GooglePhotosHandler.expireBaseUrls();
        // Google answers with the kept photo's fresh link once the cancel is in.
        java.util.concurrent.CountDownLatch cancelIn = new java.util.concurrent.CountDownLatch(1);
        server.route("googlephotos/library/v1/mediaitems:batchget", r -> {
            try {
                cancelIn.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return StubServer.Response.json(200, java.util.Map.of("mediaItemResults", List.of(java.util.Map.of("mediaItem", java.util.Map.of("id", "p3",
                    "baseUrl", server.getBaseUri() + "googlephotos/photo/2/p3", "mimeType", "image/jpeg",
                    "mediaMetadata", java.util.Map.of("creationTime", "2023-11-14T22:13:20Z", "width", "1200", "height", "900"))))));
        });

        // What would end the app on a phone: an error that no subscriber takes.
        List<Throwable> crashes = new ArrayList<>();
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            protocol.addUploads(all);
            ServiceController<UploadService> service = startService();
            waitFor(() -> server.getReceived().stream().anyMatch(r -> r.path.toLowerCase(java.util.Locale.ROOT).endsWith("mediaitems:batchget")));
            protocol.cancelAlbumUpload(cancelled);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            cancelIn.countDown();

            waitFor(() -> server.state.albums.get(kept).images.size() == 1 && protocol.isUploadFinished());
        } finally {
            io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler(null);
        }
        assertEquals(List.of(), crashes);
        assertEquals(0, server.state.albums.get(cancelled).images.size());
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

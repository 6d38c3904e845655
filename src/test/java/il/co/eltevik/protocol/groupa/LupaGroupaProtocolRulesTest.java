package il.co.eltevik.protocol.groupa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.response.OptionalPayloadResponse;
import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.AlbumPreviewManager;
import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.protocol.groupa.service.UploadImageData;
import stubserver.ServerState;
import stubserver.StubServer;

/** The rules the album, editor, checkout and upload jobs rest on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LupaGroupaProtocolRulesTest {
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private StubServer server;
    private LupaGroupaProtocol protocol;
    private String album;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.serverUriMain.setValue(server.getBaseUri());
        protocol = new LupaGroupaProtocol(RuntimeEnvironment.getApplication(), settings);
        protocol.setToken(protocol.anonymousLogin().blockingGet().getPayload().getToken());
        album = protocol.createAlbum("Summer", "ALBUM", false).blockingGet().getPayload().getEventToken();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void uploadedImagesAreStoredOnceAndServedBack() {
        AlbumImageResponse first = protocol.uploadImage(album, null, "NATIVE", "beach", null, 90, null, PHOTO).blockingGet();
        AlbumImageResponse again = protocol.uploadImage(album, null, "NATIVE", null, null, 90, null, PHOTO).blockingGet();

        assertTrue(first.isSuccess());
        assertEquals("ERROR_DUPLICATE_IMAGE", again.getErrorMessage());
        EventInfo info = protocol.fetchAlbum(album, false, false, false, null, false, false).blockingGet().getPayload();
        assertEquals(1, info.getImageCount());
        assertArrayEquals(PHOTO, protocol.downloadImage(album, first.getPayload().getImageId()).blockingGet());
    }

    @Test
    public void bookSavesAreRefusedInTheBasketUnlessForcedAndOnAnOutdatedTree() {
        String saved = protocol.saveBookTree(album, madeFrom(""), new ArrayList<>(), new ArrayList<>(), false, null, null).blockingGet().getPayload();
        assertTrue(protocol.fetchAlbumCatalog(album, saved).blockingGet().isSuccess());

        String newer = protocol.saveBookTree(album, madeFrom(saved), new ArrayList<>(), new ArrayList<>(), false, null, null).blockingGet().getPayload();
        assertEquals("ERROR_TREE_OUTDATED", protocol.fetchAlbumCatalog(album, saved).blockingGet().getErrorMessage());
        assertEquals("ERROR_TREE_OUTDATED", protocol.deleteTextPage(album, true, false, saved).blockingGet().getErrorMessage());
        assertEquals("ERROR_TREE_OUTDATED", protocol.saveBookTree(album, madeFrom(saved), new ArrayList<>(), new ArrayList<>(), false, null, null)
                .blockingGet().getErrorMessage());

        server.state.albums.get(album).inBasket = true;
        assertEquals("ERROR_ALBUM_IN_BASKET", protocol.saveBookTree(album, madeFrom(newer), new ArrayList<>(), new ArrayList<>(), false, null, null)
                .blockingGet().getErrorMessage());
        String forced = protocol.saveBookTree(album, madeFrom(newer), new ArrayList<>(), new ArrayList<>(), true, null, null).blockingGet().getPayload();

        server.state.albums.get(album).status = "PRODUCTION";
        CreationTimeResponse inProduction = protocol.saveBookTree(album, madeFrom(forced), new ArrayList<>(), new ArrayList<>(), true, null, null).blockingGet();
        assertEquals("ERROR_ALBUM_IN_PRODUCTION", inProduction.getErrorMessage());
        assertFalse(newer.equals(saved));
    }

    /** A book tree as the editor holds it, made from the album's save of that creation time. */
    private BookTreeV3.Tree madeFrom(String creationTime) {
        return new BookTreeV3.Tree(5, "hard", 0, album, "", "album", 0, 0, "LTR", "", "", "", 0, null, null, "", "", creationTime);
    }

    @Test
    public void aClosedAlbumGoesToTheBasketWithItsSnapshotsOnce() throws Exception {
        protocol.uploadImage(album, null, "NATIVE", null, null, 90, null, PHOTO).blockingGet();
        assertTrue(protocol.closeAlbum(album, "classic", "A4", "normal", "grid", false, false, false, null, new ArrayList<>()).blockingGet().isSuccess());

        OrderResponse order = protocol.createBook("photo", "ALBUM", 27, 0, 0, "matte", 24, 1, album, FlowGoBasket.FlowKind.V5).blockingGet();
        OrderResponse twice = protocol.createBook("photo", "ALBUM", 27, 0, 0, "matte", 24, 1, album, FlowGoBasket.FlowKind.V5).blockingGet();
        String orderId = order.getPayload().getOrderId();
        OptionalPayloadResponse early = protocol.notifySnapshotsProcessed(album, orderId, null, null, false, true, FlowGoBasket.FlowKind.V5).blockingGet();
        assertTrue(page(protocol.buildUrl(album, false, "he")).contains("LupaNative.uploadSnapshots('" + orderId + "','" + album + "')"));
        protocol.uploadSpreadSnapshot(album, orderId, null, FlowGoBasket.FlowKind.V5, false, 0, LupaGroupaProtocol.SpreadSide.FULL, "0.jpg", PHOTO)
                .blockingGet();

        assertEquals("ERROR_ALBUM_IN_BASKET", twice.getErrorMessage());
        assertEquals("ERROR_NO_SNAPSHOTS", early.getErrorMessage());
        assertTrue(protocol.notifySnapshotsProcessed(album, orderId, null, null, false, true, FlowGoBasket.FlowKind.V5).blockingGet().isSuccess());
        assertEquals(1, protocol.fetchFlowOptions().blockingGet().getPayload().getCounterBooks());
        assertFalse(page(protocol.buildUrl(album, true, "he")).contains("uploadSnapshots"));
    }

    @Test
    public void aFailedPreviewFetchLetsTheNextAlbumsPreviewBeFetched() throws Exception {
        String other = protocol.createAlbum("Winter", "ALBUM", false).blockingGet().getPayload().getEventToken();
        Album gone = closed(album);
        Album next = closed(other);
        server.state.albums.remove(album);
        AlbumPreviewManager previews = new AlbumPreviewManager(items -> { }, () -> protocol,
                () -> (LupaApplication) RuntimeEnvironment.getApplication(), null);
        previews.start();

        previews.load(gone, false);
        for (int i = 0; i < 200 && previews.mEntries.get(album).status != AlbumPreviewManager.DataStatus.FAILED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        previews.load(next, false);
        for (int i = 0; i < 100 && !previewAsked(other); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(AlbumPreviewManager.DataStatus.FAILED, previews.mEntries.get(album).status);
        assertTrue(previewAsked(other));
        previews.stop();
    }

    private Album closed(String eventToken) {
        protocol.uploadImage(eventToken, null, "NATIVE", null, null, 90, null, PHOTO).blockingGet();
        protocol.closeAlbum(eventToken, "classic", "A4", "normal", "grid", false, false, false, null, new ArrayList<>()).blockingGet();
        return new Album(protocol.fetchAlbum(eventToken, false, false, false, null, false, false).blockingGet().getPayload());
    }

    private boolean previewAsked(String eventToken) {
        return server.getReceived().stream().anyMatch(r -> "albumpreview2".equals(r.param("method")) && eventToken.equals(r.param("event_token")));
    }

    private static String page(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void uploadCountsFollowTheServiceAndCancelDropsTheAlbum() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger count = new AtomicInteger(-1);
        AtomicInteger stops = new AtomicInteger();
        protocol.addUploadListener(new LupaGroupaProtocol.UploadListener() {
            @Override
            public void onUploadCount(int c) {
                count.set(c);
            }

            @Override
            public void onUploadResult(String albumId, AlbumImage image) {
            }

            @Override
            public void onUploadFinished(boolean hasError, boolean hasDub, boolean hasNoAccess, boolean noAlbum, boolean closedAlbum, boolean production) {
            }
        });
        protocol.addStopListener(stops::incrementAndGet);
        ArrayList<UploadImageData> images = new ArrayList<>(List.of(image("a.jpg"), image("b.jpg")));

        protocol.addUploads(images);
        Intent queued = shadowOf(app).getNextStartedService();
        serviceState(album, 2, 2);

        assertEquals(images, queued.getSerializableExtra("UPLOAD_IMAGE_DATA_LIST"));
        assertEquals(2, protocol.getUploadCountFor(album));
        assertEquals(2, count.get());

        protocol.cancelAlbumUpload(album);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("ACTION CANCEL ALBUM", cancel.getAction());
        assertEquals(album, cancel.getStringExtra("EVENT_TOKEN"));
        assertEquals(0, protocol.getUploadCountFor(album));
        assertEquals(0, count.get());

        protocol.stopUpload();
        assertEquals("ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROADCAST_ACTION_STATE_STOPPED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stops.get());
        assertTrue(protocol.isUploadBlocked());
    }

    private UploadImageData image(String name) {
        return new UploadImageData(album, "NATIVE", null, null, "GALLERY", name, 0L, null, 1600, 400, 90, false, false);
    }

    /** The service's state broadcast: the album's images left and queued in all. */
    private void serviceState(String eventToken, int left, int total) {
        HashMap<String, Integer> sizes = new HashMap<>();
        sizes.put(eventToken, left);
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put(eventToken, total);
        Intent intent = new Intent("BROADCAST_ACTION_STATE_CHANGED");
        intent.putExtra("BROADCAST_EXTRA_UPLOAD_LIST_OF_SIZES", sizes);
        intent.putExtra("BROADCAST_EXTRA_UPLOAD_COUNTS", counts);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privateLinkFriendsWaitForTheOwnersApproval() {
        String link = protocol.requestInviteLink(album, true).blockingGet().getPayload();
        String ownerToken = protocol.getToken();
        ServerState.User friend = server.state.newUser();
        protocol.setToken(server.state.issueToken(friend));

        EventLinkResponse joined = protocol.resolveShareToken(link.substring(link.lastIndexOf('/') + 1)).blockingGet();
        int before = protocol.fetchAlbum(album, false, false, true, null, false, false).blockingGet().getErrorCode();
        protocol.setToken(ownerToken);
        protocol.updateAlbumPrefs(album, friend.masterId).blockingGet();
        protocol.setToken(server.state.issueToken(friend));

        assertEquals("private", joined.getPayload().getEventLinkType());
        assertEquals(102, before);
        assertTrue(protocol.fetchAlbum(album, false, false, true, null, false, false).blockingGet().isSuccess());
    }

    @Test
    public void tilesGoToTheBasketOnlyWithTheirUploadedImagesAndWithinTheLimit() {
        String guid = protocol.requestTilesGuid().blockingGet().getPayload();
        String imageId = protocol.uploadTileImage(guid, PHOTO).blockingGet().getPayload();
        ArrayList<TileDesign> tiles = new Gson().fromJson("[{\"image_id\":\"" + imageId + "\",\"frame_color\":\"#000000\"}]",
                new TypeToken<ArrayList<TileDesign>>() {}.getType());
        ArrayList<TileDesign> unknown = new Gson().fromJson("[{\"image_id\":\"nope\"}]", new TypeToken<ArrayList<TileDesign>>() {}.getType());

        assertEquals("ERROR_NO_TILE_IMAGE", protocol.addTilesToBasket(guid, unknown).blockingGet().getErrorMessage());
        assertTrue(protocol.addTilesToBasket(guid, tiles).blockingGet().isSuccess());
        assertEquals(19, protocol.getProductConfig().blockingGet().getPayload().getTilesLimit());
    }

    @Test
    public void calendarPagesRenderOnceTheTreesPicturesAreThere() {
        String calendar = protocol.createCalendarRequest("A4_P", 1, "Family", 2027, 1, false, null).blockingGet().getPayload().getCalendarToken();
        protocol.fetchCalendarPhoto("{\"calendarToken\":\"" + calendar + "\",\"images\":[\"p1\"]}").blockingGet();

        String early = protocol.fetchCalendarDay(calendar, 0).blockingGet().getErrorMessage();
        protocol.uploadCalendarImage(calendar, "p1", PHOTO).blockingGet();

        assertEquals("ERROR_MISSING_PICTURES", early);
        assertNotNull(protocol.fetchCalendarDay(calendar, 0).blockingGet().getPayload().getUrl());
        assertEquals(1, protocol.getCalendarPages(calendar).blockingGet().getPayload().getPages().size());
    }
}

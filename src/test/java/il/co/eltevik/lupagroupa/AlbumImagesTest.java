package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerState;
import stubserver.StubServer;

/** The image list of an album: captions, renaming, adding images, the prolog and epilog, the grid. */
@RunWith(RobolectricTestRunner.class)
public class AlbumImagesTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void theOwnerCaptionsAnImageAndRenamesTheAlbum() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        StartDriver.app(server).getSettings().imageListEditImageAllowed.setValue(true);
        MainActivity activity = openAlbum("Trip");
        RecyclerView images = activity.findViewById(R.id.list_view);

        images.getChildAt(0).findViewById(R.id.image_highlight).performClick();
        StartDriver.runUntil(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(LupaGroupResourceIds.textEditInput)).setText("At the beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("At the beach"));
        assertEquals("At the beach", trip.images.get(0).text);

        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Trip"));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(LupaGroupResourceIds.textEditInput)).setText("Beach trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Beach trip"));
        assertEquals("Beach trip", trip.name);
    }

    /** Starts the app, logged in, and opens the album with this name from the album list. */
    private MainActivity openAlbum(String name) {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains(name));
        AlbumsTest.rowOf(activity, name).findViewById(IdRes.album_cover_ratio_layout).performClick();
        RecyclerView[] images = new RecyclerView[1];
        StartDriver.runUntil(() -> (images[0] = activity.findViewById(R.id.list_view)) != null
                && (images[0].getChildCount() > 0 || activity.findViewById(R.id.epis_empty_message).isShown()));
        return activity;
    }
}

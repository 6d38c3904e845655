package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The rules albums rest on: the name's length and characters, who may create, the image limits when closing, adding and reducing. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    public void aNameHas2To28PrintableCharactersOrNextOnlySaysWhy() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        EditText name = activity.findViewById(LupaGroupResourceIds.albumNameEdit);
        TextInputLayout layout = activity.findViewById(LupaGroupResourceIds.albumNameLayout);

        name.setText("A");
        assertEquals(activity.getString(StringIds2.albumNameTooShort), String.valueOf(layout.getError()));
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle), false);
        assertTrue(StartDriver.visibleText(activity).contains("At least 2 characters"));

        name.setText("An album name far too long to print");
        assertEquals(29, name.getText().length());
        assertEquals(activity.getString(StringIds2.albumNameTooLong), String.valueOf(layout.getError()));

        name.setText("Party \uD83C\uDF89");
        assertEquals(activity.getString(StringIds2.invalidAlbumNameChars), String.valueOf(layout.getError()));

        name.setText("  Party  ");
        assertEquals("null", String.valueOf(layout.getError()));
        assertTrue(server.state.albums.isEmpty());
    }

    @Test
    public void anAnonymousUserLogsInFirstWhenTheConfigSaysSo() {
        server.state.config.put("anonymous", Map.of("require_signup_for", Map.of("create_album_btn_next", true)));
        MainActivity activity = StartDriver.startToFirstScreen(server);
        EditText name = activity.findViewById(LupaGroupResourceIds.albumNameEdit);

        name.setText("Summer trip");
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle), true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));

        assertFalse(server.state.albums.values().stream().anyMatch(a -> "Summer trip".equals(a.name)));
    }

    @Test
    public void theServerRefusingToCloseAnOverfullAlbumSaysWhyAndGoesBack() {
        stubserver.ServerState.Album full = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Everything", 101);
        full.customSettings = BookSetupTest.allFixed();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Everything"));

        AlbumsTest.rowOf(activity, "Everything").findViewById(IdRes.album_primary_button).performClick();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartDriver.findShown(dialog.getWindow().getDecorView(), activity.getString(StringIds2.tooManyImagesError)) != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));

        assertEquals("OPEN", full.status);
    }

    @Test
    public void anAlbumFilledSinceItOpenedTakesNoMorePhotos() {
        stubserver.ServerState.User user = AlbumsTest.loggedIn(server);
        stubserver.ServerState.Album trip = AlbumsTest.album(server, user, "Trip", 99);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));
        AlbumsTest.rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        StartDriver.runUntil(() -> activity.findViewById(R.id.action_add) != null && activity.findViewById(R.id.action_add).isShown());
        // A friend's photo fills the album meanwhile.
        server.state.addImage(trip, server.state.newUser(), AlbumsTest.jpeg(0));

        StartDriver.tap(activity.findViewById(R.id.action_add));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.maxImagesError)) != null);
        assertEquals("IMAGE_LIST", activity.getScreenManager().getCurrentScreen());
    }

    @Test
    public void theReductionGridAsksForTheRestUntilEnoughAreChosen() {
        stubserver.ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 4);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));
        activity.getScreenManager().showPhotoReduction(null, trip.token, 2, java.util.List.of(trip.images.get(0).id));
        StartDriver.runUntil(() -> "IMAGE_GRID".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.image_grid_recycler_view);
        StartDriver.runUntil(() -> grid.getChildCount() == 4);

        StartDriver.tap(grid.findViewHolderForAdapterPosition(2).itemView);
        StartDriver.tap(activity.findViewById(IdRes.bannerBackButton));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.view.View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(StartDriver.findShown(prompt, "Choose 1 more") != null);
        StartDriver.tap(StartDriver.findShown(prompt, activity.getString(R.string.select_exactly_album_cover_continue)));

        assertEquals("IMAGE_GRID", activity.getScreenManager().getCurrentScreen());
        assertEquals(4, trip.images.size());
    }

    @Test
    public void renamingAnAlbumInTheBasketTakesTheOwnersConsentTwice() {
        stubserver.ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 2);
        trip.inBasket = true;
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));
        AlbumsTest.rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        // Before the album has loaded its name is the toolbar's plain title; the owner's title, which renames, follows the load.
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen())
                && activity.findViewById(R.id.named_title_text_title) != null
                && StartDriver.findShown(activity.findViewById(R.id.named_title_text_title), "Trip") != null);

        StartDriver.tap(activity.findViewById(R.id.named_title_text_title));
        agree(activity);
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.textEditInput) != null);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(LupaGroupResourceIds.textEditInput)).setText("Beach trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != rename);
        assertEquals("Trip", trip.name);
        agree(activity);

        StartDriver.runUntil(() -> "Beach trip".equals(trip.name));
    }

    /** Taps the consent dialog's OK once it shows. */
    private static void agree(MainActivity activity) {
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.permission_ok)) != null);
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.permission_ok)));
    }
}

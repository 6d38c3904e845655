package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.album.Album;
import stubserver.ServerState;
import stubserver.StubServer;

/** The editors, reached as the app reaches them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    StubServer server;
    ServerState.User user;
    ServerState.Album album;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** The user, logged in, at the app's first screen; then the user's album of two photos. */
    MainActivity start() {
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        activity = StartDriver.startToFirstScreen(server);
        album = server.state.newAlbum(user);
        album.type = "REGULAR";
        album.name = "Trip";
        server.state.addImage(album, user, jpeg(80, 60));
        server.state.addImage(album, user, jpeg(60, 80));
        return activity;
    }

    /** The album as the image list holds it (the answer to its albumsbyeventtoken). */
    Album appAlbum() {
        return new Album(activity.getLupaApplication().getProtocol()
                .fetchAlbum(album.token, false, true, false, null, false, false).blockingGet().getPayload());
    }

    void openScreen(String name) {
        StartDriver.runUntil(() -> name.equals(activity.getScreenManager().getCurrentScreen()));
    }

    @Test
    public void aPhotosNewCaptionIsSavedOnTheServer() {
        start();
        ServerState.Image image = album.images.get(1);
        activity.getScreenManager().showImage(appAlbum(), image.id, null);
        openScreen("PHOTO_EDITOR");

        click(activity.getString(R.string.photo_editor_caption));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(LupaGroupResourceIds.textEditInput)).setText("At the beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> true);
        click(activity.getString(StringIds.str_143_next));

        StartDriver.runUntil(() -> "At the beach".equals(image.text) && !"PHOTO_EDITOR".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Clicks the shown view with this text (or the clickable view holding it). */
    void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text + " in " + StartDriver.visibleText(activity), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartDriver.runUntil(() -> true);
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width * height > 0 ? 0x3366cc + width : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

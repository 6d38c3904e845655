package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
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
    public void aNewUserNamesAnAlbumAndItOpens() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("NEW_ALBUM", activity.getScreenManager().getCurrentScreen());
        System.out.println("VISIBLE " + StartDriver.visibleText(activity));

        EditText name = activity.findViewById(LupaGroupResourceIds.albumNameEdit);
        name.setText("Summer trip");
        StartDriver.runUntil(() -> true);
        try { Thread.sleep(1000); } catch (Exception e) {}
        StartDriver.runUntil(() -> true);
        il.co.eltevik.lupagroupa.album.CreateAlbumFragment f = (il.co.eltevik.lupagroupa.album.CreateAlbumFragment) activity.getSupportFragmentManager().getFragments().stream().filter(x -> x instanceof il.co.eltevik.lupagroupa.album.CreateAlbumFragment).findFirst().get();
        System.out.println("DBG err=" + ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(LupaGroupResourceIds.albumNameLayout)).getError() + " allowed=" + f.codePointFilter.isAllowedSequence("Summer trip") + " label=" + find(activity.getWindow().getDecorView(), "Default title").isEnabled() + " listeners=" + ((View) find(activity.getWindow().getDecorView(), "Default title").getParent()).hasOnClickListeners());
        clickText(activity, activity.getString(StringIds.defaultTitle));
        StartDriver.runUntil(() -> !server.state.albums.isEmpty() && !"NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));

        ServerState.Album album = server.state.albums.values().iterator().next();
        assertEquals("Summer trip", album.name);
        assertEquals("REGULAR", album.type);
        System.out.println("SCREEN " + activity.getScreenManager().getCurrentScreen() + " " + StartDriver.visibleText(activity));
    }

    static void clickText(MainActivity activity, String text) {
        // An action shows its word once it is enabled (the screen's menu waits a moment after it opens).
        StartDriver.runUntil(() -> find(activity.getWindow().getDecorView(), text) != null
                && find(activity.getWindow().getDecorView(), text).isEnabled());
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartDriver.runUntil(() -> true);
    }

    static View find(View view, String text) {
        if (view.isShown() && view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

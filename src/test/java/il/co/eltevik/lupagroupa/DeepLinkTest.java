package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ServerState;
import stubserver.StubServer;

/** Links that open MainActivity (at launch or while it runs) open the screen they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;
    private final ServerState.User user = CheckoutTest.signedUpUser(server);
    private final ServerState.Album album = server.state.newAlbum(user);

    /** A signed-in user with one album (so the app starts on the album list). */
    @Before
    public void albumOfTheUser() {
        album.type = "REGULAR";
        album.name = "Trip";
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        LupaApplication app = ServerRule.signIn(server, user);
        intent.setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        StartDriver.runUntil(() -> !activity.getScreenManager().isSplash() && !activity.getScreenManager().getCurrentScreen().isEmpty());
        return controller;
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String screenAfter(ActivityController<MainActivity> controller, Intent intent) {
        controller.newIntent(intent);
        StartDriver.runUntil(() -> true);
        return controller.get().getScreenManager().getCurrentScreen();
    }

    /**
     * A tapped push starts the app with its "lupa" extra: the link waits for the album list, then
     * opens its screen.
     */
    @Test
    public void aLaunchLinkOpensItsScreenOnceTheListIsShown() {
        Intent push = new Intent(Intent.ACTION_MAIN);
        push.putExtra("lupa", "{\"deeplink\":\"photobook-example://app?showscreen=newbook\"}");
        ActivityController<MainActivity> controller = launch(push);
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(controller.get().getScreenManager().getCurrentScreen()));
        controller.get().getScreenManager().goBack();
        StartDriver.runUntil(() -> true);
        assertEquals("ALBUM_LIST", controller.get().getScreenManager().getCurrentScreen());
    }

    /** A new user starts on the new-album screen: a friend's invitation link the app was opened with shows over it. */
    @Test
    public void aNewUsersLaunchLinkOpensTheInvitation() {
        Intent link = view("https://photobook.example/appinvite/" + album.shareToken);
        link.setClass(StartDriver.app(server), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        StartDriver.runUntil(() -> "SHARE_LINK".equals(activity.getScreenManager().getCurrentScreen()));
        activity.getScreenManager().goBack();
        StartDriver.runUntil(() -> true);
        assertEquals("NEW_ALBUM", activity.getScreenManager().getCurrentScreen());
    }

    /** Links reaching the running app: the site's /mobile paths, showscreen values. */
    @Test
    public void linksToTheRunningAppOpenTheirScreens() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("ALBUM_LIST", controller.get().getScreenManager().getCurrentScreen());

        assertEquals("CALENDAR_SELECT_FORMAT", screenAfter(controller, view("https://www.photobook.example/mobile/calendar_create")));
        assertEquals("LEGAL_NOTICE", screenAfter(controller, view("photobook-example://app?showscreen=legalnotice")));
        assertEquals("ALBUM_LIST", screenAfter(controller, view("https://photobook.example/mobile/books")));
    }

    /**
     * The legalnotice link's notice, accepted, closes back to the screen under it, whose app bar has
     * its menu button again; once accepted, the link's notice closes at once.
     */
    @Test
    public void theLegalNoticeLinksNoticeClosesOnceAccepted() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertEquals("LEGAL_NOTICE", screenAfter(controller, view("photobook-example://app?showscreen=legalnotice")));
        activity.findViewById(LupaGroupResourceIds.f9).performClick();
        CalendarTest.next(activity, "Next");
        assertEquals("ALBUM_LIST", activity.getScreenManager().getCurrentScreen());
        StartDriver.openMenuWithButton(activity);

        long asked = server.getReceived().stream().filter(r -> "license".equals(r.param("method"))).count();
        controller.newIntent(view("photobook-example://app?showscreen=legalnotice"));
        StartDriver.runUntil(() -> server.getReceived().stream().filter(r -> "license".equals(r.param("method"))).count() > asked
                && "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Links of other sites or unknown routes are dropped: the screen stays. */
    @Test
    public void unknownLinksAreDropped() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("ALBUM_LIST", screenAfter(controller, view("https://other.example/mobile/books")));
        assertEquals("ALBUM_LIST", screenAfter(controller, view("https://photobook.example/mobile/nothing")));
        assertEquals("ALBUM_LIST", screenAfter(controller, view("photobook-example://app?showscreen=nothing")));
        assertEquals("ALBUM_LIST", screenAfter(controller, view("photobook-example://app?showscreen=images")));
    }

    /** Images shared to the app open the album chooser with them. */
    @Test
    public void sharedImagesOpenTheAlbumChooser() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
        assertEquals("ALBUM_CHOOSE", screenAfter(controller, share));
    }
}

package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import il.co.eltevik.lupagroupa.album.AlbumListFragment;
import il.co.eltevik.lupagroupa.gallery.GalleryMode;
import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.lupagroupa.gallery.GallerySourceButton;
import stubserver.StubServer;
import stubserver.stories.StoriesServer;

/** The stories header of the album list, as the app config sets it up. */
@RunWith(RobolectricTestRunner.class)
public class StoriesHeaderTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;
    private final StoriesServer stories = rule.alsoClose(StoriesServer::new);

    /** Starts the app with the stories list service on the stand-in and opens the album list by its link. */
    static MainActivity openAlbumList(StubServer server, StoriesServer stories, String link) {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        activity.getLupaApplication().getSettings().peltedorListHost.setValue(stories.url());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        return activity;
    }

    /** The album list's first row, its stories header. */
    static View header(MainActivity activity) {
        AlbumListFragment albums = (AlbumListFragment) activity.getScreenManager().currentFragment();
        return albums.adapter.peltedorHolder.itemView;
    }

    @Test
    public void theAlbumListShowsTheStoriesItsConfigNames() {
        stories.addStory(stories.addGroup("tok-albums", "g1", "Summer"), "s1", "Beach", null);
        stories.addStory(stories.addGroup("tok-albums", "g2", "Winter"), "s2", "Snow", null);
        server.state.setPeltedorScreen("album_list", true, "tok-albums", null, null);

        MainActivity activity = openAlbumList(server, stories, "photobook-example://app?showscreen=albums");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Winter"));

        assertTrue(StartDriver.visibleText(activity).contains("Summer"));
        StoriesServer.Received list = stories.received().get(0);
        assertEquals("/sdk/v1/story_groups/tok-albums", list.path);
        // The custom parameter is the user's token.
        assertTrue(list.body, list.body.contains("\"custom_parameter\":\"" + activity.getLupaApplication().getSettings().getToken() + "\""));
    }

    @Test
    public void aHeaderWhoseStoriesDoNotLoadCollapses() {
        server.state.setPeltedorScreen("album_list", true, "no-such-token", null, null);
        MainActivity activity = openAlbumList(server, stories, "photobook-example://app?showscreen=albums");
        AlbumListFragment albums = (AlbumListFragment) activity.getScreenManager().currentFragment();
        // The failed load turns the header off, and the list lays the header out again a frame later.
        StartDriver.runUntil(() -> !albums.adapter.peltedorParam.mEnabled && header(activity).getHeight() == 0);

        assertEquals(404, stories.received().get(0).status);
        assertEquals(0, header(activity).getHeight());

    }

    @Test
    public void aScreenWhoseStoriesAreOffAsksForNone() {
        stories.addStory(stories.addGroup("tok-albums", "g1", "Summer"), "s1", "Beach", null);
        server.state.setPeltedorScreen("album_list", false, "tok-albums", null, null);

        MainActivity activity = openAlbumList(server, stories, "photobook-example://app?showscreen=albums");
        // Two seconds both of real time (the requests run on their own threads) and of the app's clock
        // (under load the real seconds hold fewer of its steps).
        long start = System.currentTimeMillis();
        long appStart = android.os.SystemClock.uptimeMillis();
        StartDriver.runUntil(() -> System.currentTimeMillis() - start > 2000 && android.os.SystemClock.uptimeMillis() - appStart > 2000);

        assertEquals(false, ((AlbumListFragment) activity.getScreenManager().currentFragment()).adapter.peltedorParam.mEnabled);
        assertTrue(stories.received().isEmpty());
        assertFalse(StartDriver.visibleText(activity).contains("Summer"));
    }

    @Test
    public void theGooglePhotosPickersVideoButtonPlaysItsStoryGroup() {
        stories.addStory(stories.addGroup("tok-gp", "g-other", "Other"), "s0", "Elsewhere", null);
        stories.addStory(stories.addGroup("tok-gp", "g-howto", "How to pick"), "s1", "Open Google Photos", null);
        server.state.setPeltedorScreen("gppicker", true, "tok-gp", "g-howto", null);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        activity.getLupaApplication().getSettings().peltedorListHost.setValue(stories.url());

        activity.getScreenManager().showGPPickerHost(new GalleryParameters(null, null, GalleryMode.ALBUM_IMAGES, GallerySourceButton.NEW, false, true, null, false, null));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("How to pick"));
        activity.findViewById(LupaGroupResourceIds.pickerHostVideoButton).performClick();

        // The player shows the configured group's title over its story.
        StoriesTest.inPlayer("How to pick");
        assertEquals("/sdk/v1/story_groups/tok-gp", stories.received().get(0).path);
    }
}

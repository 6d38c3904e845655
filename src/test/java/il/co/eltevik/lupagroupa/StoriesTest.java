package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;
import stubserver.stories.StoriesServer;

/** Stories played from the album list's header: links, actions, poll and quiz conditions, seen state. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    private StubServer server;
    private StoriesServer stories;

    @Before
    public void startServers() throws Exception {
        server = StubServer.start();
        stories = new StoriesServer();
        server.state.setPeltedorScreen("album_list", true, "tok-albums", null, null);
    }

    @After
    public void stopServers() throws Exception {
        stories.close();
        server.close();
    }

    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the story player showing text, once it does. */
    static TextView inPlayer(String text) {
        TextView[] found = new TextView[1];
        StartDriver.runUntil(() -> {
            Dialog player = ShadowDialog.getLatestDialog();
            return player != null && (found[0] = findText(player.getWindow().getDecorView(), text)) != null;
        });
        return found[0];
    }

    /** The header's group titles as shown, of those named. */
    static List<String> shownGroups(MainActivity activity, String... titles) {
        return StartDriver.visibleText(activity).stream().filter(List.of(titles)::contains).collect(Collectors.toList());
    }

    @Test
    public void aStoriesLinkOpensItsStoryWhoseButtonOpensItsUrl() {
        JsonObject summer = stories.addGroup("tok-albums", "g1", "Summer");
        stories.addStory(summer, "s1", "Beach", "https://example.org/beach");
        stories.addStory(summer, "s2", "Dunes", "https://example.org/dunes");

        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://peltedor?g=g1&s=s2");
        // The text is the button layer's face; the layer takes the tap.
        ((View) inPlayer("Dunes").getParent()).performClick();
        StartDriver.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/dunes"), opened.getData());
    }

    @Test
    public void aQuizAnswerUnlocksTheStoriesThatAskForItAndASeenGroupGoesLast() {
        JsonObject quiz = stories.addGroup("tok-albums", "g-quiz", "Quiz");
        stories.addQuestion(quiz, "s-quiz", "quiz", "quiz-1", "Which sea?", "Red", "Dead");
        JsonObject dead = stories.addGroup("tok-albums", "g-dead", "Dead Sea trips");
        stories.requireAnswer(dead, stories.addStory(dead, "s-dead", "Floating", null), "quiz-1", "quiz", 1);
        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://app?showscreen=albums");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Quiz"));
        assertEquals(List.of("Quiz"), shownGroups(activity, "Quiz", "Dead Sea trips"));

        ((View) findText(StoriesHeaderTest.header(activity), "Quiz").getParent()).performClick();
        // The player marks the story seen once its layers are in (a posted step), which can come
        // after its options show: the user answers the story as it plays.
        StartDriver.runUntil(() -> activity.getSharedPreferences("stryly-local-storage", 0).getBoolean("g-quiz_s-quiz", false));
        inPlayer("Dead").performClick();
        StartDriver.runUntil(() -> shownGroups(activity, "Quiz", "Dead Sea trips").size() == 2);

        // The quiz's group, now seen, follows the unseen one.
        assertEquals(List.of("Dead Sea trips", "Quiz"), shownGroups(activity, "Quiz", "Dead Sea trips"));
        assertEquals(1, activity.getSharedPreferences("stryly-quiz-results", 0).getInt("quiz-1", -1));
    }

    @Test
    public void aTappedGroupOpensAtItsFirstStoryTheUserMayWatch() {
        stories.addQuestion(stories.addGroup("tok-albums", "g-quiz", "Quiz"), "s-quiz", "quiz", "quiz-1", "Which sea?", "Red", "Dead");
        JsonObject dead = stories.addGroup("tok-albums", "g-dead", "Dead Sea trips");
        stories.requireAnswer(dead, stories.addStory(dead, "s-locked", "Floating", null), "quiz-1", "quiz", 1);
        stories.addStory(dead, "s-open", "Salt", null);
        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://app?showscreen=albums");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Dead Sea trips"));

        // The quiz is not answered: the group's first story is not for this user.
        ((View) findText(StoriesHeaderTest.header(activity), "Dead Sea trips").getParent()).performClick();
        SharedPreferences seen = activity.getSharedPreferences("stryly-local-storage", 0);
        StartDriver.runUntil(() -> seen.getBoolean("g-dead_s-open", false));
        assertFalse(seen.getBoolean("g-dead_s-locked", false));
    }

    /** Native graphics: the title's width comes from the font's measures. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLongGroupTitleLeavesThePlayersCloseButtonClear() {
        stories.addStory(stories.addGroup("tok-albums", "g1", "Summer holidays by the sea with the whole family"), "s1", "Beach", null);
        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://peltedor?g=g1");

        View title = inPlayer("Summer holidays by the sea with the whole family");
        View close = ShadowDialog.getLatestDialog().findViewById(R.id.peltedor_story_close);
        assertTrue(title.getRight() + " > " + close.getLeft(), title.getRight() <= close.getLeft());
    }

    @Test
    public void aGroupOfThreeStoriesPlaysThroughEachMarkedSeen() {
        JsonObject trip = stories.addGroup("tok-albums", "g-trip", "Trip");
        for (String story : List.of("s1", "s2", "s3")) stories.addStory(trip, story, story, null);
        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://app?showscreen=albums");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Trip"));

        // No taps: each story plays its time out and the player goes on to the next.
        ((View) findText(StoriesHeaderTest.header(activity), "Trip").getParent()).performClick();
        SharedPreferences seen = activity.getSharedPreferences("stryly-local-storage", 0);
        StartDriver.runUntil(() -> seen.getBoolean("g-trip_s1", false) && seen.getBoolean("g-trip_s2", false) && seen.getBoolean("g-trip_s3", false));
    }

    /** A right-to-left layout's player mirrors its tap zones: its right side, where a story starts, goes back. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "iw-ldrtl")
    public void inARightToLeftLayoutATapOnTheRightGoesBackAStory() {
        JsonObject trip = stories.addGroup("tok-albums", "g-trip", "Trip");
        stories.addStory(trip, "s1", "Beach", null);
        stories.addStory(trip, "s2", "Dunes", null);
        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://peltedor?g=g-trip&s=s2");
        SharedPreferences seen = activity.getSharedPreferences("stryly-local-storage", 0);
        StartDriver.runUntil(() -> seen.getBoolean("g-trip_s2", false));

        View player = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.peltedor_story_root)).getChildAt(0);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            player.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, player.getWidth() * 5 / 6f, player.getHeight() / 2f, 0));
        }
        StartDriver.runUntil(() -> seen.getBoolean("g-trip_s1", false));
    }

    /** The onboarding link plays the Google Photos picker's stories, which its own token lists. */
    @Test
    public void theOnboardingLinkPlaysThePickersStoryGroup() {
        stories.addStory(stories.addGroup("tok-albums", "g1", "Summer"), "s1", "Beach", null);
        stories.addStory(stories.addGroup("tok-gp", "g-howto", "How to pick"), "s-howto", "Open Google Photos", null);
        server.state.setPeltedorScreen("gppicker", true, "tok-gp", "g-howto", null);

        StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://app?showscreen=peltedor-onboarding");
        inPlayer("How to pick");
    }

    @Test
    public void aLinkToAGroupThatIsNotThereOpensNothing() {
        stories.addStory(stories.addGroup("tok-albums", "g1", "Summer"), "s1", "Beach", null);

        MainActivity activity = StoriesHeaderTest.openAlbumList(server, stories, "photobook-example://peltedor?g=g9");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Summer"));

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("ALBUM_LIST", activity.getScreenManager().getCurrentScreen());
        assertFalse(StartDriver.visibleText(activity).contains("Beach"));
    }
}

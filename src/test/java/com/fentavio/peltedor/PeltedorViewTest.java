package com.fentavio.peltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentavio.peltedor.analytics.PeltedorEvent;
import com.fentavio.peltedor.config.PeltedorConfig;
import com.fentavio.peltedor.config.PeltedorNetworkConfig;
import com.fentavio.peltedor.config.styling.story.PeltedorStoryStyling;
import com.fentavio.peltedor.storylypresenter.storylylayer.RoundedBorderDrawable;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import stubserver.stories.StoriesServer;

@RunWith(RobolectricTestRunner.class)
public class PeltedorViewTest {

    /** Records the calls PeltedorController cares about. */
    static class Recorder implements PeltedorListener {
        final List<PeltedorDataSource> loads = new ArrayList<>();
        List<StoryGroup> lastGroups;
        String failure;
        final List<String> actions = new ArrayList<>();
        int shown;

        @Override public void peltedorLoaded(@NonNull PeltedorView v, @NonNull List<StoryGroup> groups, @NonNull PeltedorDataSource source) {
            loads.add(source);
            lastGroups = groups;
        }
        @Override public void peltedorLoadFailed(@NonNull PeltedorView v, @NonNull String message) { failure = message; }
        @Override public void peltedorEvent(@NonNull PeltedorView v, @NonNull PeltedorEvent e, StoryGroup g, Story s, StoryComponent c) { }
        @Override public void peltedorSizeChanged(@NonNull PeltedorView v, @NonNull Pair<Integer, Integer> size) { }
        @Override public void peltedorUserInteracted(@NonNull PeltedorView v, @NonNull StoryGroup g, @NonNull Story s, @NonNull StoryComponent c) { }
        @Override public void peltedorActionClicked(@NonNull PeltedorView v, @NonNull Story story) { actions.add(story.getActionUrl()); }
        @Override public void peltedorStoryShown(@NonNull PeltedorView v) { shown++; }
        @Override public void peltedorStoryShowFailed(@NonNull PeltedorView v, String message) { }
        @Override public void peltedorStoryDismissed(@NonNull PeltedorView v) { }
    }

    private StoriesServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StoriesServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Configures the view the way PeltedorController does, against the stand-in server. */
    private PeltedorView startView(String token, boolean testMode, Recorder recorder) {
        PeltedorView view = new PeltedorView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPeltedorInit(new PeltedorInit(token, new PeltedorConfig.Builder()
                .setCustomParameter("user-7")
                .setLayoutDirection(PeltedorLayoutDirection.LTR)
                .setStoryStyling(new PeltedorStoryStyling.Builder().setTitleTypeface(null).build())
                .setTestMode(testMode)
                .setNetworkConfig(new PeltedorNetworkConfig.Builder().setListHost(server.url()).build())
                .build()));
        view.setPeltedorListener(recorder);
        return view;
    }

    private List<StoriesServer.Received> listRequests() {
        List<StoriesServer.Received> list = new ArrayList<>();
        for (StoriesServer.Received r : server.received()) if (r.path.startsWith("/sdk/")) list.add(r);
        return list;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root showing text, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View groupItem(PeltedorView view, int index) {
        shownTitles(view);
        return ((RecyclerView) view.getChildAt(0)).getChildAt(index);
    }

    static List<String> shownTitles(PeltedorView view) {
        RecyclerView list = (RecyclerView) view.getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(il.co.eltevik.lupagroupa.R.id.peltedor_group_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void loadsTheGroupsOfItsTokenAndShowsThem() throws Exception {
        JsonObject summer = server.addGroup("tok-1", "g1", "Summer");
        server.addStory(summer, "s1", "Beach", "https://example.org/beach");
        JsonObject winter = server.addGroup("tok-1", "g2", "Winter");
        server.addStory(winter, "s2", "Snow", null);
        Recorder recorder = new Recorder();

        PeltedorView view = startView("tok-1", false, recorder);
        waitFor(() -> recorder.loads.contains(PeltedorDataSource.Network));

        assertEquals(List.of("Summer", "Winter"), shownTitles(view));
        assertEquals("g1", recorder.lastGroups.get(0).getUniqueId());
        StoriesServer.Received request = listRequests().get(0);
        assertEquals("POST", request.method);
        assertEquals("tok-1", request.headers.get("Authorization"));
        assertTrue(request.body, request.body.contains("\"custom_parameter\":\"user-7\""));
    }

    @Test
    public void storiesWhoseConditionIsNotMetAreLeftOut() throws Exception {
        JsonObject quizFans = server.addGroup("tok-3", "g-fans", "For fans");
        server.requireAnswer(quizFans, server.addStory(quizFans, "s-fans", "You liked it", null), "poll-1", "poll", 0);
        JsonObject others = server.addGroup("tok-3", "g-others", "For others");
        server.requireAnswer(others, server.addStory(others, "s-others", "You did not", null), "poll-1", "poll", 1);
        // The poll stores a yes (the first option) as true.
        activity.getSharedPreferences("stryly-poll-results", 0).edit().putBoolean("poll-1", true).commit();
        Recorder recorder = new Recorder();

        PeltedorView view = startView("tok-3", false, recorder);
        waitFor(() -> recorder.loads.contains(PeltedorDataSource.Network));

        assertEquals(List.of("For fans"), shownTitles(view));
    }

    @Test
    public void aCurrentListIsNotSentAgain() throws Exception {
        server.addStory(server.addGroup("tok-4", "g1", "Summer"), "s1", "Beach", null);
        Recorder first = new Recorder();
        startView("tok-4", true, first);
        waitFor(() -> first.loads.contains(PeltedorDataSource.Network));
        File[] saved = new File[1];
        waitFor(() -> {
            File[] files = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("stryly-meta-cache-"));
            saved[0] = files != null && files.length == 1 ? files[0] : null;
            return saved[0] != null;
        });

        Recorder second = new Recorder();
        PeltedorView view = startView("tok-4", true, second);
        waitFor(() -> second.loads.contains(PeltedorDataSource.ETag));

        assertEquals(List.of(PeltedorDataSource.Local, PeltedorDataSource.ETag), second.loads);
        StoriesServer.Received again = listRequests().get(1);
        assertTrue(again.headers.get("If-None-Match").startsWith("\""));
        assertEquals(304, again.status);
        assertEquals(List.of("Summer"), shownTitles(view));
    }

    @Test
    public void aTappedGroupOpensItsStoryWhoseButtonReachesTheListener() throws Exception {
        server.addStory(server.addGroup("tok-5", "g1", "Summer"), "s1", "Beach", "https://example.org/beach");
        Recorder recorder = new Recorder();
        PeltedorView view = startView("tok-5", false, recorder);
        waitFor(() -> recorder.loads.contains(PeltedorDataSource.Network));

        groupItem(view, 0).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        TextView[] button = new TextView[1];
        waitFor(() -> (button[0] = findText(player.getWindow().getDecorView(), "Beach")) != null);
        waitFor(() -> view.getGroups$lupagroupa().get(0).getSeen());
        // The text is the button layer's face; the layer takes the tap.
        ((View) button[0].getParent()).performClick();

        assertTrue(player.isShowing());
        assertEquals(1, recorder.shown);
        assertEquals(List.of("https://example.org/beach"), recorder.actions);
    }

    @Test
    public void aStoryAskedForBeforeTheGroupsArriveOpensOnceTheyDo() throws Exception {
        JsonObject summer = server.addGroup("tok-7", "g1", "Summer");
        server.addStory(summer, "s1", "Beach", "https://example.org/beach");
        server.addStory(summer, "s2", "Dunes", "https://example.org/dunes");
        Recorder recorder = new Recorder();
        PeltedorView view = startView("tok-7", false, recorder);

        // What a stories link does (PeltedorController.showStory with its g and s values).
        assertTrue(view.openStory("g1", "s2"));
        waitFor(() -> recorder.shown == 1);

        // The player starts at the linked story: it is the one seen, the first is not.
        waitFor(() -> view.getGroups$lupagroupa().get(0).getStories().get(1).getSeen());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(false, view.getGroups$lupagroupa().get(0).getStories().get(0).getSeen());
    }

    @Test
    public void aPollAnswerUnlocksTheStoriesThatAskForIt() throws Exception {
        JsonObject poll = server.addGroup("tok-6", "g-poll", "Your turn");
        server.addPoll(poll, "s-poll", "poll-2", "Coffee or tea?", "Coffee", "Tea");
        JsonObject coffee = server.addGroup("tok-6", "g-coffee", "For coffee lovers");
        server.requireAnswer(coffee, server.addStory(coffee, "s-coffee", "Espresso", null), "poll-2", "poll", 0);
        Recorder recorder = new Recorder();
        PeltedorView view = startView("tok-6", false, recorder);
        waitFor(() -> recorder.loads.contains(PeltedorDataSource.Network));
        assertEquals(List.of("Your turn"), shownTitles(view));

        groupItem(view, 0).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        TextView[] coffeeOption = new TextView[1];
        waitFor(() -> (coffeeOption[0] = findText(player.getWindow().getDecorView(), "Coffee")) != null);
        coffeeOption[0].performClick();
        waitFor(() -> shownTitles(view).size() == 2);

        // The poll's group, now seen, follows the unseen one.
        assertEquals(List.of("For coffee lovers", "Your turn"), shownTitles(view));
        assertTrue(activity.getSharedPreferences("stryly-poll-results", 0).getBoolean("poll-2", false));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aResizedBorderDrawsOnlyItsNewOutline() {
        RoundedBorderDrawable border = new RoundedBorderDrawable(10f, 22, 4, Color.BLACK, Color.WHITE);
        border.setBounds(0, 0, 200, 100);
        border.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        border.setBounds(0, 0, 100, 50);
        Bitmap redrawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        border.draw(new Canvas(redrawn));

        assertEquals(Color.WHITE, redrawn.getPixel(50, 10));
        assertEquals(Color.TRANSPARENT, redrawn.getPixel(150, 40));
    }
}

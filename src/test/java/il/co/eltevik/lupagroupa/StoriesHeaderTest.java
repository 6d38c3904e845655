package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.peltedor.PeltedorViewHolder;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoriesHeaderTest {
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
    public void aStoriesHeaderWhoseGroupsDoNotLoadCollapses() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        // The header sits in a list on the screen, as an adapter's item does.
        FrameLayout list = new FrameLayout(activity);
        activity.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View header = LayoutInflater.from(activity).inflate(LayoutIds.peltedorHeader, list, false);
        list.addView(header);
        List<Boolean> loads = new ArrayList<>();

        new PeltedorViewHolder(header, "unknown-token", null, "user-7", true, false, new PeltedorViewHolder.HolderListener() {
            @Override public void onLoaded(boolean groupsLoaded, String selectedGroupId) { loads.add(groupsLoaded); }
            @Override public void onActionClicked(String url) { }
        });
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, header.getLayoutParams().height);
        StartDriver.runUntil(() -> !loads.isEmpty());

        assertEquals(List.of(false), loads);
        assertEquals(0, header.getLayoutParams().height);
    }
}

package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

/** Album sharing: the owner answering a friend's request to join a private album. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private ServerState.User friend;

    private ServerState.Album privateAlbumWithARequest() {
        ServerState.Album album = server.state.newAlbum(CalendarTest.user);
        album.name = "Summer";
        album.linkType = "private";
        friend = server.state.newUser();
        friend.firstName = "Noa";
        friend.lastName = "Bar";
        album.waitingFriends.add(friend);
        return album;
    }

    @Test
    public void theOwnerApprovesAFriendRequestFromItsLink() {
        MainActivity activity = CalendarTest.signedIn(server);
        ServerState.Album album = privateAlbumWithARequest();
        CalendarTest.openLink(activity, "photobook-example://app?showscreen=friendapprove&eventtoken=" + album.token + "&mastertoken=" + friend.masterId);
        StartDriver.runUntil(() -> album.friends.isEmpty() && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        String message = CalendarTest.dialogText();
        assertTrue(message, message.contains("Noa Bar") && message.contains("asks to join your album") && message.contains("Summer"));
        CalendarTest.answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> album.friends.contains(friend));
        assertTrue(album.waitingFriends.isEmpty());
    }

    @Test
    public void theOwnerDeclinesAFriendRequest() {
        MainActivity activity = CalendarTest.signedIn(server);
        ServerState.Album album = privateAlbumWithARequest();
        CalendarTest.openLink(activity, "photobook-example://app?showscreen=friendapprove&eventtoken=" + album.token + "&mastertoken=" + friend.masterId);
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        CalendarTest.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        StartDriver.runUntil(() -> album.waitingFriends.isEmpty());
        assertEquals(0, album.friends.size());
    }
}

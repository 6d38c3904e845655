package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

/** Album sharing: the owner answering a friend's request to join a private album. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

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

    /** The link names the album and its owner, and so does the request screen after Join; asking again shows that screen at once. */
    @Test
    public void aFriendAsksToJoinAPrivateAlbumFromItsShareLink() {
        MainActivity activity = CalendarTest.signedIn(server);
        ServerState.Album album = yaelsLakeHouse();
        album.linkType = "private";
        CalendarTest.openLink(activity, "https://photobook.example/appinvite/" + album.shareToken);
        StartDriver.runUntil(() -> "SHARE_LINK".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(shownText(activity).contains("Yael invites you to the album Lake house"));

        CalendarTest.click(CalendarTest.screen(activity), "Ask to join");
        StartDriver.runUntil(() -> "FRIEND_REQUESTED".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(shownText(activity).contains("Your request to join Lake house was sent to Yael"));
        assertTrue(album.waitingFriends.contains(CalendarTest.user));
        assertTrue(album.friends.isEmpty());

        activity.getScreenManager().goBack();
        StartDriver.runUntil(() -> "SHARE_LINK".equals(activity.getScreenManager().getCurrentScreen()));
        activity.getScreenManager().goBack();
        StartDriver.runUntil(() -> !"SHARE_LINK".equals(activity.getScreenManager().getCurrentScreen()));
        CalendarTest.openLink(activity, "https://photobook.example/appinvite/" + album.shareToken);
        StartDriver.runUntil(() -> "FRIEND_REQUESTED".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Another user's album, Yael's "Lake house". */
    private ServerState.Album yaelsLakeHouse() {
        ServerState.User owner = server.state.newUser();
        owner.firstName = "Yael";
        ServerState.Album album = server.state.newAlbum(owner);
        album.name = "Lake house";
        return album;
    }

    /** The screen's words, less the marks that keep each name's direction. */
    private static String shownText(MainActivity activity) {
        return StartDriver.visibleText(activity).toString().replace("\u200e", "");
    }

    /** The invite code screen takes the code a friend sent and opens that album's invitation. */
    @Test
    public void aFriendJoinsByTheInviteCode() {
        MainActivity activity = CalendarTest.signedIn(server);
        ServerState.Album album = yaelsLakeHouse();
        activity.getScreenManager().showInviteCode();
        StartDriver.runUntil(() -> StartDriver.findShown(CalendarTest.screen(activity), "OK") != null);
        android.view.View ok = StartDriver.findShown(CalendarTest.screen(activity), "OK");
        ((android.widget.EditText) ((android.view.ViewGroup) ok.getParent()).getChildAt(0)).setText(album.shareToken);
        StartDriver.tap(ok);
        StartDriver.runUntil(() -> "SHARE_LINK".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(shownText(activity).contains("Yael invites you to the album Lake house"));
    }

    @Test
    public void aLinkToNoAlbumSaysItNoLongerWorks() {
        MainActivity activity = CalendarTest.signedIn(server);
        CalendarTest.openLink(activity, "https://photobook.example/appinvite/gone");
        StartDriver.runUntil(() -> CalendarTest.dialogText().contains(activity.getString(StringIds2.albumAccessExpired)));
    }

    @Test
    public void theOwnerInvitesFriendsByEmailWithAPrivateLink() {
        MainActivity activity = CalendarTest.signedIn(server);
        ServerState.Album album = server.state.newAlbum(CalendarTest.user);
        album.name = "Summer";
        il.co.eltevik.protocol.groupa.EventInfo info = new com.google.gson.Gson().fromJson("{\"event_token\":\"" + album.token
                + "\",\"event_type\":\"REGULAR\",\"is_album_owner\":true,\"name\":\"Summer\",\"event_status\":\"OPEN\"}", il.co.eltevik.protocol.groupa.EventInfo.class);
        activity.getScreenManager().showFriendInvite(new il.co.eltevik.lupagroupa.album.AlbumParameters(new il.co.eltevik.lupagroupa.album.Album(info), 0));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("I approve each friend who asks to join"));
        assertTrue(StartDriver.visibleText(activity).toString().contains("Invite friends to Summer"));

        CalendarTest.next(activity, "Invite");
        StartDriver.runUntil(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        android.content.Intent email = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        String text = email.getStringExtra(android.content.Intent.EXTRA_TEXT);
        assertEquals("private", album.linkType);

        // A friend taps the e-mail's link: the app opens on the album's invitation.
        ServerRule.signIn(server, AccountTest.member(server, "noa@example.com", "secret12"));
        CalendarTest.openLink(activity, text.substring(text.lastIndexOf("https://")));
        StartDriver.runUntil(() -> "SHARE_LINK".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(shownText(activity).contains("Dana invites you to the album Summer"));
    }

    @Test
    public void theOwnerMakesAnAlbumPrivateFromTheAlbumList() {
        ServerState.User owner = AlbumsTest.loggedIn(server);
        ServerState.Album album = AlbumsTest.album(server, owner, "Trip", 0);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        shareFromTheList(activity, "Trip");
        whoCanJoin(activity);

        CalendarTest.click(CalendarTest.screen(activity), "I approve each friend who asks to join");
        CalendarTest.next(activity, "Next");
        assertEquals("Change who can join?", AccountTest.dialogTitle());
        CalendarTest.answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> "SHARE_USER_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("private", album.linkType);
    }

    /** A guest's Share asks for a login first; once signed in, the album's share type opens. */
    @Test
    public void aGuestSharesAnAlbumAfterSigningIn() {
        MainActivity activity = guestWithAlbum("Trip");
        shareFromTheList(activity, "Trip");
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));

        AccountTest.click(activity, LupaGroupResourceIds.LOGIN_BUTTON_GOOGLE);
        StartDriver.runUntil(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        stubserver.SignInStandIns.answerGoogleSignIn(activity, "gal@example.com");
        whoCanJoin(activity);
    }

    /** A guest who backs out of the login its Share asked for, then logs in from the menu, gets the album list, not the share. */
    @Test
    public void aGuestsShareLeftAtItsLoginIsNotOpenedByALaterLogin() {
        AccountTest.member(server, "dana@example.com", "secret12");
        MainActivity activity = guestBackFromShareLogin("Trip");

        AccountTest.openLogin(activity);
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        AccountTest.click(activity, LupaGroupResourceIds.LOGIN_BTN);
        assertAlbumListNotShare(activity, "Trip");
    }

    /** A guest who backs out of the login its Share asked for, then signs up from the registration link, gets the album list. */
    @Test
    public void aGuestsShareLeftAtItsLoginIsNotOpenedByALaterSignUp() {
        MainActivity activity = guestBackFromShareLogin("Trip");

        AccountTest.fillSignUp(activity, "Noa", "Cohen", "noa@example.com", "longsecret", "longsecret");
        AccountTest.click(activity, R.id.acceptLicenseCheckbox);
        AccountTest.click(activity, R.id.continueButton);
        assertAlbumListNotShare(activity, "Trip");
    }

    /** A guest with this album taps its Share, then backs out of the login it asks for, to the album list. */
    private MainActivity guestBackFromShareLogin(String album) {
        MainActivity activity = guestWithAlbum(album);
        shareFromTheList(activity, album);
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));
        activity.onBackPressed();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        return activity;
    }

    /** Once logged in, the album list with this album is shown, not the album's friends list. */
    private static void assertAlbumListNotShare(MainActivity activity, String album) {
        StartDriver.runUntil(() -> "SHARE_USER_LIST".equals(activity.getScreenManager().getCurrentScreen())
                || "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()) && AlbumsTest.listText(activity).contains(album));
        assertEquals("ALBUM_LIST", activity.getScreenManager().getCurrentScreen());
    }

    /** A guest (the anonymous user) with an album of this name, at the app's first screen. */
    private MainActivity guestWithAlbum(String name) {
        ServerState.User guest = server.state.newUser();
        AlbumsTest.album(server, guest, name, 0);
        LupaApplication app = StartDriver.app(server);
        String token = server.state.issueToken(guest);
        app.getSettings().saveAccountInfo(token, guest.masterId, "", "", "", true, il.co.eltevik.lupagroupa.account.AccountType.LUPA);
        app.getProtocol().setToken(token);
        return StartDriver.startToFirstScreen(server);
    }

    /** The album list's More → Share on the album's row. */
    private static void shareFromTheList(MainActivity activity, String album) {
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains(album));
        android.view.View row = AlbumsTest.rowOf(activity, album);
        StartDriver.tap(row.findViewById(IdRes.album_more_button));
        StartDriver.tap(row.findViewById(IdRes.menu_send));
    }

    /** The album's friends list, then its footer row: the share type, who can join. */
    private static void whoCanJoin(MainActivity activity) {
        StartDriver.runUntil(() -> "SHARE_USER_LIST".equals(activity.getScreenManager().getCurrentScreen())
                && StartDriver.findShown(CalendarTest.screen(activity), "Who can join") != null);
        CalendarTest.click(CalendarTest.screen(activity), "Who can join");
        StartDriver.runUntil(() -> "SHARE_TYPE".equals(activity.getScreenManager().getCurrentScreen())
                && StartDriver.visibleText(activity).contains("I approve each friend who asks to join"));
    }

    /** More → Share lists the album's friends: the owner approves the waiting one and removes the connected one. */
    @Test
    public void theOwnerApprovesAndRemovesFriendsInTheAlbumsFriendsList() {
        ServerState.User owner = AlbumsTest.loggedIn(server);
        ServerState.Album album = AlbumsTest.album(server, owner, "Trip", 0);
        ServerState.User dan = server.state.newUser();
        dan.firstName = "Dan";
        album.friends.add(dan);
        ServerState.User noa = server.state.newUser();
        noa.firstName = "Noa";
        album.waitingFriends.add(noa);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        shareFromTheList(activity, "Trip");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).containsAll(java.util.List.of("Dan", "Noa", "Who can join")));

        CalendarTest.click(CalendarTest.screen(activity), "Noa");
        assertTrue(shownText(activity).contains("Noa asks to join your album Trip"));
        CalendarTest.click(CalendarTest.screen(activity), "Confirm");
        // the approval done, its question gone and the list reloaded behind its loader (under load the app's answer lags the server's)
        StartDriver.runUntil(() -> album.friends.contains(noa) && album.waitingFriends.isEmpty() && !shownText(activity).contains("asks to join")
                && !((BaseFragment) activity.getScreenManager().currentFragment()).isBlockingLoaderVisible(true));

        CalendarTest.click(CalendarTest.screen(activity), "Dan");
        StartDriver.runUntil(() -> shownText(activity).contains("Remove Dan from the album Trip?"));
        CalendarTest.click(CalendarTest.screen(activity), "OK");
        StartDriver.runUntil(() -> !album.friends.contains(dan));
        StartDriver.runUntil(() -> !StartDriver.visibleText(activity).contains("Dan"));
    }

    /** The share type starts from the album's own link type: a private album made public asks first, then tells the server. */
    @Test
    public void theOwnerMakesAPrivateAlbumPublicFromTheAlbumList() {
        ServerState.User owner = AlbumsTest.loggedIn(server);
        ServerState.Album album = AlbumsTest.album(server, owner, "Picnic", 0);
        album.linkType = "private";
        MainActivity activity = StartDriver.startToFirstScreen(server);
        shareFromTheList(activity, "Picnic");
        whoCanJoin(activity);
        CalendarTest.click(CalendarTest.screen(activity), "Anyone with the link joins");
        CalendarTest.next(activity, "Next");
        assertTrue(CalendarTest.dialogText().contains("Change who can join?"));
        CalendarTest.answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> "public".equals(album.linkType));
    }

    @Test
    public void aNewAlbumsStartScreenLeadsToTheInviteOrToThePhotos() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ((android.widget.EditText) activity.findViewById(LupaGroupResourceIds.albumNameEdit)).setText("Summer trip");
        StartDriver.runUntil(() -> true);
        AlbumsTest.clickText(activity, activity.getString(StringIds.defaultTitle));
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));

        CalendarTest.click(CalendarTest.screen(activity), "Invite friends");
        StartDriver.runUntil(() -> "FRIEND_INVITE".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(StartDriver.visibleText(activity).toString().contains("Invite friends to Summer trip"));
        activity.getScreenManager().goBack();
        StartDriver.runUntil(() -> "IMAGE_LIST_EMPTY".equals(activity.getScreenManager().getCurrentScreen()));

        CalendarTest.click(CalendarTest.screen(activity), "Add photos myself");
        StartDriver.runUntil(() -> true);
        assertEquals(StartDriver.visibleText(activity).toString(), "GALLERY_ALBUM", activity.getScreenManager().getCurrentScreen());
    }
}

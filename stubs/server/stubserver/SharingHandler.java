package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ServerState.Album;
import stubserver.ServerState.User;
import stubserver.StubServer.Response;

/**
 * Sharing an album with friends: its invitation link, joining through it (at once for a public
 * link, after the owner approves for a private one), the link type (and with it the public or
 * private state the album list shows), the friends list, approving and removing friends and
 * leaving an album. A link that names no album is code 100. The link's
 * info (friendshareinfo) gives the album's token only to who may see it, and is_exists when the
 * user's request to join waits for the owner.
 */
public class SharingHandler implements StubServer.Handler {

    static final int ERROR_NO_LINK = 100;

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=friendinvite", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> {
            album.linkType = r.param("link_type");
            return Response.ok("https://photobook.example/appinvite/" + album.shareToken);
        }));
        server.route("api.aspx?method=friendchange", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> {
            album.linkType = r.param("link_type");
            return Response.ok(null);
        }));
        server.route("api.aspx?method=friendrequest", r -> AccountHandler.withUser(state, r, user -> {
            Album album = byShareToken(state, r.param("shared_token"));
            if (album == null) {
                return Response.error(ERROR_NO_LINK, "ERROR_NO_SHARE_LINK");
            }
            if (!album.canSee(user) && !album.waitingFriends.contains(user)) {
                (album.linkType.equals("private") ? album.waitingFriends : album.friends).add(user);
            }
            return Response.ok(Map.of("event_token", album.token, "event_link_type", album.linkType));
        }));
        server.route("api.aspx?method=friendshareinfo", r -> AccountHandler.withUser(state, r, user -> {
            Album album = byShareToken(state, r.param("shared_token"));
            if (album == null) {
                return Response.error(ERROR_NO_LINK, "ERROR_NO_SHARE_LINK");
            }
            Map<String, Object> info = new LinkedHashMap<>();
            if (album.canSee(user)) {
                info.put("event_token", album.token);
            }
            info.put("event_name", String.valueOf(album.name));
            info.put("master_name", album.owner.firstName);
            info.put("is_exists", album.waitingFriends.contains(user));
            info.put("sharing_status", album.linkType);
            return Response.ok(info);
        }));
        server.route("api.aspx?method=friendlist", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("name", album.name);
            group.put("link_type", album.linkType);
            List<Object> friends = new ArrayList<>();
            for (User friend : album.friends) {
                friends.add(friend(state, friend, true));
            }
            if (album.owner == user) {
                for (User friend : album.waitingFriends) {
                    friends.add(friend(state, friend, false));
                }
            }
            group.put("friends", friends);
            return Response.ok(group);
        }));
        server.route("api.aspx?method=friendapproved", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> {
            User friend = byMasterId(album.waitingFriends, r.param("master_token"));
            if (friend == null) {
                // approved already (an approve link tapped twice): nothing to change
                return byMasterId(album.friends, r.param("master_token")) != null ? Response.ok(null)
                        : Response.error(AlbumHandler.ERROR_NO_ACCESS, "ERROR_NO_FRIEND");
            }
            album.waitingFriends.remove(friend);
            album.friends.add(friend);
            return Response.ok(null);
        }));
        server.route("api.aspx?method=frienddelete", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> {
            User friend = byMasterId(album.friends, r.param("master_token"));
            if (friend == null) {
                friend = byMasterId(album.waitingFriends, r.param("master_token"));
            }
            if (friend == null) {
                return Response.error(AlbumHandler.ERROR_NO_ACCESS, "ERROR_NO_FRIEND");
            }
            album.friends.remove(friend);
            album.waitingFriends.remove(friend);
            return Response.ok(null);
        }));
        server.route("api.aspx?method=frienddestroy", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            album.friends.remove(user);
            return Response.ok(null);
        }));
    }

    private static Album byShareToken(ServerState state, String sharedToken) {
        for (Album album : state.albums.values()) {
            if (album.shareToken.equals(sharedToken)) {
                return album;
            }
        }
        return null;
    }

    private static User byMasterId(List<User> users, String masterId) {
        for (User user : users) {
            if (user.masterId.equals(masterId)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> friend(ServerState state, User friend, boolean connected) {
        return Map.of("master_token", friend.masterId, "name", (friend.firstName + " " + friend.lastName).trim(), "is_connected", connected);
    }
}

package stubserver;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in for Instagram's sign-in and graph API, which can't be had. Sign-in: signIn() is the user
 * signing in on Instagram's authorization page as an account the test added (addAccount): it keeps a
 * one-time code with the request's client and redirect and answers the redirect back to the app with the
 * code and the request's state, as Instagram does; the
 * token endpoint (instagram_auth_uri setting, here BASE/instagram/oauth/ + access_token) exchanges such a
 * code for the account's access token. Graph API (instagram_graph_uri, here BASE/instagram/): the user
 * of a token ("/me", which the app asks at the host's root), the signed-in account's photos (me/media,
 * pages of "data" with paging "next") and each photo's bytes. Tests add photos with addPhoto under an
 * access token; any other token is refused as Instagram refuses an expired one (HTTP 400, error code
 * 190), an unknown code or a mismatched client or redirect as Instagram refuses it (HTTP 400).
 */
public class InstagramHandler implements StubServer.Handler {
    /** Per access token: photo id -> JPEG bytes, in posting order. */
    public static final Map<String, Map<String, byte[]>> PHOTOS = new LinkedHashMap<>();
    /** Per access token: the account's user name. */
    private static final Map<String, String> USERS = new LinkedHashMap<>();
    /** Per one-time code: the access token, client id and redirect it was given for. */
    private static final Map<String, String[]> CODES = new LinkedHashMap<>();
    private static int codes;
    private static final int PAGE = 25;

    public static synchronized void addAccount(String username, String accessToken) {
        USERS.put(accessToken, username);
    }

    /**
     * The user signs in on the authorization page (the app's authorization request URI) as this
     * account and allows the app in. Answers the redirect back to the app, with the code and the request's state.
     */
    public static synchronized String signIn(String authorizationUri, String username) {
        Map<String, String> query = GoogleSignInHandler.query(URI.create(authorizationUri).getRawQuery());
        String token = USERS.entrySet().stream().filter(e -> e.getValue().equals(username)).map(Map.Entry::getKey).findFirst().orElse(null);
        if (token == null || !"code".equals(query.get("response_type"))) {
            throw new IllegalArgumentException("Instagram refuses this sign-in: " + authorizationUri);
        }
        String code = "ig-code-" + ++codes;
        CODES.put(code, new String[] {token, query.get("client_id"), query.get("redirect_uri")});
        return query.get("redirect_uri") + "?code=" + code + "&state=" + GoogleSignInHandler.encode(query.get("state"));
    }

    public static void addPhoto(String accessToken, String id, byte[] jpeg) {
        PHOTOS.computeIfAbsent(accessToken, t -> new LinkedHashMap<>()).put(id, jpeg);
    }

    @Override
    public void register(StubServer server) {
        PHOTOS.clear();
        synchronized (InstagramHandler.class) {
            USERS.clear();
            CODES.clear();
        }
        server.route("instagram/oauth/access_token", InstagramHandler::token);
        server.route("me", InstagramHandler::me);
        server.route("instagram/me/media", r -> media(server, r));
        server.route("instagram/photo/*", r -> {
            String path = r.path;
            String id = path.substring(path.lastIndexOf('/') + 1);
            for (Map<String, byte[]> photos : PHOTOS.values()) {
                if (photos.containsKey(id)) {
                    return Response.image(photos.get(id));
                }
            }
            return Response.status(404, "no such photo");
        });
    }

    /** The code exchange: the form's code, for the client and redirect it was given to. */
    private static synchronized Response token(Request request) {
        String[] grant = CODES.remove(String.valueOf(request.param("code")));
        if (grant == null || !"authorization_code".equals(request.param("grant_type")) || !grant[1].equals(request.param("app_id"))
                || !grant[2].equals(request.param("redirect_uri"))) {
            return Response.json(400, Map.of("error_type", "OAuthException", "code", 400, "error_message", "Invalid authorization code"));
        }
        return Response.json(200, Map.of("access_token", grant[0], "user_id", userId(grant[0])));
    }

    /** The token's user: its id and user name. */
    private static synchronized Response me(Request request) {
        String username = USERS.get(request.param("access_token"));
        if (username == null) {
            return expired();
        }
        return Response.json(200, Map.of("id", userId(request.param("access_token")), "username", username));
    }

    /** An account's id: its place among the accounts. */
    private static String userId(String accessToken) {
        return String.valueOf(17841400 + new ArrayList<>(USERS.keySet()).indexOf(accessToken));
    }

    private static Response expired() {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", Map.of("message", "Invalid OAuth access token", "type", "OAuthException", "code", 190));
        return Response.json(400, error);
    }

    private static Response media(StubServer server, Request request) {
        Map<String, byte[]> photos = PHOTOS.get(request.param("access_token"));
        if (photos == null) {
            return expired();
        }
        int from = request.param("after") == null ? 0 : Integer.parseInt(request.param("after"));
        int limit = request.param("limit") == null ? PAGE : Integer.parseInt(request.param("limit"));
        List<String> ids = new ArrayList<>(photos.keySet());
        List<Object> data = new ArrayList<>();
        for (int i = from; i < Math.min(ids.size(), from + limit); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", ids.get(i));
            item.put("media_type", "IMAGE");
            item.put("media_url", server.getBaseUri() + "instagram/photo/" + ids.get(i));
            item.put("timestamp", "2023-11-14T22:13:20+0000");
            data.add(item);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("data", data);
        if (from + limit < ids.size()) {
            page.put("paging", Map.of("next", server.getBaseUri() + "instagram/me/media?access_token=" + request.param("access_token")
                    + "&limit=" + limit + "&after=" + (from + limit)));
        }
        return Response.json(200, page);
    }
}

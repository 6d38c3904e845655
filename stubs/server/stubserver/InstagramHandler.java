package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in for Instagram's graph API (the app reaches it through the instagram_graph_uri setting, here
 * BASE/instagram/): the signed-in account's photos (me/media, pages of "data" with paging "next") and
 * each photo's bytes. Tests add photos with addPhoto under an access token; any other token is refused as
 * Instagram refuses an expired one (HTTP 400, error code 190).
 */
public class InstagramHandler implements StubServer.Handler {
    /** Per access token: photo id -> JPEG bytes, in posting order. */
    public static final Map<String, Map<String, byte[]>> PHOTOS = new LinkedHashMap<>();
    private static final int PAGE = 25;

    public static void addPhoto(String accessToken, String id, byte[] jpeg) {
        PHOTOS.computeIfAbsent(accessToken, t -> new LinkedHashMap<>()).put(id, jpeg);
    }

    @Override
    public void register(StubServer server) {
        PHOTOS.clear();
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

    private static Response media(StubServer server, Request request) {
        Map<String, byte[]> photos = PHOTOS.get(request.param("access_token"));
        if (photos == null) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", Map.of("message", "Invalid OAuth access token", "type", "OAuthException", "code", 190));
            return Response.json(400, error);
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

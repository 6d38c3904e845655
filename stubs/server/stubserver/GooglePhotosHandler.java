package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonObject;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in for Google's Photos Library API (the app reaches it through the google_photos_library_uri
 * setting, here BASE/googlephotos/library/) and Photos Picker API (google_photos_picker_uri, here
 * BASE/googlephotos/picker/), which can't be had. Per access token a library: photos (JPEG bytes,
 * served at their base URL BASE/googlephotos/photo/GENERATION/ID with Google's "=w..-h..-c" / "=d" suffixes,
 * refused with 403 once expireBaseUrls made them old, as Google's expire after an hour) in
 * albums. The library answers albums, sharedAlbums (none), mediaItems:search (one album, or all photos
 * for an empty album id) and mediaItems:batchGet. The picker makes sessions and serves each one's
 * picker page (BASE/googlephotos/picker/pick/SESSION), where the user ticks photos and is done (or
 * pick() does the same at once); then the session's mediaItems. A request with any other
 * token is refused as Google refuses an expired one (HTTP 401).
 */
public class GooglePhotosHandler implements StubServer.Handler {

    /** One user's library. */
    public static class Library {
        /** Photo id -> JPEG bytes, in adding order. */
        public final Map<String, byte[]> photos = new LinkedHashMap<>();
        /** Album id -> title and photo ids. */
        public final Map<String, String> albumTitles = new LinkedHashMap<>();
        public final Map<String, List<String>> albums = new LinkedHashMap<>();
        /** Picking session id -> the picked photo ids (null until the user is done). */
        public final Map<String, List<String>> sessions = new LinkedHashMap<>();
        /** Base URLs handed out carry this; older ones have expired. */
        public int urlGeneration = 1;
        /** Picking session id -> the photos ticked so far on its picker page. */
        public final Map<String, List<String>> ticked = new LinkedHashMap<>();
    }

    /** Google's base URLs last an hour: those handed out so far stop working (HTTP 403). */
    public static synchronized void expireBaseUrls() {
        for (Library library : LIBRARIES.values()) {
            library.urlGeneration++;
        }
    }

    /** Per access token. */
    public static final Map<String, Library> LIBRARIES = new LinkedHashMap<>();
    private static final long TAKEN = 1700000000000L;

    public static synchronized void addPhoto(String accessToken, String album, String id, byte[] jpeg) {
        Library library = LIBRARIES.computeIfAbsent(accessToken, t -> new Library());
        library.photos.put(id, jpeg);
        String albumId = "album-" + library.albumTitles.size();
        for (Map.Entry<String, String> e : library.albumTitles.entrySet()) {
            if (e.getValue().equals(album)) {
                albumId = e.getKey();
            }
        }
        library.albumTitles.put(albumId, album);
        library.albums.computeIfAbsent(albumId, a -> new ArrayList<>()).add(id);
    }

    /** The user picks these photos on the picker page of the session and is done. */
    public static synchronized void pick(String sessionId, List<String> photoIds) {
        for (Library library : LIBRARIES.values()) {
            if (library.sessions.containsKey(sessionId)) {
                library.sessions.put(sessionId, new ArrayList<>(photoIds));
            }
        }
    }

    @Override
    public void register(StubServer server) {
        LIBRARIES.clear();
        server.route("googlephotos/library/v1/albums", r -> withLibrary(r, l -> albums(server, l, false)));
        server.route("googlephotos/library/v1/sharedalbums", r -> withLibrary(r, l -> albums(server, l, true)));
        server.route("googlephotos/library/v1/mediaitems:search", r -> withLibrary(r, l -> search(server, l, r)));
        server.route("googlephotos/library/v1/mediaitems:batchget", r -> withLibrary(r, l -> batchGet(server, l, r)));
        server.route("googlephotos/picker/v1/sessions", r -> withLibrary(r, l -> newSession(server, l)));
        server.route("googlephotos/picker/v1/sessions/*", r -> withLibrary(r, l -> session(server, l, r.path.substring(r.path.lastIndexOf('/') + 1))));
        server.route("googlephotos/picker/v1/mediaitems", r -> withLibrary(r, l -> picked(server, l, r.param("sessionId"))));
        server.route("googlephotos/picker/pick/*", r -> pickerPage(r.path.substring(r.path.lastIndexOf('/') + 1), r));
        server.route("googlephotos/photo/*", r -> {
            String name = r.path.substring(r.path.lastIndexOf('/') + 1);
            String id = name.contains("=") ? name.substring(0, name.indexOf('=')) : name;
            String generation = r.path.substring(0, r.path.lastIndexOf('/'));
            generation = generation.substring(generation.lastIndexOf('/') + 1);
            synchronized (GooglePhotosHandler.class) {
                for (Library library : LIBRARIES.values()) {
                    if (library.photos.containsKey(id)) {
                        return String.valueOf(library.urlGeneration).equals(generation) ? Response.image(library.photos.get(id))
                                : Response.status(403, "expired");
                    }
                }
            }
            return Response.status(404, "no such photo");
        });
    }

    /**
     * Google's picker page of a session: the library's photos, each ticked by a tap ("?tick=ID"),
     * and Done ("?done=true"), which makes the ticked photos the session's picked ones.
     */
    private static synchronized Response pickerPage(String sessionId, Request request) {
        for (Library library : LIBRARIES.values()) {
            if (!library.sessions.containsKey(sessionId)) {
                continue;
            }
            List<String> ticked = library.ticked.computeIfAbsent(sessionId, s -> new ArrayList<>());
            String tick = request.param("tick");
            if (tick != null && library.photos.containsKey(tick) && !ticked.contains(tick)) {
                ticked.add(tick);
            }
            if (request.flag("done")) {
                library.sessions.put(sessionId, new ArrayList<>(ticked));
                return Response.html("<html><body><p>Done. Go back to the app.</p></body></html>");
            }
            StringBuilder page = new StringBuilder("<html><body><h1>Google Photos</h1>");
            for (String id : library.photos.keySet()) {
                page.append("<button id='").append(id).append("' onclick=\"location='").append(sessionId).append("?tick=").append(id)
                        .append("'\">").append(ticked.contains(id) ? "Picked " : "Pick ").append(id).append("</button>");
            }
            page.append("<button id='done' onclick=\"location='").append(sessionId).append("?done=true'\">Done</button></body></html>");
            return Response.html(page.toString());
        }
        return Response.status(404, "no such session");
    }

    private interface LibraryRoute {
        Response answer(Library library);
    }

    private static Response withLibrary(Request request, LibraryRoute route) {
        String authorization = request.headers.getOrDefault("authorization", "");
        synchronized (GooglePhotosHandler.class) {
            Library library = LIBRARIES.get(authorization.replaceFirst("^Bearer ", ""));
            if (library == null) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("error", Map.of("code", 401, "message", "Request had invalid authentication credentials.", "status", "UNAUTHENTICATED"));
                return Response.json(401, error);
            }
            return route.answer(library);
        }
    }

    private static Response albums(StubServer server, Library library, boolean shared) {
        List<Object> albums = new ArrayList<>();
        if (!shared) {
            for (Map.Entry<String, List<String>> album : library.albums.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", album.getKey());
                item.put("title", library.albumTitles.get(album.getKey()));
                item.put("mediaItemsCount", String.valueOf(album.getValue().size()));
                item.put("coverPhotoBaseUrl", photoUrl(server, library, album.getValue().get(0)));
                albums.add(item);
            }
        }
        return Response.json(200, Map.of(shared ? "sharedAlbums" : "albums", albums));
    }

    private static Response search(StubServer server, Library library, Request request) {
        JsonObject body = StubServer.GSON.fromJson(new String(request.body, java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
        String albumId = body.has("albumId") ? body.get("albumId").getAsString() : "";
        int size = body.has("pageSize") ? body.get("pageSize").getAsInt() : 25;
        int from = body.has("pageToken") ? Integer.parseInt(body.get("pageToken").getAsString()) : 0;
        List<String> ids = albumId.isEmpty() ? new ArrayList<>(library.photos.keySet()) : library.albums.getOrDefault(albumId, List.of());
        List<Object> items = new ArrayList<>();
        for (int i = from; i < Math.min(ids.size(), from + size); i++) {
            items.add(mediaItem(server, library, ids.get(i)));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("mediaItems", items);
        if (from + size < ids.size()) {
            page.put("nextPageToken", String.valueOf(from + size));
        }
        return Response.json(200, page);
    }

    private static Response batchGet(StubServer server, Library library, Request request) {
        List<Object> results = new ArrayList<>();
        for (String id : allParams(request, "mediaItemIds")) {
            if (library.photos.containsKey(id)) {
                results.add(Map.of("mediaItem", mediaItem(server, library, id)));
            } else {
                results.add(Map.of("status", Map.of("code", 5, "message", "NOT_FOUND")));
            }
        }
        return Response.json(200, Map.of("mediaItemResults", results));
    }

    private static Response newSession(StubServer server, Library library) {
        String id = "session-" + (library.sessions.size() + 1);
        library.sessions.put(id, null);
        return session(server, library, id);
    }

    private static Response session(StubServer server, Library library, String id) {
        if (!library.sessions.containsKey(id)) {
            return Response.json(404, Map.of("error", Map.of("code", 404, "status", "NOT_FOUND")));
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("id", id);
        session.put("pickerUri", server.getBaseUri() + "googlephotos/picker/pick/" + id);
        session.put("mediaItemsSet", library.sessions.get(id) != null);
        return Response.json(200, session);
    }

    private static Response picked(StubServer server, Library library, String sessionId) {
        List<String> ids = library.sessions.get(sessionId);
        if (ids == null) {
            return Response.json(400, Map.of("error", Map.of("code", 400, "status", "FAILED_PRECONDITION")));
        }
        List<Object> items = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put("createTime", iso(TAKEN));
            item.put("type", "PHOTO");
            item.put("mediaFile", Map.of("baseUrl", photoUrl(server, library, id), "mimeType", "image/jpeg",
                    "mediaFileMetadata", Map.of("width", 1200, "height", 900)));
            items.add(item);
        }
        return Response.json(200, Map.of("mediaItems", items));
    }

    private static Map<String, Object> mediaItem(StubServer server, Library library, String id) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("baseUrl", photoUrl(server, library, id));
        item.put("mimeType", "image/jpeg");
        item.put("mediaMetadata", Map.of("creationTime", iso(TAKEN), "width", "1200", "height", "900"));
        return item;
    }

    /** A photo's base URL, good until the library's base URLs expire (expireBaseUrls). */
    private static String photoUrl(StubServer server, Library library, String id) {
        return server.getBaseUri() + "googlephotos/photo/" + library.urlGeneration + "/" + id;
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A repeated query field (mediaItemIds=a&mediaItemIds=b), in order. */
    private static List<String> allParams(Request request, String name) {
        List<String> values = new ArrayList<>();
        for (String pair : request.query.split("&")) {
            if (pair.startsWith(name + "=")) {
                values.add(java.net.URLDecoder.decode(pair.substring(name.length() + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}

package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.ServerState.Album;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The book editor's saves: the book tree (editor.aspx updatetree3, read back by gettreelayouts3),
 * whether the editor's tree is still the newest (checkdate), the theme, the cover and the epilog
 * and prolog text pages; and the cover tree of the album being edited (the themes: ThemeHandler). Each save stamps the
 * album with a new creation time; a save made on an older one is refused as ERROR_TREE_OUTDATED.
 */
public class EditorHandler implements StubServer.Handler {

    static final int ERROR_TREE = 120;
    static final int ERROR_NO_TREE = 84;

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("editor.aspx?method=updatetree3", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> updateTree(state, album, r)));
        server.route("editor.aspx?method=gettreelayouts3", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            if (album.tree == null && album.status.equals("CLOSED")) {
                // A closed album made without a book tree has no book to show; it can still go to the basket.
                return Response.error(ERROR_NO_TREE, "ERROR_NO_BOOK_TREE");
            }
            Map<String, Object> book = smartbook();
            book.put("creation_time", album.creationTime);
            // A product whose settings fix the album's theme leaves no theme to change.
            book.put("can_change_theme", album.customSettings == null || !album.customSettings.containsKey("album_theme"));
            Map<String, Object> tree = new LinkedHashMap<>();
            if (album.tree != null) {
                tree.put("m_treeV5", JsonParser.parseString(album.tree));
                tree.put("m_treeV5Resources", album.treeResources != null ? JsonParser.parseString(album.treeResources) : null);
            }
            book.put("tree", album.tree != null ? tree : null);
            if (r.flag("image_list")) {
                book.put("album", AlbumHandler.eventInfo(album, user, true));
            }
            return Response.ok(book);
        }));
        server.route("editor.aspx?method=checkdate", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            Response outdated = outdated(album, r);
            return outdated != null ? outdated : Response.ok(null);
        }));
        server.route("editor.aspx?method=savetheme", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> save(album, r, () -> {
            album.theme = r.param("album_theme");
            return r.flag("no_resp") ? null : smartbook();
        })));
        server.route("api.aspx?method=closealbumsavecover", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> save(album, r, () -> {
            album.coverImages = r.param("cover_images");
            album.coverFolderId = r.param("folder_id");
            return null;
        })));
        server.route("api.aspx?method=saveepiprotextpage", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> save(album, r, () -> {
            album.textPages.put(r.flag("is_epilog"), r.param("data"));
            return null;
        })));
        server.route("api.aspx?method=deleteepiprotextpage", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> save(album, r, () -> {
            album.textPages.remove(r.flag("is_epilog"));
            return null;
        })));
        server.route("api.aspx?method=getepiprotextpage", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            // The blocks as the app's TextBlocks reads them: header2 the title, header the body
            // text, footer, qr_link, and body the album's tree creation time.
            String page = album.textPages.get(r.flag("is_epilog"));
            JsonObject data = page != null ? JsonParser.parseString(page).getAsJsonObject() : new JsonObject();
            Map<String, Object> blocks = new LinkedHashMap<>();
            blocks.put("header2", block(data.has("title") ? data.get("title") : null, album.name != null ? album.name : "", 24, 2));
            blocks.put("header", block(data.has("body") ? data.get("body") : null, "", 14, 20));
            blocks.put("footer", block(data.has("footer") ? data.get("footer") : null, "", 12, 2));
            blocks.put("qr_link", data.has("qrlink") ? data.get("qrlink").getAsString() : "");
            blocks.put("body", album.creationTime);
            return Response.ok(blocks);
        }));
        server.route("api.aspx?method=closealbumbookcovers", r -> AlbumHandler.withAlbum(state, r, (user, album) ->
                album.coverImages == null ? Response.error(AlbumHandler.ERROR_NO_ALBUM, "ERROR_NO_COVER") : Response.ok(coverTree(album))));
    }

    /**
     * A text block of the page: the saved block (or one of this text, undecorated) with the limits
     * the page sets for it: font size, field width and line count.
     */
    private static JsonObject block(com.google.gson.JsonElement saved, String text, int fontSize, int maxLines) {
        JsonObject block = saved != null && saved.isJsonObject() ? saved.getAsJsonObject().deepCopy() : new JsonObject();
        if (!block.has("text")) {
            block.addProperty("text", saved != null && saved.isJsonPrimitive() ? saved.getAsString() : text);
        }
        // A block not written yet has no decoration and no alignment chosen.
        for (String key : new String[] {"style", "align"}) {
            if (!block.has(key)) {
                block.addProperty(key, "");
            }
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("font_size", fontSize);
        settings.addProperty("max_width_field", 300);
        settings.addProperty("max_line_count", maxLines);
        block.add("settings", settings);
        return block;
    }

    interface Change {
        Object apply();
    }

    /** A book change stamped with a new creation time, unless refused (production, basket, outdated tree). */
    private static Response save(Album album, Request request, Change change) {
        Response refused = AlbumHandler.bookChange(album, request);
        if (refused == null) {
            refused = outdated(album, request);
        }
        if (refused != null) {
            return refused;
        }
        Object answer = change.apply();
        album.creationTime = stamp();
        return Response.ok(answer);
    }

    /** ERROR_TREE_OUTDATED when the request names a creation time and the album was saved since. */
    private static Response outdated(Album album, Request request) {
        String creationTime = request.param("creation_time");
        if (creationTime != null && album.creationTime != null && !album.creationTime.equals(creationTime)) {
            return Response.error(ERROR_TREE, "ERROR_TREE_OUTDATED");
        }
        return null;
    }

    private static Response updateTree(ServerState state, Album album, Request request) {
        Response refused = AlbumHandler.bookChange(album, request);
        if (refused != null) {
            return refused;
        }
        String tree = request.param("tree");
        if (tree == null || !String.valueOf(tree.length()).equals(request.param("treeLen"))) {
            return Response.error(ERROR_TREE, "ERROR_TREE_TRUNCATED");
        }
        JsonObject treeJson;
        try {
            treeJson = JsonParser.parseString(tree).getAsJsonObject();
        } catch (RuntimeException e) {
            return Response.error(ERROR_TREE, "ERROR_PARSE_JSON");
        }
        // The tree names the creation time it was made from; a tree saved since makes it outdated.
        String madeFrom = treeJson.has("m_creationTime") && !treeJson.get("m_creationTime").isJsonNull()
                ? treeJson.get("m_creationTime").getAsString() : null;
        if (album.creationTime != null && !album.creationTime.equals(madeFrom)) {
            return Response.error(ERROR_TREE, "ERROR_TREE_OUTDATED");
        }
        String creationTime = stamp();
        treeJson.addProperty("m_creationTime", creationTime);
        album.tree = treeJson.toString();
        album.stack = request.param("stack");
        String deleted = request.param("delete_image_ids");
        if (request.flag("use_deleter") && deleted != null && !deleted.isEmpty()) {
            List<String> ids = Arrays.asList(deleted.split(","));
            album.images.removeIf(image -> ids.contains(String.valueOf(image.uniqueId)));
        }
        album.creationTime = creationTime;
        return Response.ok(album.creationTime);
    }

    /** The book's price list: each cover kind's price and its sale price. */
    private static final Map<String, Object> PRICES = Map.of("softPrice", 99, "softPriceSale", 89,
            "hardPrice", 149, "hardPriceSale", 129, "layflatPrice", 199, "layflatPriceSale", 179);

    private static Map<String, Object> smartbook() {
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("currency_code", "ILS");
        book.put("prices", PRICES);
        return book;
    }

    /**
     * The cover part of the album's book (BookTreeV3): the cover of the album's theme, then those of
     * the other themes, with the saved cover images, made at the album's creation time.
     */
    private static Object coverTree(Album album) {
        int index = Math.max(0, ThemeHandler.indexOf(album.theme));
        List<Integer> themes = new ArrayList<>(List.of(index));
        for (int i = 0; i < ThemeHandler.THEMES.length; i++) {
            if (i != index) {
                themes.add(i);
            }
        }
        Map<String, Object> book = new LinkedHashMap<>(ThemeHandler.coverTree(themes, album.rtl, album.coverImages));
        Map<String, Object> tree = new LinkedHashMap<>((Map<String, Object>) book.get("m_treeV5"));
        tree.put("m_creationTime", album.creationTime);
        book.put("m_treeV5", tree);
        return book;
    }

    /** A creation time to the millisecond, as the server writes it. */
    private static String stamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return format.format(new Date());
    }
}

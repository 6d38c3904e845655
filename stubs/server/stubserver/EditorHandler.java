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
import stubserver.ServerState.Image;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The book editor's saves: the book tree (editor.aspx updatetree3, read back by gettreelayouts3, which
 * makes an open album's book of its photos until one is saved),
 * whether the editor's tree is still the newest (checkdate), the theme, the cover and the epilog
 * and prolog text pages; and the cover tree of the album being edited (the themes: ThemeHandler). Each save stamps the
 * album with a new creation time, but the cover's (kept apart from the tree, which takes it); a save made on an
 * older one is refused as ERROR_TREE_OUTDATED.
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
                tree.put("m_treeV5", withSavedCover(album, JsonParser.parseString(album.tree).getAsJsonObject()));
                tree.put("m_treeV5Resources", album.treeResources != null ? JsonParser.parseString(album.treeResources) : null);
            } else {
                // An open album's book is not saved yet: the book made of its photos so far.
                tree = photosBook(album);
                tree.put("m_treeV5", withSavedCover(album, new com.google.gson.Gson().toJsonTree(tree.get("m_treeV5")).getAsJsonObject()));
            }
            book.put("tree", tree);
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
        // The cover is kept with the album, apart from the book's tree, which takes it as it is served and saved
        // (withSavedCover): the tree an editor holds stays the newest.
        server.route("api.aspx?method=closealbumsavecover", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> keep(album, r, () -> {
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
                Response.ok(coverTree(album))));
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
        return keep(album, request, () -> {
            Object answer = change.apply();
            album.creationTime = stamp();
            return answer;
        });
    }

    /** A change of the album that leaves its book tree's creation time, unless refused (production, basket, outdated tree). */
    private static Response keep(Album album, Request request, Change change) {
        Response refused = AlbumHandler.bookChange(album, request);
        if (refused == null) {
            refused = outdated(album, request);
        }
        if (refused != null) {
            return refused;
        }
        return Response.ok(change.apply());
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
        if (album.tree == null) {
            // An open album's first saved book keeps the resources of the book made of its photos.
            album.treeResources = new com.google.gson.Gson().toJson(photosBook(album).get("m_treeV5Resources"));
        }
        album.tree = withSavedCover(album, treeJson).toString();
        album.stack = request.param("stack");
        String deleted = request.param("delete_image_ids");
        if (request.flag("use_deleter") && deleted != null && !deleted.isEmpty()) {
            List<String> ids = Arrays.asList(deleted.split(","));
            album.images.removeIf(image -> ids.contains(String.valueOf(image.uniqueId)));
        }
        album.creationTime = creationTime;
        return Response.ok(album.creationTime);
    }

    /**
     * The book with the album's saved cover (closealbumsavecover): the cover's theme, and its photo in the
     * slot of the book's cover photo.
     */
    private static JsonObject withSavedCover(Album album, JsonObject tree) {
        for (int i = 0; i < ThemeHandler.THEMES.length; i++) {
            if (String.valueOf(ThemeHandler.folderId(i)).equals(album.coverFolderId)) {
                tree.addProperty("m_cover_theme", ThemeHandler.THEMES[i][1] + "_" + ThemeHandler.THEMES[i][0]);
                tree.addProperty("m_cover_family", ThemeHandler.THEMES[i][1]);
            }
        }
        JsonObject cover = tree.getAsJsonObject("m_cover_subtree");
        com.google.gson.JsonArray images = cover != null ? cover.getAsJsonArray("m_tree_tmages") : null;
        com.google.gson.JsonArray saved = album.coverImages != null ? JsonParser.parseString(album.coverImages).getAsJsonArray() : null;
        if (saved != null && saved.size() > 0 && images != null && images.size() > 0) {
            JsonObject photo = saved.get(0).getAsJsonObject().deepCopy();
            photo.add("m_folderID", images.get(0).getAsJsonObject().get("m_folderID"));
            images.set(0, photo);
        }
        return tree;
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
     * the other themes, with the saved cover images (else the cover photo), made at the album's creation time.
     */
    private static Object coverTree(Album album) {
        int index = Math.max(0, ThemeHandler.indexOf(album.theme));
        List<Integer> themes = new ArrayList<>(List.of(index));
        for (int i = 0; i < ThemeHandler.THEMES.length; i++) {
            if (i != index) {
                themes.add(i);
            }
        }
        // No cover saved yet (an open album): the cover photo of the book made of its photos.
        String coverImages = album.coverImages != null ? album.coverImages : new com.google.gson.Gson().toJson(coverPhotoImages(album));
        Map<String, Object> book = new LinkedHashMap<>(ThemeHandler.coverTree(themes, album.rtl, coverImages));
        Map<String, Object> tree = new LinkedHashMap<>((Map<String, Object>) book.get("m_treeV5"));
        tree.put("m_creationTime", album.creationTime);
        book.put("m_treeV5", tree);
        return book;
    }

    /**
     * The book the server makes of an album's photos (BookTreeV3 and its resources): the cover
     * photo (else the first) on the cover's front, then each other photo on a page, two pages a spread.
     */
    static Map<String, Object> photosBook(Album album) {
        List<Image> photos = new ArrayList<>(album.images);
        photos.remove(coverPhoto(album));
        List<Object> coverImages = coverPhotoImages(album);
        List<Object> coverSlots = coverImages.isEmpty() ? List.of() : List.of(folder(3, "IMAGE_TYPE", 500, 800));
        Map<String, Object> coverSpread = folder(1, "COVER_SPREAD_TYPE", 1000, 2000);
        Map<String, Object> front = folder(2, "COVER_RIGHT_REGION_TYPE", 1500, 1000);
        front.put("m_child_folders", coverSlots);
        coverSpread.put("m_child_folders", List.of(front));
        List<Object> spreads = new ArrayList<>();
        List<Object> images = new ArrayList<>();
        int id = 10;
        for (int i = 0; i < photos.size(); i += 2) {
            Map<String, Object> spread = folder(id++, "SPREAD_TYPE", 1000, 2000);
            List<Object> pages = new ArrayList<>();
            for (int side = 0; side < 2 && i + side < photos.size(); side++) {
                Map<String, Object> page = folder(id++, side == 0 ? "LEFT_REGION_TYPE" : "RIGHT_REGION_TYPE", 500 + 1000 * side, 1000);
                page.put("m_child_folders", List.of(folder(id, "IMAGE_TYPE", 500, 800)));
                images.add(treeImage(photos.get(i + side), id++));
                pages.add(page);
            }
            spread.put("m_child_folders", pages);
            spreads.add(spread);
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("M_VERSION", 3);
        tree.put("m_cover_type", album.coverType);
        tree.put("m_master_id", album.owner.masterId);
        tree.put("m_album_token", album.token);
        tree.put("m_album_name", album.name);
        tree.put("m_book_type", "BOOK");
        tree.put("m_DPI", 300);
        tree.put("m_minimalDPI", 150);
        tree.put("m_album_direction", album.rtl ? "RTL" : "LTR");
        tree.put("m_album_theme", album.theme);
        // The cover's theme and family: the album's theme, else the first the catalog offers.
        String[] theme = ThemeHandler.THEMES[Math.max(0, ThemeHandler.indexOf(album.theme))];
        tree.put("m_cover_theme", theme[1] + "_" + theme[0]);
        tree.put("m_cover_family", theme[1]);
        tree.put("m_creationTime", album.creationTime);
        tree.put("m_cover_subtree", subtree("COVER_SUB_TREE", List.of(coverSpread), coverImages, 10));
        tree.put("m_book_subtree", subtree("BOOK_SUB_TREE", spreads, images, id));
        Map<String, Object> resources = Map.of("m_bg_resources", List.of(), "m_fonts_resources", List.of(), "m_frames_resources", List.of(),
                "m_layouts_for_album", PAGE_LAYOUTS, "m_layouts_for_album_Set2", List.of());
        Map<String, Object> format = Map.of("m_cover_width_PX", 2000, "m_cover_height_PX", 1000, "m_cover_width_bleed_PX", 20,
                "m_cover_height_bleed_PX", 20, "m_page_width_PX", 1000, "m_page_height_PX", 1000, "m_page_width_bleed_PX", 10,
                "m_page_height_bleed_PX", 10, "m_spread_width_PX", 2000);
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("m_treeV5", tree);
        book.put("m_treeV5Resources", Map.of("m_treeV5Format", format, "m_album_resources", resources, "m_cover_resources", resources));
        return book;
    }

    /** That book's page layouts, as a theme's: its pages' own (layout 0, one photo in the slot) and one of two photos. */
    static final Object PAGE_LAYOUTS = JsonParser.parseString("[{\"m_ID\": 0, \"m_baseID\": 0, \"m_containers\": [{\"ID\": 1, \"family\": \"IMAGE\","
            + " \"x\": 100, \"y\": 100, \"width\": 800, \"height\": 800}]}, {\"m_ID\": 2, \"m_baseID\": 2, \"m_containers\": [{\"ID\": 1,"
            + " \"family\": \"IMAGE\", \"x\": 100, \"y\": 100, \"width\": 800, \"height\": 350}, {\"ID\": 2, \"family\": \"IMAGE\", \"x\": 100, \"y\": 550, \"width\": 800, \"height\": 350}]}]");

    /** The cover photo of the book made of an open album's photos: the album's cover photo, else its first. */
    private static Image coverPhoto(Album album) {
        return album.coverId != null && album.image(album.coverId) != null ? album.image(album.coverId) : album.images.isEmpty() ? null : album.images.get(0);
    }

    /** The cover's images of that book (its cover photo in the front's slot, folder 3), none for an album without photos. */
    private static List<Object> coverPhotoImages(Album album) {
        Image cover = coverPhoto(album);
        return cover == null ? List.of() : List.of(treeImage(cover, 3));
    }

    /** A folder of the tree centred at x on its spread or page (height 1000), width wide (a photo's slot: square). */
    private static Map<String, Object> folder(int id, String type, int x, int width) {
        Map<String, Object> folder = new LinkedHashMap<>();
        folder.put("m_folderID", id);
        folder.put("m_type", type);
        folder.put("m_layoutID", type.equals("IMAGE_TYPE") ? 1 : 0);
        folder.put("m_pivot", Map.of("X", x, "Y", 500));
        folder.put("m_size", width + ", " + (width == 800 ? 800 : 1000));
        return folder;
    }

    private static Map<String, Object> subtree(String type, List<Object> spreads, List<Object> images, int nextId) {
        Map<String, Object> subtree = new LinkedHashMap<>();
        subtree.put("m_subtree_type", type);
        subtree.put("m_next_folderID", nextId);
        subtree.put("m_url_information", List.of());
        subtree.put("m_spread_folders", spreads);
        subtree.put("m_tree_tmages", images);
        subtree.put("m_tree_texts", List.of());
        return subtree;
    }

    /** An album photo in the slot of this folder, whole, at its stored size. */
    private static Map<String, Object> treeImage(Image photo, int folderId) {
        int[] size = AlbumHandler.pixelSize(photo.data);
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("m_unique_id", photo.uniqueId);
        image.put("m_folderID", folderId);
        image.put("m_image_name", photo.id + ".jpg");
        image.put("m_medium_width_px", size[0]);
        image.put("m_medium_height_px", size[1]);
        image.put("m_crop_rect", Map.of("X", 0, "Y", 0, "Width", 1, "Height", 1));
        image.put("m_orientation", "JPEG_NORMAL");
        image.put("m_image_opacity", 1);
        return image;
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

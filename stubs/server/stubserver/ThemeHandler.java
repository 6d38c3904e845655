package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ServerState.Album;
import stubserver.StubServer.Response;

/**
 * Themes (stand-in for the maker's theme catalog): the themes an album's book can take, by design
 * and category (the V5 catalog: albumthemes3, albumthemescategories, closealbumthemes; with the V3 one's
 * categories by theme id and its themes), each with
 * its cover spread in the catalog's cover tree (m_treeMessage), and the cover tree for the cover editor
 * (getbookcovers: the theme asked for first, then the others), in the album's direction. Filtered by the cover family asked for.
 */
public class ThemeHandler implements StubServer.Handler {

    /** The themes offered: id, cover family, name, category. */
    static final String[][] THEMES = {{"classic", "hard", "Classic", "Everyday"}, {"family", "soft", "Family", "Everyday"},
            {"travel", "hard", "Travel", "Trips"}};

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=albumthemes3", r -> AlbumHandler.withAlbum(state, r, (user, album) ->
                Response.ok(catalog(album, r.param("cover_family"), "rtl".equals(r.param("direction"))))));
        server.route("api.aspx?method=albumthemescategories", r -> AlbumHandler.withAlbum(state, r, (user, album) ->
                Response.ok(catalog(album, r.param("cover_family"), "rtl".equals(r.param("direction"))))));
        server.route("api.aspx?method=closealbumthemes", r -> AlbumHandler.withAlbum(state, r, (user, album) ->
                Response.ok(catalog(album, null, album.rtl))));
        server.route("api.aspx?method=getbookcovers", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            int index = indexOf(r.param("cover_theme"));
            if (index < 0) {
                return Response.error(AlbumHandler.ERROR_NO_ALBUM, "ERROR_NO_THEME");
            }
            // The theme asked for first, then the others the cover editor offers.
            List<Integer> themes = new ArrayList<>(List.of(index));
            for (int i = 0; i < THEMES.length; i++) {
                if (i != index) {
                    themes.add(i);
                }
            }
            return Response.ok(coverTree(themes, "rtl".equals(r.param("direction")), album.coverImages));
        }));
    }

    public static int indexOf(String themeId) {
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i][0].equals(themeId)) {
                return i;
            }
        }
        return -1;
    }

    /** One design holding a category per theme category, and the cover tree of the themes listed. */
    private static Map<String, Object> catalog(Album album, String coverFamily, boolean rtl) {
        Map<String, List<Object>> byCategory = new LinkedHashMap<>();
        List<Integer> listed = new ArrayList<>();
        for (int i = 0; i < THEMES.length; i++) {
            String[] theme = THEMES[i];
            if (coverFamily == null || coverFamily.isEmpty() || coverFamily.equals(theme[1])) {
                byCategory.computeIfAbsent(theme[3], c -> new ArrayList<>()).add(Map.of("id", theme[0], "coverFamily", theme[1],
                        "displayName", theme[2], "disabledText", "", "folderID", folderId(i)));
                listed.add(i);
            }
        }
        List<Object> categories = new ArrayList<>();
        byCategory.forEach((title, themes) -> categories.add(Map.of("id", title.toLowerCase(), "title", title, "themes", themes)));
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("m_creationTime", album.creationTime);
        catalog.put("m_treeMessage", coverTree(listed, rtl, null));
        catalog.put("designsNew", List.of(Map.of("id", "regular", "title", "Regular", "categories", categories, "media", List.of())));
        // The V3 catalog (the theme digest's): the categories with their theme ids, and the themes.
        List<Object> byId = new ArrayList<>();
        byCategory.forEach((title, themes) -> byId.add(Map.of("id", title.toLowerCase(), "title", title,
                "coverIDs", themes.stream().map(theme -> ((Map<?, ?>) theme).get("id")).collect(java.util.stream.Collectors.toList()))));
        catalog.put("categories", byId);
        catalog.put("themes", byCategory.values().stream().flatMap(List::stream).collect(java.util.stream.Collectors.toList()));
        return catalog;
    }

    /** The cover spread of the index-th theme. */
    public static int folderId(int index) {
        return 10 * (index + 1);
    }

    /**
     * A book tree (BookTreeV3) with a cover spread (one image slot) for each theme listed; the
     * saved cover's image fills each theme's slot.
     */
    static Map<String, Object> coverTree(List<Integer> themes, boolean rtl, String coverImages) {
        com.google.gson.JsonArray saved = coverImages != null ? com.google.gson.JsonParser.parseString(coverImages).getAsJsonArray()
                : new com.google.gson.JsonArray();
        com.google.gson.JsonArray images = new com.google.gson.JsonArray();
        List<Object> spreads = new ArrayList<>();
        for (int index : themes) {
            int id = folderId(index);
            if (saved.size() > 0) {
                com.google.gson.JsonObject image = saved.get(0).getAsJsonObject().deepCopy();
                image.addProperty("m_folderID", id + 2);
                images.add(image);
            }
            // The slot on the front (right) half, straight under the spread, where the cover editor looks for its images.
            Map<String, Object> slot = Map.of("m_folderID", id + 2, "m_type", "IMAGE_TYPE", "m_layoutID", 1,
                    "m_pivot", Map.of("X", 1500, "Y", 500), "m_size", "800, 600");
            spreads.add(Map.of("m_folderID", id, "m_type", "COVER_SPREAD_TYPE", "m_layoutID", 1,
                    "m_pivot", Map.of("X", 1000, "Y", 500), "m_size", "2000, 1000", "m_child_folders", List.of(slot)));
        }
        Map<String, Object> subTree = new LinkedHashMap<>();
        subTree.put("m_subtree_type", "COVER_SUB_TREE");
        subTree.put("m_spread_folders", spreads);
        subTree.put("m_tree_tmages", images);
        subTree.put("m_tree_texts", List.of());
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("m_DPI", 300);
        tree.put("m_minimalDPI", 150);
        tree.put("m_album_direction", rtl ? "RTL" : "LTR");
        tree.put("m_cover_subtree", subTree);
        Map<String, Object> resources = Map.of("m_bg_resources", List.of(), "m_fonts_resources", List.of(), "m_frames_resources", List.of(),
                "m_layouts_for_album", List.of(), "m_layouts_for_album_Set2", List.of());
        Map<String, Object> format = Map.of("m_cover_width_PX", 2000, "m_cover_height_PX", 1000, "m_cover_width_bleed_PX", 20,
                "m_cover_height_bleed_PX", 20, "m_page_width_PX", 1000, "m_page_height_PX", 1000, "m_page_width_bleed_PX", 10,
                "m_page_height_bleed_PX", 10, "m_spread_width_PX", 2000);
        Map<String, Object> coverResources = new LinkedHashMap<>(resources);
        coverResources.put("m_layout_count", 1);
        return Map.of("m_treeV5", tree, "m_treeV5Resources", Map.of("m_treeV5Format", format, "m_album_resources", resources,
                "m_cover_resources", coverResources));
    }
}

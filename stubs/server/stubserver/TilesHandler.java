package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import stubserver.ServerState.User;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Photo tiles: the product's settings (sizes, limits, stock, prices), the design tiles gallery and
 * its images, a project (projectguid) whose tile images are uploaded (upload.aspx?guid=) and then
 * put in the basket (addbasket), each tile naming an uploaded image and its frame.
 */
public class TilesHandler implements StubServer.Handler {

    static final int TILES_LIMIT = 20;
    static final String[] DESIGN_CATEGORIES = {"Nature", "Cities"};

    /** The ids of the design tiles' images, four a category. */
    static List<String> designIds() {
        List<String> ids = new ArrayList<>();
        for (String name : DESIGN_CATEGORIES) {
            for (int i = 1; i <= 4; i++) {
                ids.add(name.toLowerCase() + "/" + i + ".jpg");
            }
        }
        return ids;
    }

    /** A tiles project: its user and the ids of its uploaded images. */
    public static class Project {
        final String guid = ServerState.newId();
        final User user;
        public final Map<String, byte[]> images = new LinkedHashMap<>();
        /** The tiles put in the basket: image (uploaded, or a design's id), type and any frame colour. */
        public final List<String> basket = new ArrayList<>();

        Project(User user) {
            this.user = user;
        }
    }

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=settings", r -> AccountHandler.withUser(state, r, user -> Response.ok(settings(state, user))));
        server.route("api.aspx?method=designtiles", r -> AccountHandler.withUser(state, r, user -> {
            List<Object> categories = new ArrayList<>();
            for (String name : DESIGN_CATEGORIES) {
                List<Object> images = new ArrayList<>();
                for (int i = 1; i <= 4; i++) {
                    images.add(Map.of("id", name.toLowerCase() + "/" + i + ".jpg"));
                }
                categories.add(Map.of("categoryName", name, "categoryDescription", name + " designs", "imagesObjects", images));
            }
            return Response.ok(Map.of("categories", categories));
        }));
        server.route("api.aspx?method=projectguid", r -> AccountHandler.withUser(state, r, user -> {
            Project project = new Project(user);
            state.tilesProjects.put(project.guid, project);
            return Response.ok(project.guid);
        }));
        server.route("api.aspx?method=addbasket", r -> withProject(state, r, (user, project) -> {
            JsonArray tiles;
            try {
                tiles = JsonParser.parseString(r.param("data")).getAsJsonArray();
            } catch (RuntimeException e) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_INVALID_TILES");
            }
            if (tiles.size() == 0 || user.basketTiles + tiles.size() > TILES_LIMIT) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_TILES_LIMIT");
            }
            for (int i = 0; i < tiles.size(); i++) {
                String image = tiles.get(i).getAsJsonObject().get("image_id").getAsString();
                boolean design = "design".equals(typeOf(tiles.get(i).getAsJsonObject()));
                if (design ? !designIds().contains(image) : !project.images.containsKey(image)) {
                    return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_TILE_IMAGE");
                }
            }
            for (int i = 0; i < tiles.size(); i++) {
                project.basket.add(tiles.get(i).getAsJsonObject().get("image_id").getAsString() + " " + typeOf(tiles.get(i).getAsJsonObject()) + frameOf(tiles.get(i).getAsJsonObject()));
            }
            user.basketTiles += tiles.size();
            return Response.ok(null);
        }));
        server.route("images/*", r -> Response.image(placeholderJpeg()));
    }

    /** A tile's type; a photo tile may leave it out. */
    static String typeOf(com.google.gson.JsonObject tile) {
        return tile.has("tile_type") && !tile.get("tile_type").isJsonNull() ? tile.get("tile_type").getAsString() : "photo";
    }

    /** A framed tile's frame colour after a space; nothing for a tile without a frame. */
    static String frameOf(com.google.gson.JsonObject tile) {
        return tile.has("frame_color") && !tile.get("frame_color").getAsString().isEmpty() ? " " + tile.get("frame_color").getAsString() : "";
    }

    /** A tile image upload to the project guid names; the payload is the image's id. */
    static Response upload(ServerState state, Request request) {
        return withProject(state, request, (user, project) -> {
            Part file = request.parts.get("file");
            if (file == null || file.data.length == 0) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_IMAGE_DATA");
            }
            String id = ServerState.newId();
            project.images.put(id, file.data);
            return Response.ok(id);
        });
    }

    interface ProjectRoute {
        Response answer(User user, Project project);
    }

    private static Response withProject(ServerState state, Request request, ProjectRoute route) {
        return AccountHandler.withUser(state, request, user -> {
            Project project = state.tilesProjects.get(request.param("guid"));
            if (project == null || project.user != user) {
                return Response.error(AlbumHandler.ERROR_NO_ALBUM, "ERROR_NO_PROJECT");
            }
            return route.answer(user, project);
        });
    }

    private static Map<String, Object> settings(ServerState state, User user) {
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("tiles_limit", TILES_LIMIT - user.basketTiles);
        spec.put("total_tiles_limit", TILES_LIMIT);
        spec.put("image_size", 2000);
        spec.put("min_image_size", 800);
        spec.put("bleed_size", 0.5f);
        spec.put("frame_width_size", 1.5f);
        spec.put("passepartout_size", 2f);
        spec.put("tile_size", 20f);
        spec.put("currency_code", "ILS");
        spec.put("currency_sign", "₪");
        spec.put("in_stock", state.tilesInStock);
        spec.put("tiles_about_description", "Photo tiles stick to the wall and move without a trace.");
        spec.put("prices", List.of(Map.of("min_quantity", 1, "max_quantity", 2, "unit_price", 49f),
                Map.of("min_quantity", 3, "max_quantity", TILES_LIMIT, "unit_price", 39f)));
        spec.put("prices_frames", List.of(Map.of("min_quantity", 1, "max_quantity", TILES_LIMIT, "unit_price", 59f)));
        spec.put("stock", Map.of("items", List.of(
                tileType("", "Classic", "", "none", "plain", "#FFFFFF", "none"),
                tileType("", "Passe-partout", "White margin", "passe-partout", "plain", "#FFFFFF", "none"),
                tileType("black", "Black", "Black frame", "none", "frame", "#000000", "none"),
                tileType("", "Black and white", "", "none", "plain", "#FFFFFF", "bw"))));
        spec.put("advert", List.of(Map.of("min_quantity", 1, "max_quantity", 2, "message", "From 3 tiles each costs less")));
        return spec;
    }

    /** A tile type in stock: its frame, border, material, colours and filter. */
    private static Map<String, Object> tileType(String frameColor, String title, String displayText, String border, String material,
            String frontColor, String filter) {
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("frame_color", frameColor);
        type.put("title", title);
        type.put("display_text", displayText);
        type.put("border", border);
        type.put("material", material);
        type.put("front_color", frontColor);
        type.put("right_side_color", "#DDDDDD");
        type.put("bottom_side_color", "#BBBBBB");
        type.put("filter", filter);
        return type;
    }

    /** A small plain grey JPEG, the stand-in's art for gallery and card images. */
    static byte[] placeholderJpeg() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, 0x808080);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

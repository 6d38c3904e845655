package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ServerState.Album;
import stubserver.StubServer.Response;

/**
 * Products: the formats an album can be printed in (sizes, covers with their densities, the
 * directions), a product type's description, the advert screen's image and the sale periods.
 */
public class ProductHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=getbookformats", r -> AlbumHandler.withAlbum(state, r, (user, album) -> Response.ok(formats(album))));
        server.route("api.aspx?method=getproddesc", r -> AccountHandler.withUser(state, r, user -> {
            String type = r.param("event_type");
            return type == null ? Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_PRODUCT")
                    : Response.ok(Map.of("text", "A " + Map.of("MINI_LUPA", "mini album").getOrDefault(type, type.toLowerCase().replace('_', ' ') + " book")
                            + " printed from your photos."));
        }));
        server.route("api.aspx?method=advertscreen", r -> AccountHandler.withUser(state, r, user ->
                Response.ok(Map.of("url", server.getBaseUri() + "images/advert.jpg"))));
        server.route("api.aspx?method=salesettings", r -> AccountHandler.withUser(state, r, user -> Response.ok(Map.of(
                "sale", List.of(), "holiday_eve", List.of()))));
    }

    /** Two formats, each with a normal and a layflat cover (of 20 images fewer) of two densities; both directions. */
    private static Map<String, Object> formats(Album album) {
        int[] limits = AlbumHandler.limits(album.type);
        List<Object> formats = new ArrayList<>();
        String[][] sizes = {{"classic", "30", "21"}, {"square", "21", "21"}};
        for (String[] size : sizes) {
            List<Object> covers = new ArrayList<>();
            for (String cover : new String[] {"normal", "layflat"}) {
                List<Object> densities = List.of(
                        Map.of("id", "single", "title", "Single", "title_button", "Single", "image_min", limits[0], "image_max", limits[1]),
                        Map.of("id", "multiple", "title", "Multiple", "title_button", "Multiple", "image_min", limits[0], "image_max", limits[1]));
                // A layflat book's thicker pages hold 20 images fewer.
                int imageMax = cover.equals("layflat") ? limits[1] - 20 : limits[1];
                covers.add(Map.of("id", size[0] + "_" + cover, "title", cover + " cover", "title_button", cover + " cover", "image_max", imageMax, "densities", densities));
            }
            formats.add(Map.of("id", size[0], "title", size[0], "size_horizontal", Integer.parseInt(size[1]),
                    "size_vertical", Integer.parseInt(size[2]), "covers", covers, "format_default", size[0].equals("classic")));
        }
        List<Object> directions = List.of(Map.of("id", "rtl", "title", "Right to left", "title_button", "Right to left"),
                Map.of("id", "ltr", "title", "Left to right", "title_button", "Left to right"));
        return Map.of("formats", formats, "bookDirections", directions);
    }
}

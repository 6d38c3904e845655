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
                    : Response.ok(Map.of("text", "A " + type.toLowerCase().replace('_', ' ') + " printed from your photos."));
        }));
        server.route("api.aspx?method=advertscreen", r -> AccountHandler.withUser(state, r, user ->
                Response.ok(Map.of("url", server.getBaseUri() + "images/advert.jpg"))));
        server.route("api.aspx?method=salesettings", r -> AccountHandler.withUser(state, r, user -> Response.ok(Map.of(
                "sale", List.of(), "holiday_eve", List.of()))));
    }

    /** Two sizes, each with a hard and a soft cover of two densities; both directions. */
    private static Map<String, Object> formats(Album album) {
        int[] limits = AlbumHandler.limits(album.type);
        List<Object> formats = new ArrayList<>();
        String[][] sizes = {{"A4", "30", "21"}, {"A5", "21", "15"}};
        for (String[] size : sizes) {
            List<Object> covers = new ArrayList<>();
            for (String cover : new String[] {"hard", "soft"}) {
                List<Object> densities = List.of(
                        Map.of("id", "normal", "title", "Normal", "image_min", limits[0], "image_max", limits[1]),
                        Map.of("id", "dense", "title", "Dense", "image_min", limits[0], "image_max", limits[1]));
                covers.add(Map.of("id", size[0] + "_" + cover, "title", cover + " cover", "image_max", limits[1], "densities", densities));
            }
            formats.add(Map.of("id", size[0], "title", size[0], "size_horizontal", Integer.parseInt(size[1]),
                    "size_vertical", Integer.parseInt(size[2]), "covers", covers, "format_default", size[0].equals("A4")));
        }
        List<Object> directions = List.of(Map.of("id", "rtl", "title", "Right to left"), Map.of("id", "ltr", "title", "Left to right"));
        return Map.of("formats", formats, "bookDirections", directions);
    }
}

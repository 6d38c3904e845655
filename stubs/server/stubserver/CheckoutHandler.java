package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ServerState.Album;
import stubserver.ServerState.Order;
import stubserver.ServerState.User;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The basket and checkout: books added to the basket (addAlbumBasket, add_basket), the order's
 * operation id (prepareOrder), the spread snapshots of an order and their completion; the product
 * cards, present and postcard offers; and the web pages the app shows: the checkout (calling the
 * app's "LupaNative" bridge), the tiles checkout, the postcard's (photo, address, preview, send;
 * the sent postcards kept), price lists, the price simulator, the order list (an open order's Pay
 * link opens the app's basket), terms, privacy and accessibility.
 */
public class CheckoutHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=addAlbumBasket", r -> AlbumHandler.withAlbum(state, eventToken(r, "eventtoken"), (user, album) -> {
            Response refused = addToBasket(album);
            if (refused != null) {
                return refused;
            }
            user.basketBooks += intParam(r, "quantity", 1);
            return Response.ok(Map.of("event_type", String.valueOf(album.type), "theme", String.valueOf(album.theme),
                    "pages", album.images.size(), "name", String.valueOf(album.name)));
        }));
        server.route("api.aspx?method=add_basket", r -> AlbumHandler.withAlbum(state, r, (user, album) -> {
            Response refused = addToBasket(album);
            if (refused != null) {
                return refused;
            }
            user.basketBooks += intParam(r, "quantity", 1);
            Order order = state.newOrder(user, album.token);
            order.opId = r.param("op_id");
            return Response.ok(Map.of("orderId", order.orderId));
        }));
        server.route("api.aspx?method=prepareOrder", r -> AlbumHandler.withOwnAlbum(state, r, (user, album) -> {
            Order order = state.newOrder(user, album.token);
            order.opId = ServerState.newId();
            return Response.ok(Map.of("op_id", order.opId));
        }));
        server.route("uploadsnapshots.aspx", r -> withOrder(state, r, "orderID", order -> {
            if ("canceled".equals(order.status)) {
                return Response.error(AlbumHandler.ERROR_NO_ACCESS, "ERROR_CANCELED_BY_ALBUM_OWNER");
            }
            Part file = r.parts.get("file");
            if (file == null || file.data.length == 0) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_SNAPSHOT");
            }
            order.snapshots.put(intParam(r, "spread_index", 0) * 2 + ("front".equals(r.param("spread_side")) ? 1 : 0), file.data);
            return Response.ok(null);
        }));
        server.route("api.aspx?method=uploadsnapshotscomplete", r -> withOrder(state, r, "order_id", order -> complete(order, r)));
        server.route("api.aspx?method=uploadsnapshotscomplete2", r -> withOrder(state, r, "order_id", order -> complete(order, r)));
        server.route("api.aspx?method=carousel", r -> AccountHandler.withUser(state, r, user -> Response.ok(carousel(r))));
        server.route("api.aspx?method=present", r -> AccountHandler.withUser(state, r, user -> state.present == null
                ? Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_PRESENT") : Response.ok(state.present)));
        server.route("api.aspx?method=postcarddialog", r -> AccountHandler.withUser(state, r, user -> Response.ok(Map.of(
                "title", "Send a postcard", "desc", "Any photo of the album, printed and posted.", "button_cancel", "Not now",
                "button_submit", "Send"))));
        server.route("v1/checkout.aspx", r -> "postcard".equals(r.param("product")) ? page(state, r, "Postcard", postcardBody(r))
                : page(state, r, "Checkout", checkoutBody(state, r)));
        server.route("v1/postcardaddress.aspx", r -> page(state, r, "Postcard address", postcardAddressBody(r)));
        server.route("v1/postcardpreview.aspx", r -> postcardPreview(state, r));
        server.route("v1/postcardsend.aspx", r -> postcardSend(state, r));
        server.route("v1/pay.aspx", r -> pay(state, r));
        server.route("v1/remove.aspx", r -> page(state, r, "Checkout", remove(state, r) + checkoutBody(state, r)));
        server.route("v1tiles/checkout.aspx", r -> page(state, r, "Tiles checkout", tilesCheckoutBody(state, r)));
        server.route("v1tiles/pay.aspx", r -> tilesPay(state, r));
        server.route("pricelist.aspx", r -> page(state, r, "Price list", "<p id='product'>" + escape(r.param("product")) + "</p>"
                + "<table><tr><td>1</td><td>149</td></tr><tr><td>2+</td><td>129</td></tr></table>"));
        server.route("simulator.aspx", r -> page(state, r, "Price calculator",
                "<label>Pages <input id='pages' type='number' value='24'></label><p id='price'>149</p>"));
        server.route("orders.aspx", r -> {
            User user = state.userOf(r.param("t"));
            StringBuilder list = new StringBuilder("<ul id='orders'>");
            for (Order order : state.orders.values()) {
                if (order.user == user) {
                    list.append("<li>").append(order.orderId).append(' ').append(order.status);
                    // an open order (not paid yet) links to the basket in the app, where it is paid
                    list.append("open".equals(order.status) ? " <a id='pay-" + order.orderId + "' href='photobook-example://app?showscreen=checkout'>Pay</a>" : "").append("</li>");
                }
            }
            return page(state, r, "My orders", list.append("</ul>").toString());
        });
        server.route("terms.aspx", r -> page(state, r, "Terms of use", chapter(state, "Terms")));
        server.route("privacy.aspx", r -> page(state, r, "Privacy", chapter(state, "Privacy")));
        server.route("accessibility.aspx", r -> page(state, r, "Accessibility", "<p>The app works with screen readers and larger fonts.</p>"));
        server.route("in-app.aspx", r -> page(state, r, "About", "<p>Photo books, calendars and tiles from your photos.</p>"));
    }

    /** A postcard sent from the postcard checkout: by whom, the album's photo printed on it, and where it goes. */
    public static class Postcard {
        public final User user;
        public final String eventToken;
        public final String imageId;
        public final String name;
        public final String street;
        public final String city;

        Postcard(User user, Request request) {
            this.user = user;
            this.eventToken = request.param("event_token");
            this.imageId = request.param("image_id");
            this.name = request.param("name");
            this.street = request.param("street");
            this.city = request.param("city");
        }
    }

    interface OrderRoute {
        Response answer(Order order);
    }

    private static Response withOrder(ServerState state, Request request, String orderParam, OrderRoute route) {
        return AccountHandler.withUser(state, request, user -> {
            Order order = state.orders.get(request.param(orderParam));
            if (order == null && request.param("op_id") != null) {
                for (Order o : state.orders.values()) {
                    if (request.param("op_id").equals(o.opId)) {
                        order = o;
                    }
                }
            }
            if (order == null || order.user != user) {
                return Response.error(AlbumHandler.ERROR_NO_ACCESS, "ERROR_NO_ORDER");
            }
            return route.answer(order);
        });
    }

    private static Response complete(Order order, Request request) {
        if ("success".equals(request.param("upload_status")) && order.snapshots.isEmpty()) {
            return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_SNAPSHOTS");
        }
        order.status = "success".equals(request.param("upload_status")) ? "snapshots" : "snapshots_failed";
        return Response.ok(null);
    }

    /** Only a closed album that is not in production goes to the basket, once. */
    private static Response addToBasket(Album album) {
        if (album.status.equals("OPEN")) {
            return Response.error(AlbumHandler.ERROR_CLOSED, "ERROR_ALBUM_OPEN");
        }
        if (!album.status.equals("CLOSED")) {
            return Response.error(AlbumHandler.ERROR_IN_PRODUCTION, "ERROR_ALBUM_IN_PRODUCTION");
        }
        if (album.inBasket) {
            return Response.error(AccountHandler.ERROR_EXISTS, "ERROR_ALBUM_IN_BASKET");
        }
        album.inBasket = true;
        return null;
    }

    private static Request eventToken(Request request, String name) {
        request.params.put("event_token", request.param(name));
        return request;
    }

    static int intParam(Request request, String name, int defaultValue) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The product cards (the app's card ids), the photo book first; the flags say which kinds the app shows. */
    private static Map<String, Object> carousel(Request request) {
        String base = baseOf(request);
        List<Object> cards = new ArrayList<>();
        cards.add(card(base, "books", "Photo book", null));
        if (request.flag("support_mini_lupa")) {
            cards.add(card(base, "minilupa", "Mini album", null));
        }
        if (request.flag("support_haggadah")) {
            cards.add(card(base, "haggadah", "Haggadah", null));
        }
        cards.add(card(base, "calendars", "Calendar", null));
        if (request.flag("support_tile_card")) {
            cards.add(card(base, "tiles", "Photo tiles", null));
        }
        if (request.flag("support_mosaic_card")) {
            cards.add(card(base, "mosaic", "Mosaic tiles", base + "pricelist.aspx?product=mosaic"));
        }
        return Map.of("initialCard", "books", "cards", cards);
    }

    private static Map<String, Object> card(String base, String id, String title, String link) {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("cardID", id);
        card.put("cardImage", base + "images/cards/" + id + ".jpg");
        card.put("cardBG", "#FFFFFF");
        card.put("title", title);
        card.put("titleColor", "#222222");
        card.put("titleSize", 20);
        card.put("description", title + " from your photos");
        card.put("descriptionColor", "#666666");
        card.put("descriptionSize", 14);
        if (link != null) {
            card.put("externalLink", link);
        }
        return card;
    }

    /**
     * The basket: its books (each with a remove button, to remove.aspx, and a preview button) and calendars (each with a remove button and a preview button), the add-books and my-albums
     * buttons, the terms link, pay and close. Its script tells the app the page and the basket's details; with snapshots=0 it
     * asks for the snapshots of the album's order that has none yet. Its reload(), which the app calls on resuming, loads it anew.
     */
    private static String checkoutBody(ServerState state, Request request) {
        User user = state.userOf(request.param("token"));
        if (user == null) {
            return "<p id='error'>Please sign in again.</p><button id='exit' onclick=\"LupaNative.exit()\">Close</button>";
        }
        // The album the page is opened for (a guest's order once logged in) goes to the basket, as addAlbumBasket puts it.
        Album ordered = state.albums.get(request.param("event_token"));
        if (ordered != null && ordered.owner == user && addToBasket(ordered) == null) {
            user.basketBooks++;
        }
        StringBuilder body = new StringBuilder("<ul id='basket'>");
        for (Album album : state.albums.values()) {
            if (album.inBasket && album.owner == user) {
                body.append("<li>").append(escape(album.name)).append(" <button id='remove-").append(album.token)
                        .append("' onclick=\"location='remove.aspx?token=").append(request.param("token")).append("&amp;book=").append(album.token)
                        .append("'\">Remove</button>")
                        .append("<button id='preview-").append(album.token).append("' onclick=\"LupaNative.showFlipbook('").append(album.token)
                        .append("',true)\">Preview</button></li>");
            }
        }
        for (CalendarHandler.Calendar calendar : state.calendars.values()) {
            if (calendar.inBasket && calendar.user == user) {
                body.append("<li id='calendar-").append(calendar.token).append("'>").append(escape(calendar.name)).append(" <button id='remove-")
                        .append(calendar.token).append("' onclick=\"location='remove.aspx?token=").append(request.param("token"))
                        .append("&amp;calendar=").append(calendar.token).append("'\">Remove</button>")
                        .append("<button id='preview-").append(calendar.token).append("' onclick=\"LupaNative.showCalendar('").append(calendar.token)
                        .append("')\">Preview</button></li>");
            }
        }
        body.append("</ul><button id='add' onclick=\"LupaNative.addBooks()\">Add books</button>")
                .append("<button id='albums' onclick=\"LupaNative.showCalendar('albums')\">My albums</button>")
                .append("<a id='terms' onclick=\"LupaNative.openExternalLink('").append(baseOf(request)).append("terms.aspx')\">Terms</a>")
                .append("<button id='pay' onclick=\"location='pay.aspx?token=").append(request.param("token")).append("'\">Pay</button>")
                .append("<button id='exit' onclick=\"LupaNative.exit()\">Close</button><script>function reload() { location.reload(); } ")
                .append("LupaNative.pageChange('basket'); ")
                .append("LupaNative.detailsBasket('").append(json(basket(state, user, 0))).append("');");
        if ("0".equals(request.param("snapshots")) && request.param("event_token") != null) {
            for (Order order : state.orders.values()) {
                if (order.user == user && order.eventToken.equals(request.param("event_token")) && order.snapshots.isEmpty()) {
                    body.append(" LupaNative.uploadSnapshots('").append(order.orderId).append("','").append(order.eventToken).append("');");
                }
            }
        }
        return body.append("</script>").toString();
    }

    /**
     * The postcard checkout (product=postcard): the photo it is made of, Next to the address page, and Close; each page's script
     * tells the app the page. Back on its first screen (showPrevScreen) closes it.
     */
    private static String postcardBody(Request request) {
        return "<p id='photo'>" + escape(request.param("image_id")) + "</p><button id='next' onclick=\"location='postcardaddress.aspx?"
                + postcardQuery(request, "token", "event_token", "image_id").replace("&", "&amp;") + "'\">Next</button>"
                + "<button id='exit' onclick=\"LupaNative.exit()\">Close</button>"
                + "<script>function showPrevScreen() { LupaNative.exit(); } LupaNative.pageChange('postcard');</script>";
    }

    /** The postcard's address form (name, street, city, as far as given) for its preview; Back goes to the photo. */
    private static String postcardAddressBody(Request request) {
        StringBuilder form = new StringBuilder("<form id='address' action='postcardpreview.aspx'>");
        for (String name : new String[] {"token", "event_token", "image_id"}) {
            form.append("<input type='hidden' name='").append(name).append("' value='").append(escape(request.param(name))).append("'>");
        }
        for (String name : new String[] {"name", "street", "city"}) {
            form.append("<label>").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append(" <input name='")
                    .append(name).append("' value='").append(escape(request.param(name))).append("'></label>");
        }
        return form.append("<button id='preview' type='submit'>Preview</button></form><script>function showPrevScreen() { ")
                .append("location='checkout.aspx?product=postcard&").append(postcardQuery(request, "token", "event_token", "image_id"))
                .append("'; } LupaNative.pageChange('postcardaddress');</script>").toString();
    }

    /** The postcard as it will be sent: its photo and address, and Send; Back goes to the address form. */
    private static Response postcardPreview(ServerState state, Request request) {
        Response refused = postcardRefused(state, request);
        if (refused != null) {
            return refused;
        }
        String query = postcardQuery(request, "token", "event_token", "image_id", "name", "street", "city");
        return page(state, request, "Postcard preview", "<p id='photo'>" + escape(request.param("image_id")) + "</p><p id='to'>"
                + escape(request.param("name")) + ", " + escape(request.param("street")) + ", " + escape(request.param("city")) + "</p>"
                + "<button id='send' onclick=\"location='postcardsend.aspx?" + query.replace("&", "&amp;") + "'\">Send</button>"
                + "<script>function showPrevScreen() { location='postcardaddress.aspx?" + query + "'; } LupaNative.pageChange('postcardpreview');</script>");
    }

    /** The postcard sent: it is recorded, and the page says where it goes; Back or Close closes the checkout. */
    private static Response postcardSend(ServerState state, Request request) {
        Response refused = postcardRefused(state, request);
        if (refused != null) {
            return refused;
        }
        state.postcards.add(new Postcard(state.userOf(request.param("token")), request));
        return page(state, request, "Postcard sent", "<p id='sent'>Your postcard is on its way to " + escape(request.param("name")) + ".</p>"
                + "<button id='exit' onclick=\"LupaNative.exit()\">Close</button>"
                + "<script>function showPrevScreen() { LupaNative.exit(); } LupaNative.pageChange('postcardsend');</script>");
    }

    /**
     * Why the postcard can't go on, as a page, or null: the photo must be of an album its user (token) sees, and the address
     * must give a name, street and city (else the address form again).
     */
    private static Response postcardRefused(ServerState state, Request request) {
        User user = state.userOf(request.param("token"));
        Album album = state.albums.get(request.param("event_token"));
        if (user == null || album == null || !album.canSee(user) || album.image(request.param("image_id")) == null) {
            return page(state, request, "Postcard", "<p id='error'>This photo can't be sent.</p><button id='exit' onclick=\"LupaNative.exit()\">Close</button>"
                    + "<script>function showPrevScreen() { LupaNative.exit(); }</script>");
        }
        for (String name : new String[] {"name", "street", "city"}) {
            if (request.param(name) == null || request.param(name).isBlank()) {
                return page(state, request, "Postcard address", "<p id='error'>Please fill in the name, street and city.</p>" + postcardAddressBody(request));
            }
        }
        return null;
    }

    /** The request's parameters of these names, for the postcard's next page's address. */
    private static String postcardQuery(Request request, String... names) {
        StringBuilder query = new StringBuilder();
        for (String name : names) {
            query.append(query.length() == 0 ? "" : "&").append(name).append('=').append(GoogleSignInHandler.encode(request.param(name)));
        }
        return query.toString();
    }

    /** A book's or calendar's Remove: it leaves the basket, and the page reports it to the app (removeItem). */
    private static String remove(ServerState state, Request request) {
        User user = state.userOf(request.param("token"));
        CalendarHandler.Calendar calendar = state.calendars.get(request.param("calendar"));
        if (user != null && calendar != null && calendar.user == user && calendar.inBasket) {
            calendar.inBasket = false;
            user.basketBooks--;
            return "<script>LupaNative.removeItem('" + calendar.token + "','" + calendar.token + "','calendar');</script>";
        }
        Album album = state.albums.get(request.param("book"));
        if (user == null || album == null || album.owner != user || !album.inBasket) {
            return "";
        }
        album.inBasket = false;
        user.basketBooks--;
        return "<script>LupaNative.removeItem('" + album.token + "','" + album.token + "','" + album.type + "');</script>";
    }

    /**
     * The payment, which stays with the web page: the basket's books go to production, its calendars leave it, and its
     * orders are paid; the thanks page reports the purchase to the app, and its Back (showPrevScreen) goes to the basket.
     * An empty basket is refused.
     */
    private static Response pay(ServerState state, Request request) {
        User user = state.userOf(request.param("token"));
        if (user == null || user.basketBooks == 0) {
            return page(state, request, "Payment", "<p id='error'>Your basket is empty.</p><script>LupaNative.paymentFailed('empty basket');</script>"
                    + "<button id='exit' onclick=\"LupaNative.exit()\">Close</button>");
        }
        Map<String, Object> purchase = basket(state, user, 0);
        List<String> paid = new ArrayList<>();
        for (Order order : state.orders.values()) {
            if (order.user == user && !order.status.equals("paid")) {
                order.status = "paid";
                paid.add(order.orderId);
            }
        }
        for (Album album : state.albums.values()) {
            if (album.inBasket && album.owner == user) {
                album.inBasket = false;
                album.status = "PRODUCTION";
            }
        }
        state.calendars.values().stream().filter(c -> c.user == user).forEach(c -> c.inBasket = false);
        user.basketBooks = 0;
        purchase.put("orderID", paid.isEmpty() ? 0 : Long.parseLong(paid.get(0)));
        return page(state, request, "Thank you", "<p id='orders'>" + String.join(",", paid) + "</p><script>function showPrevScreen() { "
                + "location='checkout.aspx?token=" + request.param("token") + "'; } LupaNative.pageChange('thanks'); "
                + "LupaNative.purchase('" + json(purchase) + "');</script><button id='exit' onclick=\"LupaNative.exit()\">Close</button>");
    }

    /** The basket as the page reports it to the app: its books (149 each), their count and price. */
    private static Map<String, Object> basket(ServerState state, User user, long orderId) {
        List<Object> items = new ArrayList<>();
        for (Album album : state.albums.values()) {
            if (album.inBasket && album.owner == user) {
                items.add(Map.of("item_id", items.size() + 1, "event_token", album.token, "quantity", 1, "item_price", 149, "type", "book",
                        "item_title", String.valueOf(album.name), "countImages", album.images.size(), "arrCoupons", List.of()));
            }
        }
        Map<String, Object> basket = new LinkedHashMap<>();
        basket.put("orderID", orderId);
        basket.put("countOfBooks", user.basketBooks);
        basket.put("totalCount", user.basketBooks);
        basket.put("totalOrderPrice", 149 * user.basketBooks);
        basket.put("currency", "ILS");
        basket.put("arrItems", items);
        return basket;
    }

    /** JSON for a single-quoted string of a page's script. */
    private static String json(Object value) {
        return StubServer.GSON.toJson(value);
    }

    private static String baseOf(Request request) {
        return "http://" + request.headers.get("host") + "/";
    }

    private static String tilesCheckoutBody(ServerState state, Request request) {
        User user = state.userOf(request.param("token"));
        return "<p id='tiles'>" + (user != null ? user.basketTiles : 0) + " tiles</p>"
                + "<button id='pay' onclick=\"location='pay.aspx?token=" + request.param("token") + "'\">Pay</button>"
                + "<button id='exit' onclick=\"LupaNative.exit()\">Close</button>";
    }

    /** The tiles' payment, which stays with the web page: the basket's tiles are paid and leave it; the thanks page reports the purchase, its Back closes it. An empty basket is refused. */
    private static Response tilesPay(ServerState state, Request request) {
        User user = state.userOf(request.param("token"));
        if (user == null || user.basketTiles == 0) {
            return page(state, request, "Payment", "<p id='error'>Your basket is empty.</p><button id='exit' onclick=\"LupaNative.exit()\">Close</button>");
        }
        List<Object> items = new ArrayList<>();
        for (TilesHandler.Project project : state.tilesProjects.values()) {
            if (project.user == user) {
                project.basket.forEach(tile -> items.add(Map.of("item_id", items.size() + 1, "quantity", 1, "type", "tile", "item_title", tile)));
                project.basket.clear();
            }
        }
        String purchase = json(Map.of("orderID", 1, "totalCount", user.basketTiles, "currency", "ILS", "arrItems", items));
        user.basketTiles = 0;
        return page(state, request, "Thank you", "<script>function showPrevScreen() { LupaNative.exit(); } LupaNative.pageChange('thanks'); "
                + "LupaNative.purchase('" + purchase + "');</script><button id='exit' onclick=\"LupaNative.exit()\">Close</button>");
    }

    private static String chapter(ServerState state, String title) {
        StringBuilder text = new StringBuilder();
        for (String section : state.licenseChapters.getOrDefault(title, List.of())) {
            text.append("<p>").append(escape(section)).append("</p>");
        }
        return text.toString();
    }

    /** A small page whose title goes to the app's bar through the bridge, when the app has one. */
    private static Response page(ServerState state, Request request, String title, String body) {
        return Response.html("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "<script>if (window.LupaNative) { LupaNative.setTitle('" + title + "'); LupaNative.hideLoader(); }</script>"
                + "</body></html>");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}

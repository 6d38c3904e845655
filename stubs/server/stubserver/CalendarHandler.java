package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.ServerState.User;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Calendars: the formats and skins offered, the months a calendar may start at, the places whose
 * sabbath hours it can show, creating one, its tree and pictures (upload.aspx uploader=tree and
 * pictures), rendering its pages (uploader=render, a page only once the pictures the tree names for it are
 * there; the rendered page's picture at the address it answers), its preview (the rendered pages in page order) and adding it to the basket.
 */
public class CalendarHandler implements StubServer.Handler {

    static final int MONTHS = 12;

    /** A calendar being made. */
    public static class Calendar {
        public final String token = ServerState.newId();
        User user;
        public String format;
        public int skin;
        public String name;
        public int year;
        public int startMonth;
        String tree;
        final Set<String> neededPictures = new LinkedHashSet<>();
        /** The pictures each page (month) shows, as the tree names them. */
        final Map<Integer, Set<String>> pagePictures = new LinkedHashMap<>();
        public final Set<String> pictures = new LinkedHashSet<>();
        final Map<Integer, String> rendered = new LinkedHashMap<>();
        public boolean inBasket;

        Calendar(User user) {
            this.user = user;
        }
    }

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("rest/api.aspx?method=settings", r -> AccountHandler.withUser(state, r, user -> Response.ok(Map.of(
                "title", "Choose a calendar", "list_header_title", "Formats",
                "items", List.of(format(server, "A4_P", "Wall calendar", "A4 portrait"), format(server, "A3_P", "Large wall calendar", "A3 portrait"),
                        format(server, "A5_P", "Desk calendar", "A5 portrait"))))));
        server.route("rest/api.aspx?method=getskins", r -> AccountHandler.withUser(state, r, user -> {
            List<Object> skins = new ArrayList<>();
            String[] names = {"Classic", "Modern", "Floral"};
            for (int i = 0; i < names.length; i++) {
                skins.add(Map.of("id", i + 1, "name", names[i].toLowerCase(), "title", names[i], "image_url", server.getBaseUri() + "images/skins/" + r.param("format") + "/" + (i + 1) + ".jpg"));
            }
            return Response.ok(Map.of("skins", skins));
        }));
        server.route("rest/api.aspx?method=currentdate", r -> AccountHandler.withUser(state, r, user -> {
            java.util.Calendar now = java.util.Calendar.getInstance();
            int month = now.get(java.util.Calendar.MONTH) + 1;
            int year = now.get(java.util.Calendar.YEAR);
            return Response.ok(Map.of("start_year", year, "start_month", month, "selected_year", month == 12 ? year + 1 : year,
                    "selected_month", month == 12 ? 1 : month + 1, "month_count", MONTHS));
        }));
        server.route("rest/api.aspx?method=getplacesunv", r -> AccountHandler.withUser(state, r, user -> Response.ok(Map.of(
                "names", List.of("jerusalem", "tel_aviv", "haifa"), "labels", List.of("Jerusalem", "Tel Aviv", "Haifa")))));
        server.route("rest/api.aspx?method=createcalendar", r -> AccountHandler.withUser(state, r, user -> create(state, user, r)));
        server.route("upload.aspx?uploader=tree", r -> AccountHandler.withUser(state, r, user -> uploadTree(state, user, r)));
        server.route("upload.aspx?uploader=pictures", r -> withCalendar(state, r, calendar -> {
            Part file = r.parts.get("file");
            if (file == null || file.data.length == 0) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_IMAGE_DATA");
            }
            calendar.pictures.add(file.fileName);
            return Response.ok(null);
        }));
        server.route("upload.aspx?uploader=render", r -> withCalendar(state, r, calendar -> {
            int page = CheckoutHandler.intParam(r, "pageindex", -1);
            if (page < 0 || page > MONTHS) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_NO_PAGE");
            }
            if (!calendar.pictures.containsAll(calendar.pagePictures.getOrDefault(page, calendar.neededPictures))) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_MISSING_PICTURES");
            }
            String url = server.getBaseUri() + "render/" + calendar.token + "/" + page + ".jpg";
            calendar.rendered.put(page, url);
            return Response.ok(Map.of("url", url));
        }));
        server.route("render/*", r -> Response.image(TilesHandler.placeholderJpeg()));
        server.route("rest/api.aspx?method=calendarpreview", r -> withCalendar(state, r, calendar -> {
            List<Object> pages = new ArrayList<>();
            for (Map.Entry<Integer, String> page : new TreeMap<>(calendar.rendered).entrySet()) {
                pages.add(Map.of("label", page.getValue(), "month", (calendar.startMonth - 1 + page.getKey()) % 12 + 1));
            }
            return Response.ok(Map.of("title", String.valueOf(calendar.name), "pages", pages));
        }));
        server.route("rest/api.aspx?method=addBasket", r -> withCalendar(state, r, calendar -> {
            if (calendar.rendered.size() < MONTHS) {
                return Response.error(AccountHandler.ERROR_INVALID, "ERROR_CALENDAR_NOT_READY");
            }
            if (!calendar.inBasket) {
                // The basket count first: inBasket marks the addition done (a test waits on it).
                calendar.user.basketBooks++;
                calendar.inBasket = true;
            }
            return Response.ok(null);
        }));
    }

    interface CalendarRoute {
        Response answer(Calendar calendar);
    }

    private static Response withCalendar(ServerState state, Request request, CalendarRoute route) {
        return AccountHandler.withUser(state, request, user -> {
            Calendar calendar = state.calendars.get(request.param("calendarToken"));
            if (calendar == null || calendar.user != user) {
                return Response.error(AlbumHandler.ERROR_NO_ALBUM, "ERROR_NO_CALENDAR");
            }
            return route.answer(calendar);
        });
    }

    private static Response create(ServerState state, User user, Request request) {
        int startMonth = CheckoutHandler.intParam(request, "startmonth", 0);
        if (request.param("format") == null || startMonth < 1 || startMonth > 12) {
            return Response.error(AccountHandler.ERROR_INVALID, "ERROR_INVALID_CALENDAR");
        }
        Calendar calendar = new Calendar(user);
        calendar.format = request.param("format");
        calendar.skin = CheckoutHandler.intParam(request, "skin", 1);
        calendar.name = request.param("calendarname");
        calendar.year = CheckoutHandler.intParam(request, "year", 0);
        calendar.startMonth = startMonth;
        state.calendars.put(calendar.token, calendar);
        // The new calendar in the exchange form the app imports (app.export.CalendarExport), with
        // its token: twelve months with no pictures and no day texts yet.
        List<Object> months = new ArrayList<>();
        for (int i = 0; i < MONTHS; i++) {
            months.add(Map.of("MonthUUID", ServerState.newId(), "Days", List.of()));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("calendarToken", calendar.token);
        answer.put("Format", calendar.format);
        answer.put("CalendarName", String.valueOf(calendar.name));
        answer.put("Skin", calendar.skin);
        answer.put("StartMonth", calendar.startMonth);
        answer.put("StartYear", calendar.year);
        answer.put("MaxImageWidth", 3508);
        answer.put("MaxImageHeight", 2480);
        answer.put("MinImageWidth", 1200);
        answer.put("MinImageHeight", 850);
        answer.put("IsHebrewDates", "true".equals(request.param("ishebrewdate")));
        answer.put("IsSabbathHours", "true".equals(request.param("ishebrewhours")));
        answer.put("TreeVersion", CheckoutHandler.intParam(request, "version", 0));
        answer.put("SabbathHoursPlace", request.param("hebrewhourplace"));
        answer.put("Months", months);
        return Response.ok(answer);
    }

    /**
     * The tree names its calendar (by calendarToken, or the newest of the user's) and the pictures
     * ("images": ids) its pages show; the answer gives the calendar's token and name.
     */
    private static Response uploadTree(ServerState state, User user, Request request) {
        JsonObject tree;
        try {
            tree = JsonParser.parseString(request.param("tree")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Response.error(AccountHandler.ERROR_INVALID, "ERROR_TREE_INVALID");
        }
        Calendar calendar = tree.has("calendarToken") ? state.calendars.get(tree.get("calendarToken").getAsString()) : null;
        if (calendar == null) {
            for (Calendar c : state.calendars.values()) {
                if (c.user == user) {
                    calendar = c;
                }
            }
        }
        if (calendar == null) {
            calendar = new Calendar(user);
            state.calendars.put(calendar.token, calendar);
        }
        calendar.tree = tree.toString();
        calendar.neededPictures.clear();
        if (tree.has("images") && tree.get("images").isJsonArray()) {
            for (JsonElement id : tree.getAsJsonArray("images")) {
                calendar.neededPictures.add(id.getAsString());
            }
        }
        // The app's tree (app.export.CalendarExport) names each month's picture and each day's own one.
        if (tree.has("Months") && tree.get("Months").isJsonArray()) {
            calendar.pagePictures.clear();
            for (JsonElement month : tree.getAsJsonArray("Months")) {
                Set<String> page = new LinkedHashSet<>();
                calendar.pagePictures.put(calendar.pagePictures.size(), page);
                neededPicture(calendar, page, month.getAsJsonObject());
                if (month.getAsJsonObject().has("Days")) {
                    for (JsonElement day : month.getAsJsonObject().getAsJsonArray("Days")) {
                        if (!day.getAsJsonObject().has("DateId")) {
                            neededPicture(calendar, page, day.getAsJsonObject());
                        }
                    }
                }
            }
        }
        return Response.ok(Map.of("calendarToken", calendar.token, "headerText", String.valueOf(calendar.name)));
    }

    private static void neededPicture(Calendar calendar, Set<String> page, JsonObject item) {
        if (item.has("ImageUUID") && !item.get("ImageUUID").getAsString().isEmpty()) {
            calendar.neededPictures.add(item.get("ImageUUID").getAsString());
            page.add(item.get("ImageUUID").getAsString());
        }
    }

    private static Map<String, Object> format(StubServer server, String key, String title, String subtitle) {
        return Map.of("key", key, "title", title, "subtitle", subtitle, "image_path", server.getBaseUri() + "images/formats/" + key + ".jpg");
    }
}

package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ServerState.User;
import stubserver.StubServer.Part;
import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Personal dates (birthdays, anniversaries) the calendars print: the list, adding or changing one
 * (with its picture, which the date's image address then serves) and removing one.
 */
public class DatesHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("rest/api.aspx?method=datelist", r -> AccountHandler.withUser(state, r, user -> Response.ok(dates(user))));
        server.route("rest/api.aspx?method=dateadd", r -> AccountHandler.withUser(state, r, user -> add(user, r, server.getBaseUri())));
        // a date's picture, at the address its image field names
        server.route("dates/*", r -> {
            for (User user : state.usersByToken.values()) {
                byte[] picture = user.datePictures.get(r.path.replaceFirst("^/", ""));
                if (picture != null) {
                    return Response.image(picture);
                }
            }
            return Response.status(404, "ERROR_NO_PICTURE");
        });
        server.route("rest/api.aspx?method=datedelete", r -> AccountHandler.withUser(state, r, user -> {
            if (user.dates.remove(r.param("dateid")) == null) {
                return Response.error(AccountHandler.ERROR_NOT_FOUND, "ERROR_NO_DATE");
            }
            return Response.ok(dates(user));
        }));
    }

    private static Response add(User user, Request request, String baseUri) {
        int month = CheckoutHandler.intParam(request, "month", 0);
        int day = CheckoutHandler.intParam(request, "day", 0);
        String text = request.param("text");
        if (month < 1 || month > 12 || day < 1 || day > 31 || text == null || text.isEmpty()) {
            return Response.error(AccountHandler.ERROR_INVALID, "ERROR_INVALID_DATE");
        }
        String id = request.param("dateid");
        Map<String, Object> date = id != null ? user.dates.get(id) : null;
        if (date == null && id != null && !id.isEmpty()) {
            return deletedMeanwhile();
        }
        if (date == null) {
            id = ServerState.newId();
            date = new LinkedHashMap<>();
            date.put("dateid", id);
            date.put("image", "");
            user.dates.put(id, date);
        }
        date.put("month", month);
        date.put("day", day);
        date.put("text", text);
        Part image = request.parts.get("image");
        if (image != null && image.data.length > 0) {
            date.put("image", baseUri + "dates/" + id + ".jpg");
            user.datePictures.put("dates/" + id + ".jpg", image.data);
        }
        return Response.ok(null);
    }

    /**
     * A change to a date that is gone (deleted on another device): the refusal carries the screen
     * that explains it (errorDetails, which the app shows as its custom error screen).
     */
    private static Response deletedMeanwhile() {
        com.google.gson.JsonObject details = new com.google.gson.JsonObject();
        details.addProperty("title", "Date not found");
        details.addProperty("description", "This date was deleted on another device.");
        details.addProperty("button_approve", "Back");
        details.addProperty("button_approve_action", "cancel");
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("errorCode", AccountHandler.ERROR_NOT_FOUND);
        json.addProperty("Error", "ERROR_NO_DATE");
        json.add("errorDetails", details);
        return new Response(200, json.toString());
    }

    private static Map<String, Object> dates(User user) {
        List<Object> dates = new ArrayList<>(user.dates.values());
        return Map.of("dates", dates);
    }
}

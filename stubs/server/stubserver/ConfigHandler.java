package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Response;

/**
 * The app config (acceptscreen, or the server's start notice instead) and the license: its text in chapters (license) and its version
 * with the terms and privacy links (getlicene).
 */
public class ConfigHandler implements StubServer.Handler {

    @Override
    public void register(StubServer server) {
        ServerState state = server.state;
        server.route("api.aspx?method=acceptscreen", r -> {
            if (state.startNotice != null) {
                com.google.gson.JsonObject json = new com.google.gson.JsonObject();
                json.addProperty("errorCode", AccountHandler.ERROR_INVALID);
                json.addProperty("Error", "ERROR_APP_NOTICE");
                json.add("errorDetails", new com.google.gson.Gson().toJsonTree(state.startNotice));
                return new Response(200, json.toString());
            }
            Map<String, Object> config = new LinkedHashMap<>(state.config);
            config.put("licenseVersion", state.licenseVersion);
            config.put("orderlist_uri", server.getBaseUri() + "orders.aspx?t=");
            config.putIfAbsent("show_present", state.present != null);
            return Response.ok(config);
        });
        server.route("api.aspx?method=license", r -> Response.ok(licenseText(state)));
        server.route("api/entry.aspx?method=getlicene", r -> Response.ok(licenseLinks(state, server.getBaseUri())));
    }

    private static Map<String, Object> licenseText(ServerState state) {
        List<Object> chapters = new ArrayList<>();
        int chapterNumber = 1;
        for (Map.Entry<String, List<String>> chapter : state.licenseChapters.entrySet()) {
            List<Object> sections = new ArrayList<>();
            int sectionNumber = 1;
            for (String text : chapter.getValue()) {
                sections.add(Map.of("sectionNumber", chapterNumber + "." + sectionNumber++, "description", text));
            }
            chapters.add(Map.of("chapterNumber", String.valueOf(chapterNumber++), "title", chapter.getKey(), "sections", sections));
        }
        Map<String, Object> license = new LinkedHashMap<>();
        license.put("version", state.licenseVersion);
        license.put("chapters", chapters);
        return license;
    }

    private static Map<String, Object> licenseLinks(ServerState state, String baseUri) {
        Map<String, Object> placeholders = new LinkedHashMap<>();
        placeholders.put("terms", Map.of("label", state.termsLabel, "url", baseUri + state.termsPath));
        placeholders.put("privacy", Map.of("label", state.privacyLabel, "url", baseUri + state.privacyPath));
        Map<String, Object> license = new LinkedHashMap<>();
        license.put("version", state.licenseVersion);
        license.put("template", state.licenseTemplate);
        license.put("placeholders", placeholders);
        return license;
    }
}

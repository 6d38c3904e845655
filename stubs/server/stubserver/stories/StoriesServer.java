package stubserver.stories;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the stories list service that the embedded stories component (com.fentavio.peltedor)
 * calls: a small HTTP server on 127.0.0.1 at a free port. It serves the story groups of each token
 * from its own state, with an ETag and 304 answers, plus generated PNGs for icons and image layers.
 *
 * POST /sdk/v1/story_groups/{token} (header Authorization: token, optional If-None-Match)
 * GET  /media/{rrggbb}.png
 */
public final class StoriesServer implements AutoCloseable {

    /** One request as received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;
        public final int status;

        Received(String method, String path, Map<String, String> headers, String body, int status) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<String, JsonArray> groupsByToken = new LinkedHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public StoriesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/sdk/v1/story_groups/", this::list);
        server.createContext("/media/", this::media);
        server.start();
    }

    /** The base url, e.g. http://127.0.0.1:41234, to give PeltedorNetworkConfig as list host. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a group to the token's list (creating the token) and returns the group to add stories to. */
    public synchronized JsonObject addGroup(String token, String groupId, String title) {
        JsonObject group = new JsonObject();
        group.addProperty("id", groupId);
        group.addProperty("title", title);
        group.addProperty("icon_url", url() + "/media/e0245e.png");
        group.add("stories", new JsonArray());
        groupsByToken.computeIfAbsent(token, t -> new JsonArray()).add(group);
        return group;
    }

    /** Adds a story with a full-frame image layer and, when actionUrl is given, a button layer. */
    public synchronized JsonObject addStory(JsonObject group, String storyId, String title, String actionUrl) {
        JsonObject story = new JsonObject();
        story.addProperty("id", storyId);
        story.addProperty("title", title);
        if (actionUrl != null) story.addProperty("action_url", actionUrl);
        JsonArray layers = new JsonArray();
        JsonObject image = new JsonObject();
        image.addProperty("id", storyId + "-image");
        image.addProperty("type", "image");
        image.addProperty("image_url", url() + "/media/3f51b5.png");
        layers.add(image);
        if (actionUrl != null) {
            JsonObject button = new JsonObject();
            button.addProperty("id", storyId + "-button");
            button.addProperty("type", "button");
            button.addProperty("text", title);
            button.addProperty("action_url", actionUrl);
            button.addProperty("y", 80);
            button.addProperty("h", 10);
            layers.add(button);
        }
        JsonObject media = new JsonObject();
        media.add("layers", layers);
        story.add("media", media);
        group.getAsJsonArray("stories").add(story);
        return story;
    }

    /** Adds a story that asks a poll with the given options, kept under questionId. */
    public synchronized JsonObject addPoll(JsonObject group, String storyId, String questionId, String question, String... options) {
        return addQuestion(group, storyId, "poll", questionId, question, options);
    }

    /** Adds a story that asks a poll, quiz or image quiz (type "poll", "quiz", "image_quiz"). */
    public synchronized JsonObject addQuestion(JsonObject group, String storyId, String type, String questionId, String question, String... options) {
        JsonObject story = addStory(group, storyId, question, null);
        JsonObject poll = new JsonObject();
        poll.addProperty("id", storyId + "-" + type);
        poll.addProperty("type", type);
        poll.addProperty("question_id", questionId);
        poll.addProperty("question", question);
        JsonArray list = new JsonArray();
        for (String option : options) list.add(option);
        poll.add("options", list);
        poll.addProperty("y", 40);
        poll.addProperty("h", 30);
        story.getAsJsonObject("media").getAsJsonArray("layers").add(poll);
        return story;
    }

    /**
     * Makes the story shown only to a user whose answer to the poll or quiz (type "poll", "quiz" or
     * "image_quiz") questionId is option.
     */
    public synchronized void requireAnswer(JsonObject group, JsonObject story, String questionId, String type, int option) {
        JsonObject condition = new JsonObject();
        condition.addProperty("g", group.get("id").getAsString());
        condition.addProperty("s", story.get("id").getAsString());
        condition.addProperty("i", questionId);
        JsonObject rule = new JsonObject();
        rule.addProperty("t", "select");
        rule.addProperty("i", option);
        condition.add("r", rule);
        condition.addProperty("t", type);
        JsonArray anyOf = new JsonArray();
        anyOf.add(condition);
        if (!story.has("conditions")) story.add("conditions", new JsonArray());
        story.getAsJsonArray("conditions").add(anyOf);
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private synchronized String listBody(String token) {
        JsonArray groups = groupsByToken.get(token);
        if (groups == null) return null;
        JsonObject body = new JsonObject();
        body.add("story_groups", groups.deepCopy());
        return body.toString();
    }

    private void list(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestURI().getPath().substring("/sdk/v1/story_groups/".length());
        String list = "POST".equals(exchange.getRequestMethod()) && token.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                ? listBody(token) : null;
        // Each request is recorded before it is answered: the app may act on the answer (and a
        // test read what was received) before this thread goes on.
        if (list == null) {
            record(exchange, body, 404);
            send(exchange, 404, "text/plain", "no stories for this token".getBytes(StandardCharsets.UTF_8));
        } else {
            String etag = "\"" + sha1(list) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                record(exchange, body, 304);
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            } else {
                record(exchange, body, 200);
                send(exchange, 200, "application/json", list.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length()).replace(".png", "");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int rgb;
        try {
            rgb = Integer.parseInt(name, 16);
        } catch (NumberFormatException e) {
            record(exchange, "", 404);
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        record(exchange, "", 200);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void record(HttpExchange exchange, String body, int status) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers, body, status));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

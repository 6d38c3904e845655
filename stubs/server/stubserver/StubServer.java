package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Stand-in for the maker's Groupa server, which can't be had: a small HTTP/1.1 server on
 * 127.0.0.1 (a free port) that keeps its own state (users, passwords, tokens, the app config, …) and
 * answers the protocol's endpoints from it, in the JSON shapes the app's response classes read:
 * {"errorCode": 0, "Error": null, "payload": …}, or an error code and symbol.
 *
 * Each area has its own handler class (AccountHandler, ConfigHandler, …); a handler names the
 * routes it answers: "api.aspx?method=NAME" by path and method, or a path alone.
 * A run points the app at getBaseUri() through the "server_uri_main" setting.
 */
public class StubServer implements Closeable {

    /** One request as the handlers see it. */
    public static class Request {
        public final String httpMethod;
        public final String path;
        /** Query and form fields together, form fields last. */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** The parts of a multipart/form-data body, by name. */
        public final Map<String, Part> parts = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        /** The raw query string ("" when none): repeated fields are read from it. */
        public String query = "";

        Request(String httpMethod, String path) {
            this.httpMethod = httpMethod;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public boolean flag(String name) {
            return Boolean.parseBoolean(params.get(name));
        }
    }

    /** One part of a multipart body: its file name (null for a plain field) and its bytes. */
    public static class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** An answer: an HTTP status and a body, JSON unless said otherwise. */
    public static class Response {
        public final int status;
        public final String body;
        public final String contentType;
        public final byte[] bytes;

        public Response(int status, String body) {
            this(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        private Response(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public static Response html(String page) {
            return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        /** A plain JSON body with its HTTP status, as outside APIs (the Instagram stand-in) answer. */
        public static Response json(int status, Object body) {
            return new Response(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        public static Response image(byte[] jpeg) {
            return new Response(200, "image/jpeg", jpeg);
        }

        /** errorCode 0 with the payload (may be null). */
        public static Response ok(Object payload) {
            JsonObject json = new JsonObject();
            json.addProperty("errorCode", 0);
            json.add("payload", GSON.toJsonTree(payload));
            return new Response(200, json.toString());
        }

        /** The server's refusal: an error code and its symbol, HTTP 200. */
        public static Response error(int errorCode, String symbol) {
            JsonObject json = new JsonObject();
            json.addProperty("errorCode", errorCode);
            json.addProperty("Error", symbol);
            return new Response(200, json.toString());
        }

        public static Response status(int status, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("Error", message);
            return new Response(status, json.toString());
        }
    }

    public interface Route {
        Response answer(Request request);
    }

    /** A group of routes of one area. */
    public interface Handler {
        void register(StubServer server);
    }

    public static final Gson GSON = new Gson();

    public final ServerState state = new ServerState();

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final ServerSocket socket;
    private final Thread acceptThread;

    /** Starts on a free loopback port with the account, config and basket handlers. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        new AccountHandler().register(server);
        new ConfigHandler().register(server);
        new BasketHandler().register(server);
        new AlbumHandler().register(server);
        new ImageHandler().register(server);
        new EditorHandler().register(server);
        new CheckoutHandler().register(server);
        new SharingHandler().register(server);
        new CalendarHandler().register(server);
        new DatesHandler().register(server);
        new TilesHandler().register(server);
        new ProductHandler().register(server);
        new LogHandler().register(server);
        new InstagramHandler().register(server);
        new ThemeHandler().register(server);
        new GooglePhotosHandler().register(server);
        new GoogleSignInHandler().register(server);
        server.acceptThread.start();
        return server;
    }

    private StubServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "stub-server");
        acceptThread.setDaemon(true);
    }

    /**
     * Answers "PATH?method=NAME" (e.g. "api.aspx?method=tempLogin") or "PATH?uploader=NAME", or
     * PATH alone for any other request to it; "PATH/*" answers every path under PATH.
     */
    public void route(String key, Route route) {
        routes.put(key.toLowerCase(Locale.ROOT), route);
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** The requests received so far, oldest first. */
    public List<Request> getReceived() {
        return new ArrayList<>(received);
    }

    @Override
    public void close() throws IOException {
        socket.close();
        if (secureSocket != null) {
            secureSocket.close();
        }
    }

    private void acceptLoop() {
        acceptLoop(socket);
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "stub-server-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                Request request = read(in);
                if (request == null) {
                    return;
                }
                received.add(request);
                Response response = dispatch(request);
                write(out, response);
                if ("close".equalsIgnoreCase(request.headers.get("connection"))) {
                    return;
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Response dispatch(Request request) {
        String path = (request.path.startsWith("/") ? request.path.substring(1) : request.path).toLowerCase(Locale.ROOT);
        String method = request.param("method");
        String uploader = request.param("uploader");
        Route route = method != null ? routes.get(path + "?method=" + method.toLowerCase(Locale.ROOT)) : null;
        if (route == null && uploader != null) {
            route = routes.get(path + "?uploader=" + uploader.toLowerCase(Locale.ROOT));
        }
        if (route == null) {
            route = routes.get(path);
        }
        for (int slash = path.lastIndexOf('/'); route == null && slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
            route = routes.get(path.substring(0, slash) + "/*");
        }
        if (route == null) {
            return Response.status(404, "no such endpoint: " + request.path + (method != null ? "?method=" + method : ""));
        }
        synchronized (state) {
            return route.answer(request);
        }
    }

    private static Request read(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        String target = parts[1];
        int q = target.indexOf('?');
        Request request = new Request(parts[0], q < 0 ? target : target.substring(0, q));
        if (q >= 0) {
            request.query = target.substring(q + 1);
            parseForm(target.substring(q + 1), request.params);
        }
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        String length = request.headers.get("content-length");
        if (length != null) {
            request.body = in.readNBytes(Integer.parseInt(length));
        }
        String type = request.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(request, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }
        return request;
    }

    /** Each part goes to parts; a part that is no file also goes to params. */
    private static void parseMultipart(Request request, String boundary) {
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                request.parts.put(name, new Part(fileName, data));
                if (fileName == null) {
                    request.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        byte[] body = response.bytes;
        String head = "HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private ServerSocket secureSocket;

    /**
     * The same routes over TLS on a second loopback port, for clients that speak https only (AppAuth's
     * token requests); its certificate is LoopbackTls's, which the test device trusts.
     */
    public synchronized String getSecureBaseUri() throws IOException {
        if (secureSocket == null) {
            secureSocket = LoopbackTls.context().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(() -> acceptLoop(secureSocket), "stub-server-tls");
            thread.setDaemon(true);
            thread.start();
        }
        return "https://127.0.0.1:" + secureSocket.getLocalPort() + "/";
    }
}

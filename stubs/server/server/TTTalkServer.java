/*
 * Stand-in for the TTTalk backend (the app's HTTP API server), which can't be had here. A small
 * working replacement on the JDK's HttpServer: it answers the routes the app's jobs call, from the
 * seed data (server/seed.json) and from what earlier requests wrote, with the session, error body
 * and gzip rules the client code reads (app.http.HttpRequests, app.response.*). Not the real server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The server: one router over the routes that the handler groups (AuthApi, SyncApi, ChatApi,
 * FeedApi, FileApi, WebApi) register. It listens on loopback only; {@link #baseUrl()} is the address the
 * app's API base must be set to.
 */
public final class TTTalkServer {

    /** Route flag: no session needed (login, agreement, served files). */
    static final int OPEN = 1;
    /** Route flag: a DataSync route; the client reads every body, errors too, through GZIPInputStream. */
    static final int GZIP = 2;

    /** A route handler: returns a JSONObject (sent with status 200) or a {@link Reply}. */
    interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** A non-JSON answer (a served file). */
    static final class Reply {
        final String contentType;
        final byte[] body;

        Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** An error answer: the HTTP status and the {code, message} body that ErrorResponse parses. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;
        /** The link of a link dialog (ErrorResponse.link), e.g. where an outdated app is updated. */
        String link = "";

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final int flags;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, int flags, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.flags = flags;
            this.handler = handler;
            int n = 0;
            for (String p : parts) if (!p.startsWith("{")) n++;
            this.literals = n;
        }

        /** Fills vars and returns true when the path segments fit this route's pattern. */
        boolean matches(String[] segments, Map<String, String> vars) {
            if (segments.length != parts.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) vars.put(parts[i].substring(1, parts[i].length() - 1), segments[i]);
                else if (!parts[i].equals(segments[i])) return false;
            }
            return true;
        }
    }

    final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();

    private TTTalkServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        AuthApi.register(this);
        SyncApi.register(this);
        ChatApi.register(this);
        FeedApi.register(this);
        FileApi.register(this);
        WebApi.register(this);
        SettingsApi.register(this);
        CalendarApi.register(this);
        ChannelApi.register(this);
        PlaceApi.register(this);
        GroupApi.register(this);
        UserApi.register(this);
        AlarmApi.register(this);
        NoticeApi.register(this);
        PollApi.register(this);
    }

    /** Starts a server on the port (0 = a free port) with a fresh store from the seed data. */
    public static TTTalkServer start(int port) throws IOException {
        return start(port, Store.fromSeed());
    }

    public static TTTalkServer start(int port, Store store) throws IOException {
        TTTalkServer server = new TTTalkServer(port, store);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The API base the app must be pointed at, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs the server on its own: {@code [port]} (default 0 = a free port); prints the API base. */
    public static void main(String[] args) throws IOException {
        TTTalkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TTTalk stand-in server: " + server.baseUrl());
    }

    void route(String method, String pattern, int flags, Handler handler) {
        routes.add(new Route(method, pattern, flags, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Request r = new Request(ex, store);
        Route route = null;
        for (Route each : routes) {
            Map<String, String> vars = new HashMap<>();
            // literal segments win over variables (e.g. /rest/feed/my/... before /rest/feed/{email}/...)
            if (each.method.equals(r.method) && each.matches(r.segments, vars)
                    && (route == null || each.literals > route.literals)) {
                route = each;
                r.vars = vars;
            }
        }
        boolean gzip = route != null ? (route.flags & GZIP) != 0 : r.acceptsGzip();
        int status = 200;
        Object result;
        try {
            if (route == null) throw new ApiError(404, 40400, "no such route: " + r.method + " " + r.path);
            synchronized (store) {
                if ((route.flags & OPEN) == 0) r.session = store.checkSession(r);
                result = route.handler.handle(r);
            }
        } catch (ApiError e) {
            status = e.status;
            result = obj("code", e.code, "message", e.getMessage(), "link", e.link);
        } catch (Exception e) {
            status = 500;
            result = obj("code", 50000, "message", String.valueOf(e), "link", "");
        }
        String type = "application/json; charset=UTF-8";
        byte[] body;
        if (result instanceof Reply) {
            type = ((Reply) result).contentType;
            body = ((Reply) result).body;
        } else {
            body = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            if (gzip) body = gzip(body);
        }
        // No Content-Encoding header: the client gunzips DataSync bodies itself, whatever the headers say.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON object of name/value pairs in the given order (the client's parsers read some keys in order). */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(buf)) {
            out.write(data);
        }
        return buf.toByteArray();
    }
}

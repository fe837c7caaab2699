/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): one HTTP request as the handlers read it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Path variables, query and form fields (repeated names kept in order, as the client repeats
 * "members", "groupIds", ...), a JSON or multipart body, the headers and the checked session.
 */
final class Request {

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final HttpExchange exchange;
    final Store store;
    final String method;
    final String path;
    final String[] segments;
    Map<String, String> vars = Collections.emptyMap();
    Store.Session session;

    private final Map<String, List<String>> fields = new HashMap<>();
    private final Map<String, Part> parts = new LinkedHashMap<>();
    private final byte[] body;

    Request(HttpExchange exchange, Store store) throws IOException {
        this.exchange = exchange;
        this.store = store;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.segments = path.length() > 1 ? path.substring(1).split("/") : new String[0];
        try (InputStream in = exchange.getRequestBody()) {
            this.body = in.readAllBytes();
        }
        readForm(exchange.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    boolean acceptsGzip() {
        String accept = header("Accept-Encoding");
        return accept != null && accept.contains("gzip");
    }

    /** A path variable of the route pattern, e.g. "email" of /rest/auth/{email}. */
    String var(String name) {
        return vars.get(name);
    }

    /** The first query, form or multipart text field of that name, or null. */
    String param(String name) {
        List<String> values = fields.get(name);
        if (values != null && !values.isEmpty()) return values.get(0);
        Part part = parts.get(name);
        return part != null && part.fileName == null ? part.text() : null;
    }

    String param(String name, String fallback) {
        String value = param(name);
        return value != null ? value : fallback;
    }

    /** Every value of a repeated field, in the order sent. */
    List<String> params(String name) {
        List<String> values = fields.get(name);
        return values != null ? values : Collections.<String>emptyList();
    }

    int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The multipart file part of that name, or null. */
    Part file(String name) {
        Part part = parts.get(name);
        return part != null && part.fileName != null ? part : null;
    }

    JSONObject json() throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /** The signed-in user (route with a session). */
    JSONObject user() {
        return store.user(session.userId);
    }

    /** The path variable, which must name the signed-in user (the client passes its own id there). */
    String self(String var) {
        String id = var(var);
        if (!session.userId.equals(id)) {
            throw new TTTalkServer.ApiError(400, 40000, "not the signed-in user: " + id);
        }
        return id;
    }

    /** "http://host:port" as the client reached this server: base of the URLs handed out. */
    String origin() {
        String host = header("Host");
        return "http://" + (host != null ? host : exchange.getLocalAddress().getAddress().getHostAddress()
                + ":" + exchange.getLocalAddress().getPort());
    }

    private void readForm(String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void readMultipart(String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.UTF_8), 0);
        if (pos < 0) return;
        pos += delimiter.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2; // past the CRLF after the boundary line
            int end = indexOf(body, delimiter, start);
            if (end < 0) return;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            if (split < 0 || split > end) return;
            String head = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, split + 4, end);
            String name = headValue(head, "name");
            String fileName = headValue(head, "filename");
            String type = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            }
            if (name != null) {
                parts.put(name, new Part(name, fileName, type, data));
            }
            pos = end + delimiter.length;
        }
    }

    /** A quoted value such as name="file" of the part's Content-Disposition line. */
    private static String headValue(String head, String key) {
        String marker = " " + key + "=\"";
        int i = head.indexOf(marker);
        if (i < 0) marker = ";" + key + "=\"";
        i = head.indexOf(marker);
        if (i < 0) return null;
        int start = i + marker.length();
        int end = head.indexOf('"', start);
        return end < 0 ? null : head.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

// Stand-in plumbing shared by the local replacement servers (agency API, Twitter REST API,
// Directions API): an HTTP server on 127.0.0.1 only.
package com.rensatix.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the query string and any form body into one parameter map, logs each request, and writes
 * what answer() returns: JSON (status 200), a file (its bytes, with Last-Modified), or a Failure
 * (its status and JSON body). Requests are handled one at a time on the server's own thread.
 */
abstract class StubServer implements HttpHandler {
    final File dataDir;
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Thrown by answer() for a reply other than 200. */
    static class Failure extends RuntimeException {
        final int status;
        final JsonElement body;

        Failure(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    /** path is the request path without its leading '/'; null means 404. */
    abstract Object answer(String path, Map<String, String> params) throws IOException;

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every request so far as "METHOD /path?query", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        parseForm(query, params);
        parseForm(body, params);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=UTF-8";
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            try {
                Object answer = answer(path.substring(1), params);
                // Every server answers an unknown path with this success/errormsg body, the
                // Twitter one included, unlike Twitter, which answers with an errors array such as
                // TwitterServer sends for an unknown account.
                if (answer == null)
                    throw new Failure(404, obj("success", false, "errormsg", "Unknown call " + path));
                if (answer instanceof File) {
                    File file = (File) answer;
                    out = Files.readAllBytes(file.toPath());
                    type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
                    exchange.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
                } else {
                    out = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Failure failure) {
                status = failure.status;
                out = failure.body.toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException | IOException e) {
                status = 500;
                out = obj("success", false, "errormsg", e.toString()).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    static JsonObject read(File file) throws IOException {
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A JSON object from key, value pairs; values are JSON elements, strings, numbers, booleans or null. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }
}

package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's server, which can't be had here. It keeps clients and events in memory
 * and serves the config file given at start (a ConfigResponse body). One line is printed for each
 * request.
 *
 * Run: java -cp ... server.StubServer PORT CONFIG_FILE
 */
public final class StubServer {

    public static final String EVENTS_PATH = "/events";

    /** Clients by client_key, each as posted, with the patches merged in. */
    public final Map<String, JsonObject> clients = new ConcurrentHashMap<>();
    /** Events by the client_key of their batch. */
    public final Map<String, List<JsonObject>> events = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final Path configFile;

    public StubServer(int port, Path configFile) throws IOException {
        this.configFile = configFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int code;
        String reply = null;
        String note;
        try {
            if (path.equals("/client") && method.equals("POST")) {
                JsonObject client = body(exchange);
                String key = client.get("client_key").getAsString();
                if (clients.putIfAbsent(key, client) == null) {
                    code = 201;
                    note = "kept client " + client;
                } else {
                    code = 409;
                    note = "client_key already registered";
                }
            } else if (path.equals("/client") && method.equals("PATCH")) {
                JsonObject patch = body(exchange);
                JsonObject client = clients.get(patch.get("client_key").getAsString());
                if (client == null) {
                    code = 404;
                    note = "unknown client_key";
                } else {
                    for (String field : new String[]{"referral", "advertiser_id", "platform"}) {
                        if (patch.has(field)) client.add(field, patch.get(field));
                    }
                    JsonObject answer = new JsonObject();
                    String campaign = campaign(client);
                    if (campaign != null) answer.addProperty("campaign", campaign);
                    JsonObject wrapper = new JsonObject();
                    wrapper.add("client", answer);
                    code = 200;
                    reply = wrapper.toString();
                    note = "merged " + patch;
                }
            } else if (path.startsWith("/config/") && method.equals("GET")) {
                String config = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
                String version = JsonParser.parseString(config).getAsJsonObject()
                        .getAsJsonObject("config").getAsJsonObject("version").get("key").getAsString();
                String current = query(exchange.getRequestURI().getRawQuery()).get("currentkey");
                if (version.equals(current)) {
                    code = 204;
                    note = "version " + version + " is current";
                } else {
                    code = 200;
                    reply = config;
                    note = "sent version " + version;
                }
            } else if (path.equals(EVENTS_PATH) && method.equals("POST")) {
                JsonObject batch = body(exchange);
                String key = batch.getAsJsonObject("client").get("client_key").getAsString();
                JsonArray list = batch.getAsJsonArray("events");
                List<JsonObject> kept = events.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
                for (JsonElement event : list) kept.add(event.getAsJsonObject());
                code = 200;
                note = "kept " + list.size() + " events for " + key;
            } else {
                code = 404;
                note = "no such endpoint";
            }
        } catch (RuntimeException e) {
            code = 500;
            note = e.toString();
        }
        System.out.println("[stub] " + method + " " + exchange.getRequestURI() + " -> " + code + ": " + note);
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        if (reply != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new ConcurrentHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The utm_campaign value of the client's referral, or null without one. */
    private static String campaign(JsonObject client) {
        JsonElement referral = client.get("referral");
        if (referral == null || !referral.isJsonPrimitive()) return null;
        String text = referral.getAsString();
        return query(text.substring(text.indexOf('?') + 1)).get("utm_campaign");
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[stub] listening on 127.0.0.1:" + server.port() + ", config " + args[1]);
    }
}

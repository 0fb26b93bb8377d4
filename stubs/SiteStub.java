/*
 * Stand-in for the shop's web site, which can't be had here: it serves the REST routes that the app
 * calls, on http://localhost:8089 (the address that @string/website_url names). Run it from the
 * project root with `java stubs/SiteStub.java`; nothing to build.
 *   GET  /wp-json/wooapp/v1/splash-screen       the splash settings in stubs/splash-screen.json
 *   GET  /wp-json/wooapp/v1/app-config          the app settings in stubs/app-config.json
 *   GET  /images/NAME.png                       the image stubs/NAME.png
 *   POST /wp-json/wooapp/v1/update_fcm_token/   records the form's token with its user_id (or the
 *                                               X-User-ID header), prints it, answers 200
 * The settings files are read on each request, so an edit shows at the app's next fetch.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteStub {
    static final int PORT = 8089;
    static final Path DIR = Path.of("stubs");
    static final String API = "/wp-json/wooapp/v1/";
    /** Each token sent so far, with the user id that came with it ("" when none). */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext(API + "splash-screen", e -> sendFile(e, "splash-screen.json", "application/json"));
        server.createContext(API + "app-config", e -> sendFile(e, "app-config.json", "application/json"));
        server.createContext("/images/", e -> {
            String name = e.getRequestURI().getPath().substring("/images/".length());
            if (name.matches("[\\w-]+\\.png")) sendFile(e, name, "image/png");
            else send(e, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(API + "update_fcm_token/", SiteStub::updateToken);
        server.start();
        System.out.println("Site stand-in listening on http://localhost:" + PORT);
    }

    static void updateToken(HttpExchange e) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            send(e, 400, "application/json", "{\"success\":false,\"message\":\"token is required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String userId = form.getOrDefault("user_id", e.getRequestHeaders().getFirst("X-User-ID"));
        tokens.put(token, userId == null ? "" : userId);
        System.out.println("FCM token " + token + " for user " + (userId == null ? "(none)" : userId)
                + " (X-User-ID: " + e.getRequestHeaders().getFirst("X-User-ID") + "); " + tokens.size() + " token(s) recorded");
        send(e, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    static void sendFile(HttpExchange e, String name, String type) throws IOException {
        Path file = DIR.resolve(name);
        if (Files.isRegularFile(file)) send(e, 200, type, Files.readAllBytes(file));
        else send(e, 404, "text/plain", ("no " + file).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange e, int status, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(status, body.length);
        e.getResponseBody().write(body);
        e.close();
    }
}

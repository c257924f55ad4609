/*
 * Stand-in for the remote push API, which is not here: an HTTP server on loopback (the JDK's
 * com.sun.net.httpserver) that does the work of each call the library makes. It serves the
 * application info from application.json beside it, checks the app's Basic credentials, and
 * keeps in memory the events, replies, uploaded files, devices with their tags, and the calls
 * made to webhooks under /webhook/. For signed-in requests it plays the sign-in service too:
 * /oauth/token trades a known refresh token for a new access token, and /user/me answers only a
 * valid, unexpired bearer token. Tests and the example start it in-process and point the
 * library's pushApiBaseUrl setting at getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {

    private static final int ACCESS_TOKEN_SECONDS = 3600;

    private final String applicationKey;
    private final String applicationSecret;
    private final JSONObject application;
    private HttpServer server;

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    private final List<JSONObject> webhookCalls = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Accounts by refresh token. */
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** Access tokens, each with the refresh token it was issued for and when it expires. */
    private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();

    public ApiStandIn(String applicationKey, String applicationSecret) throws IOException, JSONException {
        this.applicationKey = applicationKey;
        this.applicationSecret = applicationSecret;
        try (InputStream data = ApiStandIn.class.getResourceAsStream("application.json")) {
            this.application = new JSONObject(new String(read(data), StandardCharsets.UTF_8));
        }
    }

    /** Listens on loopback at the port, or at a free one when it is 0. */
    public ApiStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** An account that signed in and holds this refresh token. */
    public void addAccount(String refreshToken, JSONObject account) {
        accounts.put(refreshToken, account);
    }

    public List<String> getRequests() {
        return requests;
    }

    public List<JSONObject> getEvents() {
        return events;
    }

    public List<JSONObject> getReplies() {
        return replies;
    }

    public List<JSONObject> getWebhookCalls() {
        return webhookCalls;
    }

    public Map<String, byte[]> getUploads() {
        return uploads;
    }

    public Map<String, JSONObject> getDevices() {
        return devices;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        byte[] body = read(exchange.getRequestBody());
        try {
            if (path.startsWith("/webhook/")) {
                webhookCalls.add(new JSONObject(new String(body, StandardCharsets.UTF_8)).put("path", path));
                answer(exchange, 200, new JSONObject());
            } else if (path.equals("/oauth/token")) {
                token(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/user/")) {
                user(exchange, path);
            } else if (!isApplication(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "text/plain", "Unauthorized");
            } else {
                api(exchange, method + " " + path, body);
            }
        } catch (JSONException e) {
            answer(exchange, 400, "application/json", "{\"error\": \"Invalid JSON\"}");
        }
    }

    private void api(HttpExchange exchange, String request, byte[] body) throws IOException, JSONException {
        if (request.equals("GET /application/info")) {
            answer(exchange, 200, application);
        } else if (request.equals("POST /event")) {
            events.add(json(body));
            answer(exchange, 201, new JSONObject());
        } else if (request.equals("POST /reply")) {
            replies.add(json(body));
            answer(exchange, 201, new JSONObject());
        } else if (request.equals("POST /upload/reply")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String filename = UUID.randomUUID() + "." + type.substring(type.indexOf('/') + 1);
            uploads.put(filename, body);
            answer(exchange, 201, new JSONObject().put("filename", filename));
        } else if (request.equals("POST /device")) {
            JSONObject device = json(body);
            JSONObject known = devices.get(device.getString("deviceID"));
            device.put("tags", (known != null) ? known.getJSONArray("tags") : new JSONArray());
            devices.put(device.getString("deviceID"), device);
            answer(exchange, 200, device);
        } else if (request.equals("PUT /device/addtags") || request.equals("PUT /device/removetag")) {
            JSONObject change = json(body);
            JSONObject device = devices.get(change.getString("deviceID"));
            if (device == null) {
                answer(exchange, 404, new JSONObject().put("error", "Device not found"));
                return;
            }
            List<Object> tags = new ArrayList<>();
            for (int i = 0; i < device.getJSONArray("tags").length(); i++) {
                tags.add(device.getJSONArray("tags").get(i));
            }
            if (change.has("tag")) {
                tags.remove(change.getString("tag"));
            }
            for (int i = 0; change.has("tags") && i < change.getJSONArray("tags").length(); i++) {
                if (!tags.contains(change.getJSONArray("tags").get(i))) {
                    tags.add(change.getJSONArray("tags").get(i));
                }
            }
            device.put("tags", new JSONArray(tags));
            answer(exchange, 200, new JSONObject().put("tags", device.getJSONArray("tags")));
        } else {
            answer(exchange, 404, new JSONObject().put("error", "Not found"));
        }
    }

    /** The refresh_token grant of OAuth2, for a client with the app's Basic credentials. */
    private void token(HttpExchange exchange, String form) throws IOException, JSONException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(URLDecoder.decode(parts[0], "UTF-8"), (parts.length > 1) ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String refreshToken = parameters.get("refresh_token");
        if (!isApplication(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, new JSONObject().put("error", "invalid_client"));
        } else if (!"refresh_token".equals(parameters.get("grant_type")) || refreshToken == null || !accounts.containsKey(refreshToken)) {
            answer(exchange, 400, new JSONObject().put("error", "invalid_grant"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, new Object[] { refreshToken, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000L });
            answer(exchange, 200, new JSONObject()
                    .put("access_token", accessToken)
                    .put("token_type", "Bearer")
                    .put("expires_in", ACCESS_TOKEN_SECONDS)
                    .put("refresh_token", refreshToken));
        }
    }

    private void user(HttpExchange exchange, String path) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] token = (authorization != null && authorization.startsWith("Bearer ")) ? accessTokens.get(authorization.substring(7)) : null;
        if (token == null || (Long) token[1] < System.currentTimeMillis()) {
            answer(exchange, 401, new JSONObject().put("error", "Invalid or expired access token"));
        } else if (path.equals("/user/me")) {
            answer(exchange, 200, accounts.get((String) token[0]));
        } else {
            answer(exchange, 404, new JSONObject().put("error", "Not found"));
        }
    }

    private boolean isApplication(String authorization) {
        String expected = applicationKey + ":" + applicationSecret;
        return authorization != null && authorization.startsWith("Basic ")
                && expected.equals(new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8));
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        answer(exchange, code, "application/json", body.toString());
    }

    private static void answer(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] read(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}

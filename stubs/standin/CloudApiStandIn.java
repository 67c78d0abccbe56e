/*
 * STAND-IN for the cloud API server (api.*:18443, /api/v1/...): a server that commands the real
 * plugs, which cannot be had here. Not the real server: a small registry in memory, loopback only,
 * started in-process by the tests. Point the app at it through ServerConfig.Herit_main_url
 * (url() + "%s"). Bodies are the app's RequestData JSON; answers are what the app parses.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudApiStandIn {

    public static final class Device {
        public final String id;
        public final String userId;
        public final String name;
        public final String iconFilename;
        public final String info;
        public volatile boolean power;
        public volatile String ssid;

        public Device(String id, String userId, String name, String iconFilename, String info, boolean power) {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.iconFilename = iconFilename;
            this.info = info;
            this.power = power;
        }
    }

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final JsonObject body;

        Received(String method, String path, JsonObject body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    /** by device id, in id order */
    public final Map<String, Device> devices = new ConcurrentSkipListMap<>();
    public final Map<String, String> userSsids = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** open pairings, "hub/node mac" -> {user_id, model_id} */
    private final Map<String, String[]> pairings = new ConcurrentHashMap<>();
    private final String latestVersion;
    private final HttpServer server;

    public CloudApiStandIn(String latestVersion, Device... initial) throws IOException {
        this.latestVersion = latestVersion;
        for (Device device : initial) {
            devices.put(device.id, device);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A device that came online for a user (the plug joining its router does this). */
    public void register(String deviceId, String userId) {
        devices.putIfAbsent(deviceId, new Device(deviceId, userId, deviceId, "plug.svg", "", false));
    }

    public Received last(String path) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.equals(path)) return received.get(i);
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(ex, 400, fail("bad json"));
            return;
        }
        received.add(new Received(ex.getRequestMethod(), path, body));

        if (!ex.getRequestMethod().equals(path.contains("/put/") ? "PUT" : "POST")) {
            reply(ex, 405, fail("method not allowed"));
            return;
        }
        JsonObject account = object(body, "account");
        if (account != null && text(account, "sso_token").isEmpty()) {
            reply(ex, 401, fail("UNAUTHORIZED"));
            return;
        }
        String user = account == null ? "" : text(account, "user_id");
        JsonObject device = object(body, "device");

        switch (path) {
            case "/api/v1/devices/register/netset":
            case "/api/v1/devices/register/nbiotset": {
                String mac = text(device, "mac");
                if (mac.isEmpty()) {
                    reply(ex, 400, fail("mac required"));
                    return;
                }
                String id = "DAWONDNS-" + text(device, "model_id") + "-" + mac;
                if (devices.containsKey(id)) {
                    reply(ex, 409, fail("REGISTERED"));
                    return;
                }
                register(id, user);
                reply(ex, 201, success(id));
                return;
            }
            case "/api/v1/devices/register/inclusion": {
                String hub = text(device, "hub_device_id");
                if (!devices.containsKey(hub)) {
                    reply(ex, 200, result("FAIL"));
                    return;
                }
                pairings.put(hub + "/" + text(device, "mac"), new String[]{user, text(device, "model_id")});
                reply(ex, 200, result("SUCCESS"));
                return;
            }
            case "/api/v1/devices/register/inclusion/check": {
                String key = text(device, "hub_device_id") + "/" + text(device, "mac");
                String[] pairing = pairings.get(key);
                if (pairing == null) {
                    reply(ex, 200, result("FAIL"));
                } else if ("1".equals(text(device, "status"))) {
                    pairings.remove(key);
                    String id = "DAWONDNS-" + pairing[1] + "-" + text(device, "mac");
                    register(id, pairing[0]);
                    reply(ex, 200, success(id));
                } else {
                    reply(ex, 200, result("PAIRING"));
                }
                return;
            }
            case "/api/v1/devices/control/check": {
                JsonArray answers = new JsonArray();
                for (JsonElement element : array(body, "devices")) {
                    Device known = devices.get(text(element.getAsJsonObject(), "device_id"));
                    if (known == null) {
                        reply(ex, 404, fail("NOT REGISTERED"));
                        return;
                    }
                    JsonArray values = new JsonArray();
                    for (JsonElement resource : object(element.getAsJsonObject(), "msg").getAsJsonArray("e")) {
                        JsonObject value = new JsonObject();
                        String name = text(resource.getAsJsonObject(), "n");
                        value.addProperty("n", name);
                        if ("/100/0/31".equals(name)) value.addProperty("sv", String.valueOf(known.power));
                        values.add(value);
                    }
                    JsonObject msg = new JsonObject();
                    msg.addProperty("o", "r");
                    msg.add("e", values);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("device_id", known.id);
                    answer.add("msg", msg);
                    answers.add(answer);
                }
                JsonObject out = new JsonObject();
                out.add("devices", answers);
                reply(ex, 200, out);
                return;
            }
            case "/api/v1/devices/control/repint": {
                boolean known = devices.containsKey(text(device, "device_id"));
                reply(ex, known ? 200 : 404, known ? result("SUCCESS") : fail("NOT REGISTERED"));
                return;
            }
            case "/api/v1/devices/put/ssid": {
                Device known = devices.get(text(device, "device_id"));
                if (known == null) {
                    reply(ex, 404, fail("NOT REGISTERED"));
                    return;
                }
                known.ssid = text(device, "ssid_info");
                reply(ex, 200, result("SUCCESS"));
                return;
            }
            case "/api/v1/accounts/put/userSsid":
                userSsids.put(user, text(account, "user_ssid_info"));
                reply(ex, 200, result("SUCCESS"));
                return;
            case "/api/v1/device/app/version_check": {
                JsonObject out = result("SUCCESS");
                out.addProperty("version", latestVersion);
                reply(ex, 200, out);
                return;
            }
            case "/api/v1/devices/widget/get": {
                JsonArray list = new JsonArray();
                List<String> asked = Arrays.asList(text(body, "devices").split(","));
                for (Device known : devices.values()) {
                    if (!asked.contains(known.id)) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("deviceId", known.id);
                    item.addProperty("displayName", known.name);
                    item.addProperty("power", known.power);
                    item.addProperty("iconFilename", known.iconFilename);
                    item.addProperty("info", known.info);
                    list.add(item);
                }
                JsonObject out = new JsonObject();
                out.add("result", list);
                reply(ex, 200, out);
                return;
            }
            case "/api/v1/devices/control/set":
                for (JsonElement element : array(body, "devices")) {
                    Device known = devices.get(text(element.getAsJsonObject(), "device_id"));
                    if (known == null) continue;
                    for (JsonElement resource : object(element.getAsJsonObject(), "msg").getAsJsonArray("e")) {
                        if ("/100/0/31".equals(text(resource.getAsJsonObject(), "n"))) {
                            known.power = "true".equals(text(resource.getAsJsonObject(), "sv"));
                        }
                    }
                }
                reply(ex, 200, result("SUCCESS"));
                return;
            default:
                reply(ex, 404, fail("no such api"));
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static JsonObject result(String result) {
        JsonObject out = new JsonObject();
        out.addProperty("result", result);
        return out;
    }

    private static JsonObject success(String deviceId) {
        JsonObject out = result("SUCCESS");
        out.addProperty("device_id", deviceId);
        return out;
    }

    private static JsonObject fail(String reason) {
        JsonObject out = result("FAIL");
        out.addProperty("reason", reason);
        return out;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

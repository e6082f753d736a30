/*
 * Stand-in for the loyalty and campaign backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 that tests and the example start in-process. It registers devices, checks the
 * signature of each signed request against the api key it issued, keeps per device what the
 * library posts and answers it back as the device's context, and serves the campaigns its caller
 * gives it. The library reaches it through the base_url of its settings file.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendStub {

    /** The port of base_url in src/main/assets/warply.properties. */
    public static final int PORT = 8089;

    /** What the backend keeps of one registered device. */
    public static class Device {
        public final String webId;
        public final String apiKey;
        public final JSONObject registration;
        public final JSONObject consumerData = new JSONObject();
        public final Set<String> tags = new LinkedHashSet<>();
        public final Set<String> knownTokens = new HashSet<>();
        /** Session actions as "action:token", refused ones as "refused:action:token". */
        public final List<String> sessionActions = new ArrayList<>();
        public final JSONObject deviceStatus = new JSONObject();
        /** "path micro-app" -> every item posted there, in order. */
        private final Map<String, List<JSONObject>> posts = new HashMap<>();

        Device(String webId, String apiKey, JSONObject registration) {
            this.webId = webId;
            this.apiKey = apiKey;
            this.registration = registration;
        }

        /** Items posted to a micro-app on a path: "data", "push" or "push_ack". */
        public synchronized List<JSONObject> posts(String path, String microapp) {
            List<JSONObject> items = posts.get(path + " " + microapp);
            return items == null ? new ArrayList<>() : new ArrayList<>(items);
        }
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final List<JSONObject> inbox = new ArrayList<>();
    private final List<JSONObject> inApp = new ArrayList<>();
    private final Map<String, JSONObject> beaconCampaigns = new HashMap<>();
    private JSONObject applicationData = new JSONObject();
    private int refusedSignatures;
    private HttpServer server;

    public BackendStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /* What the caller gives the backend */

    /** The settings answered as context.application_data (WARPLY_ENABLED, micro-app keys, ...). */
    public synchronized void setApplicationData(JSONObject settings) {
        applicationData = settings;
    }

    public synchronized void addInboxCampaign(JSONObject campaign) {
        inbox.add(campaign);
    }

    public synchronized void addInAppCampaign(JSONObject campaign) {
        inApp.add(campaign);
    }

    /** A push campaign answered to a post of the beacon with these identifiers. */
    public synchronized void setBeaconCampaign(String uuid, String major, String minor, JSONObject pushCampaign) {
        beaconCampaigns.put(uuid + ":" + major + ":" + minor, pushCampaign);
    }

    /* What the backend saw */

    public synchronized Device device(String webId) {
        return devices.get(webId);
    }

    public synchronized int deviceCount() {
        return devices.size();
    }

    public synchronized int refusedSignatures() {
        return refusedSignatures;
    }

    /** The signature a request of this device must carry for the given loyalty-date. */
    public static String signature(String apiKey, String date) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((apiKey + date).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /* HTTP */

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            byte[] body = read(exchange.getRequestBody());
            if (path.startsWith("/api/session/")) {
                answerPage(exchange, path.substring("/api/session/".length()));
                return;
            }
            JSONObject request = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            if (path.startsWith("/api/async/register/")) {
                answer(exchange, 200, register(request));
                return;
            }
            Device device = signedDevice(exchange);
            if (device == null) {
                answer(exchange, 401, new JSONObject().put("status", 0));
            } else if (path.startsWith("/api/context/")) {
                String microapp = query != null && query.startsWith("microapp=") ? query.substring(9) : null;
                answer(exchange, 200, context(device, microapp));
            } else if (path.startsWith("/api/campaigns/")) {
                answer(exchange, 200, campaigns(path.startsWith("/api/campaigns/inapp/") ? inApp : inbox));
            } else if (path.startsWith("/api/async/push_ack/")) {
                answer(exchange, 200, post(device, "push_ack", request));
            } else if (path.startsWith("/api/async/push/")) {
                answer(exchange, 200, post(device, "push", request));
            } else if (path.startsWith("/api/async/")) {
                answer(exchange, 200, post(device, "data", request));
            } else {
                answer(exchange, 404, new JSONObject().put("status", 0));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"status\":0}");
        }
    }

    private synchronized JSONObject register(JSONObject registration) throws JSONException {
        Device device = new Device(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString(), registration);
        devices.put(device.webId, device);
        return new JSONObject().put("status", 1)
                .put("context", new JSONObject().put("web_id", device.webId).put("api_key", device.apiKey));
    }

    private synchronized Device signedDevice(HttpExchange exchange) {
        Device device = devices.get(exchange.getRequestHeaders().getFirst("loyalty-web-id"));
        String date = exchange.getRequestHeaders().getFirst("loyalty-date");
        String signature = exchange.getRequestHeaders().getFirst("loyalty-signature");
        if (device == null || date == null || !signature(device.apiKey, date).equals(signature)) {
            refusedSignatures++;
            return null;
        }
        return device;
    }

    private synchronized JSONObject context(Device device, String microapp) throws JSONException {
        JSONObject context = new JSONObject()
                .put("application_data", applicationData)
                .put("device_status", new JSONObject(device.deviceStatus.toString())
                        .put("has_application_info", device.deviceStatus.optBoolean("has_application_info"))
                        .put("has_device_info", device.deviceStatus.optBoolean("has_device_info"))
                        .put("is_warped", device.deviceStatus.optBoolean("is_warped")))
                .put("consumer_data", new JSONObject(device.consumerData.toString()))
                .put("tags", new JSONArray(device.tags));
        if (microapp != null) {
            context = new JSONObject().putOpt(microapp, context.opt(microapp));
        }
        return new JSONObject().put("status", 1).put("context", context);
    }

    private synchronized JSONObject campaigns(List<JSONObject> campaigns) throws JSONException {
        return new JSONObject().put("status", 1).put("context", new JSONObject()
                .put("MAPP_CAMPAIGNING", new JSONObject().put("campaigns", new JSONArray(campaigns))));
    }

    /** Keeps each posted item; a refused item makes the whole answer's status 0. */
    private synchronized JSONObject post(Device device, String path, JSONObject request) throws JSONException {
        JSONObject context = new JSONObject();
        boolean refused = false;
        for (Iterator<String> names = request.keys(); names.hasNext(); ) {
            String microapp = names.next();
            JSONArray items = request.getJSONArray(microapp);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                synchronized (device) {
                    device.posts.computeIfAbsent(path + " " + microapp, k -> new ArrayList<>()).add(item);
                }
                if (path.equals("data")) {
                    refused |= !apply(device, microapp, item, context);
                }
            }
        }
        return new JSONObject().put("status", refused ? 0 : 1).put("context", context);
    }

    /** Applies one micro-app item to the device; false when the backend refuses it. */
    private boolean apply(Device device, String microapp, JSONObject item, JSONObject answer) throws JSONException {
        switch (microapp) {
            case "login_data":
            case "consumer_data":
                merge(item, device.consumerData);
                return true;
            case "tags":
                JSONArray tags = item.optJSONArray("tags");
                String action = item.optString("action");
                if (action.equals("rewrite_tags") || action.equals("remove_all_tags")) {
                    device.tags.clear();
                }
                for (int i = 0; tags != null && i < tags.length(); i++) {
                    if (action.equals("remove_tags")) {
                        device.tags.remove(tags.optString(i));
                    } else {
                        device.tags.add(tags.optString(i));
                    }
                }
                return true;
            case "user_session":
                String sessionAction = item.keys().next();
                String token = item.getJSONObject(sessionAction).optString("auth_token");
                if (sessionAction.equals("login") && !device.knownTokens.contains(token)) {
                    device.sessionActions.add("refused:" + sessionAction + ":" + token);
                    return false;
                }
                if (sessionAction.equals("register")) {
                    device.knownTokens.add(token);
                }
                device.sessionActions.add(sessionAction + ":" + token);
                return true;
            case "application_data":
                device.deviceStatus.put("has_application_info", true);
                if (item.has("warp_enabled")) {
                    device.deviceStatus.put("warp_enabled", item.getBoolean("warp_enabled"));
                }
                return true;
            case "device_info":
                device.deviceStatus.put("has_device_info", true);
                return true;
            case "device_status":
                if (item.optBoolean("is_warped")) {
                    device.deviceStatus.put("is_warped", true);
                }
                return true;
            case "beacon":
                JSONObject campaign = beaconCampaigns.get(item.optString("uuid") + ":"
                        + item.optString("major") + ":" + item.optString("minor"));
                if (campaign != null) {
                    answer.put("MAPP_BEACON", "\"" + campaign + "\"");
                }
                return true;
            default:
                return true;
        }
    }

    private static void merge(JSONObject from, JSONObject into) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private void answerPage(HttpExchange exchange, String sessionUuid) throws IOException {
        JSONObject campaign = null;
        synchronized (this) {
            for (List<JSONObject> campaigns : List.of(inbox, inApp)) {
                for (JSONObject c : campaigns) {
                    if (sessionUuid.equals(c.optString("session_uuid"))) {
                        campaign = c;
                    }
                }
            }
        }
        if (campaign == null) {
            answer(exchange, 404, "<html><body>No such campaign</body></html>");
        } else {
            answer(exchange, 200, "<html><body><h1>" + campaign.optString("title") + "</h1></body></html>");
        }
    }

    private static void answer(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json" : "text/html");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud service: an HTTP server on 127.0.0.1 that keeps accounts, sessions, things,
 * states and rooms in memory and answers the app's REST calls (api.ApiClient) from them. With a broker
 * URL it relays commands to the devices over MQTT and keeps the states fresh from their reports.
 */
public class CloudServer {

    /** One endpoint's work: user is the session's user id (null on open routes), path the path's groups. */
    interface Handler {
        Object answer(String user, Matcher path, JSONObject body) throws Exception;
    }

    private record Route(String method, Pattern path, boolean open, Handler handler) { }

    /** Ends a call with this status and {"message":...}. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final String brokerUrl;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();            // userId -> account
    private final Map<String, String> sessions = new HashMap<>();                // session -> userId
    private final Map<String, Set<String>> userThings = new HashMap<>();         // userId -> udids
    private final Map<String, JSONObject> things = new HashMap<>();              // udid -> thing
    private final Map<String, JSONObject> states = new HashMap<>();              // udid -> {connection, state}
    private final Map<String, Map<String, JSONObject>> rooms = new HashMap<>();  // userId -> roomId -> room
    private HttpServer server;
    private MqttAsyncClient mqtt;

    public CloudServer(String brokerUrl) {
        this.brokerUrl = brokerUrl;
        route("GET", "/sync", (user, p, b) -> sync(user));
        route("POST", "/things/([^/]+)/command", (user, p, b) -> command(ownThing(user, p), b));
        route("GET", "/things/([^/]+)/state", (user, p, b) -> states.get(ownThing(user, p).getString("udid")));
        route("PUT", "/things/([^/]+)/name", (user, p, b) -> names(ownThing(user, p)).put("name", b.getString("name")));
        route("PUT", "/things/([^/]+)/components/([^/]+)/name", (user, p, b) -> {
            JSONObject names = names(ownThing(user, p));
            if (!names.has("component_names")) names.put("component_names", new JSONObject());
            names.getJSONObject("component_names").put(p.group(2), b.getString("name"));
            return names;
        });
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), false, handler));
    }

    public void start() {
        try {
            listen();
        } catch (IOException | MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    private void listen() throws IOException, MqttException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", this::serve);
        server.start();
        if (brokerUrl != null) {
            // Async client: a relayed command is not waited for while the stand-in's lock is held.
            mqtt = new MqttAsyncClient(brokerUrl, "cloud-" + UUID.randomUUID(), new MemoryPersistence());
            mqtt.connect().waitForCompletion();
            IMqttMessageListener report = (topic, msg) -> {
                String[] parts = topic.split("/");
                JSONObject json = new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8));
                synchronized (this) {
                    JSONObject entry = states.get(parts[1]);
                    if (entry == null) return;
                    if (parts[2].equals("state")) entry.put("state", json.getJSONObject("state"));
                    else entry.put("connection", json);
                }
            };
            mqtt.subscribe("devices/+/state", 1, report).waitForCompletion();
            mqtt.subscribe("devices/+/connection", 1, report).waitForCompletion();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
        try {
            if (mqtt != null) {
                mqtt.disconnectForcibly();
                mqtt.close();
            }
        } catch (MqttException ignored) {
        }
    }

    public synchronized String addAccount(String email, String phone, String name, String password) {
        String userId = "u" + (accounts.size() + 1);
        accounts.put(userId, json("userId", userId, "email", email, "phone", phone, "name", name,
                "password", password));
        userThings.put(userId, new LinkedHashSet<>());
        rooms.put(userId, new LinkedHashMap<>());
        return userId;
    }

    public synchronized String openSession(String userId) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        return session;
    }

    public synchronized void addThing(String userId, JSONObject thing) {
        String udid = thing.optString("udid");
        things.put(udid, thing);
        userThings.get(userId).add(udid);
        states.putIfAbsent(udid, json("state", new JSONObject(), "connection", json("connected", false, "ts", 0)));
    }

    public synchronized JSONObject state(String udid) {
        return states.get(udid).optJSONObject("state");
    }

    public synchronized JSONObject thing(String udid) {
        return things.get(udid);
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath().substring("/api".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = null;
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (!route.method().equals(ex.getRequestMethod()) || !m.matches()) continue;
                String user = sessions.get(ex.getRequestHeaders().getFirst("Authorization"));
                if (user == null && !route.open()) throw new Failure(401, "Invalid session");
                answer = route.handler().answer(user, m, body.isEmpty() ? new JSONObject() : new JSONObject(body));
                break;
            }
            if (answer == null) throw new Failure(404, "No such endpoint: " + ex.getRequestMethod() + " " + path);
        } catch (Failure f) {
            status = f.status;
            answer = json("message", f.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = json("message", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A JSON object from key, value pairs. */
    static JSONObject json(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return new JSONObject(map);
    }

    private JSONObject ownThing(String user, Matcher path) {
        String udid = path.group(1);
        if (!userThings.get(user).contains(udid)) throw new Failure(404, "Thing not found: " + udid);
        return things.get(udid);
    }

    /** Where Device(JSONObject) reads a thing's name: user_config when present, else the thing itself. */
    private static JSONObject names(JSONObject thing) {
        JSONObject userConfig = thing.optJSONObject("user_config");
        return userConfig != null ? userConfig : thing;
    }

    private JSONObject sync(String user) {
        JSONArray list = new JSONArray();
        Map<String, JSONObject> thingStates = new LinkedHashMap<>();
        for (String udid : userThings.get(user)) {
            list.put(things.get(udid));
            thingStates.put(udid, states.get(udid));
        }
        return json("things", list, "rooms", new JSONObject(rooms.get(user)), "states", new JSONObject(thingStates));
    }

    private JSONObject command(JSONObject thing, JSONObject cmd) throws Exception {
        String udid = thing.getString("udid");
        JSONObject state = states.get(udid).getJSONObject("state");
        for (Iterator<String> keys = cmd.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("src")) state.put(key, cmd.get(key));
        }
        if (mqtt != null) {
            mqtt.publish("devices/" + udid + "/command", cmd.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        }
        return states.get(udid);
    }
}

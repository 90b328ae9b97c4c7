package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud service: an HTTP server on 127.0.0.1 that keeps accounts, sessions, OTPs, things
 * (with owner/admin/normal users), states, rooms, groups, meshes, routines and schedules in memory and
 * answers the app's REST calls (api.ApiClient) from them. With a broker URL it relays commands to the
 * devices over MQTT and keeps the states fresh from their reports. Failures answer 4xx {"message","code"}.
 */
public class CloudServer {

    /** One endpoint's work: user is the session's user id (null on open routes), path the path's groups. */
    interface Handler {
        Object answer(String user, Matcher path, JSONObject body) throws Exception;
    }

    private record Route(String method, Pattern path, boolean open, Handler handler) { }

    /** Ends a call with this status and {"message":...,"code":...}. */
    static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final int NORMAL = 0, ADMIN = 1, OWNER = 2;
    private static final JSONObject OK = json("code", "STATUS_SUCCESS"), UPDATED = json("code", "THING_UPDATED");
    private final String brokerUrl;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();               // userId -> account
    private final Map<String, String> sessions = new HashMap<>();                   // session -> userId
    private final Map<String, String> otps = new HashMap<>();                       // email/phone -> OTP
    private final Map<String, Map<String, Integer>> userThings = new HashMap<>();   // userId -> udid -> role
    private final Map<String, JSONObject> things = new HashMap<>();                 // udid -> thing
    private final Map<String, JSONObject> states = new HashMap<>();                 // udid -> {connection, state}
    private final Map<String, Map<String, JSONObject>> rooms = new HashMap<>();     // userId -> roomId -> room
    private final Map<String, Map<String, JSONObject>> groups = new HashMap<>();    // userId -> groupId -> group
    private final Map<String, Map<String, JSONObject>> meshes = new HashMap<>();    // userId -> meshId -> mesh
    private final Map<String, Map<String, JSONObject>> routines = new HashMap<>();  // userId -> id -> routine
    private final Map<Long, JSONObject> schedules = new LinkedHashMap<>();          // sid -> schedule (with udid)
    private final Map<String, JSONObject> models = new HashMap<>();                 // model name -> thing keys
    private final Map<String, JSONObject> instructions = new HashMap<>();           // "type/mode" -> texts
    private final JSONObject links = new JSONObject();                              // about, alexa, support
    private final SecureRandom random = new SecureRandom();
    private int seq;
    private String session;
    private HttpServer server;
    private MqttAsyncClient mqtt;

    public CloudServer(String brokerUrl) {
        this.brokerUrl = brokerUrl;
        open("POST", "/auth/login/([^/]+)/([^/]+)", (u, p, b) -> login(p.group(1), p.group(2), b));
        open("POST", "/auth/signup/([^/]+)/([^/]+)", (u, p, b) -> signUp(p.group(1), p.group(2), b));
        open("POST", "/auth/otp/([^/]+)/([^/]+)/([^/]+)", (u, p, b) -> sendOtp(account(p.group(2), p.group(3)).optString(p.group(2))));
        open("PUT", "/auth/password/([^/]+)/([^/]+)", this::setPassword);
        route("POST", "/auth/logout", (u, p, b) -> { sessions.remove(session); return OK; });
        route("GET", "/user", (u, p, b) -> profile(u));
        route("PUT", "/user/name", (u, p, b) -> { accounts.get(u).put("name", b.getString("name")); return profile(u); });
        route("POST", "/user/otp", this::sendOwnOtp);
        route("DELETE", "/user", (u, p, b) -> deleteAccount(u));
        route("GET", "/user/location", this::location);
        route("GET", "/user/notifications/unread", this::unread);
        route("GET", "/user/notifications", (u, p, b) -> json("notifications", notifications(u)));
        route("PUT", "/user/notifications/read", this::markRead);
        route("POST", "/user/callback", this::requestCallback);
        route("GET", "/links/about", (u, p, b) -> json("about", links.optJSONObject("about")));
        route("GET", "/links/alexa", (u, p, b) -> links.has("alexa") ? links.getJSONObject("alexa") : new JSONObject());
        route("GET", "/app/support", (u, p, b) -> json("support", links.optJSONObject("support")));
        route("GET", "/users/check", this::checkUser);
        route("GET", "/sync", (u, p, b) -> sync(u));
        route("GET", "/things/([^/]+)", (u, p, b) -> view(u, ownThing(u, p).getString("udid")));
        route("POST", "/things/([^/]+)/command", (u, p, b) -> command(ownThing(u, p), b));
        route("GET", "/things/([^/]+)/state", (u, p, b) -> states.get(ownThing(u, p).getString("udid")));
        route("PUT", "/things/([^/]+)/name", (u, p, b) -> { names(ownThing(u, p)).put("name", b.getString("name")); return UPDATED; });
        route("PUT", "/things/([^/]+)/components/([^/]+)/name", (u, p, b) -> userConfig(ownThing(u, p)).put(p.group(2), b.getString("name")));
        route("PUT", "/things/([^/]+)/config", (u, p, b) -> { userConfig(ownThing(u, p)).put(b.getString("key"), b.get("value"));
            JSONObject settings = ownThing(u, p).optJSONObject("settings"); // the AC reads its scenes there
            if (settings != null) settings.put(b.getString("key"), b.get("value"));
            return UPDATED; });
        route("POST", "/things/([^/]+)/share", (u, p, b) -> share(u, ownThing(u, p).getString("udid"), b.getString("user_id"), b.getInt("priority")));
        route("DELETE", "/things/([^/]+)/share", this::leave);
        route("POST", "/things/([^/]+)/reset", (u, p, b) -> reset(u, ownThing(u, p), b.optBoolean("forced")));
        route("POST", "/things/([^/]+)/bind", (u, p, b) -> bind(u, device(p.group(1)), b));
        route("GET", "/things/([^/]+)/model", this::model);
        route("GET", "/things/([^/]+)/schedules", this::schedules);
        route("POST", "/schedules", this::saveSchedule);
        route("DELETE", "/schedules/([0-9]+)", this::deleteSchedule);
        route("GET", "/devices/([^/]+)", (u, p, b) -> view(u, device(p.group(1)).getString("udid")));
        route("POST", "/devices/claim", (u, p, b) -> claim(u, b.getString("mac"), b.optString("ssid")));
        route("GET", "/instructions/([^/]+)", (u, p, b) -> found(instructions.get(p.group(1) + "/" + b.optString("mode")), "instructions for type " + p.group(1)));
        route("POST", "/rooms", this::createRoom);
        route("PUT", "/rooms/([^/]+)/name", (u, p, b) -> room(u, p.group(1)).put("name", b.getString("name")));
        route("DELETE", "/rooms/([^/]+)", this::deleteRoom);
        route("PUT", "/rooms/([^/]+)/things", this::fillRoom);
        route("GET", "/groups", (u, p, b) -> json("groups", new JSONArray(groups.get(u).values())));
        route("POST", "/groups", this::createGroup);
        route("PUT", "/groups/([^/]+)", this::updateGroup);
        route("DELETE", "/groups/([^/]+)", (u, p, b) -> { groups.get(u).remove(own(groups, u, p.group(1)).getString("id")); return OK; });
        route("PUT", "/groups/([^/]+)/state", this::groupState);
        route("GET", "/meshes", (u, p, b) -> json("meshes", new JSONArray(meshes.get(u).values())));
        route("POST", "/meshes", (u, p, b) -> createMesh(u, b.getString("name"), b.getJSONArray("udids")));
        route("GET", "/meshes/([^/]+)", this::meshStatus);
        route("GET", "/routines", (u, p, b) -> json("routines", new JSONArray(routines.get(u).values())));
        route("POST", "/routines", this::saveRoutine);
        route("DELETE", "/routines/([^/]+)", (u, p, b) -> { routines.get(u).remove(own(routines, u, p.group(1)).getString("id")); return OK; });
        route("POST", "/routines/([^/]+)/run", this::runRoutine);
    }

    private void open(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), true, handler));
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
                    if (json.has("ssid")) things.get(parts[1]).put("internet_info", json("ssid", json.getString("ssid"))); // the Wi-Fi it joined
                }
            };
            mqtt.subscribe("devices/+/state", 1, report).waitForCompletion();
            mqtt.subscribe("devices/+/connection", 1, report).waitForCompletion();
            mqtt.subscribe("groups/+/command", 1, (topic, msg) -> groupCommand(topic.split("/")[1], new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8))))
                    .waitForCompletion();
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
        String userId = String.valueOf(++seq);
        accounts.put(userId, json("id", userId, "email", email, "phone", phone, "name", name, "password", password));
        userThings.put(userId, new LinkedHashMap<>());
        for (Map<String, Map<String, JSONObject>> perUser : List.of(rooms, groups, meshes, routines)) perUser.put(userId, new LinkedHashMap<>());
        return userId;
    }

    /** The live account: a test may add "location" or "notifications" ([{"title","body","read":false}]). */
    public synchronized JSONObject account(String userId) {
        return accounts.get(userId);
    }

    public synchronized String openSession(String userId) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, userId);
        return session;
    }

    /** The OTP last sent to an e-mail address or phone number and not used yet. */
    public synchronized String lastOtp(String address) {
        return otps.get(address);
    }

    /** A device the maker has registered (bound to nobody yet); absent config keys get their defaults. */
    public synchronized void addDevice(JSONObject thing) {
        try {
            for (Object[] d : new Object[][]{{"config", new JSONObject()}, {"config_ver", "0"}, {"ota", false}})
                if (!thing.has((String) d[0])) thing.put((String) d[0], d[1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String udid = thing.optString("udid");
        things.put(udid, thing);
        states.putIfAbsent(udid, json("state", new JSONObject(), "connection", json("connected", false, "ts", 0)));
    }

    /** A device bound to userId as its owner. */
    public synchronized void addThing(String userId, JSONObject thing) {
        addDevice(thing);
        userThings.get(userId).put(thing.optString("udid"), OWNER);
    }

    public synchronized String addGroup(String userId, String name, String... udids) {
        String id = "g" + ++seq;
        groups.get(userId).put(id, json("id", id, "name", name, "udids", new JSONArray(List.of(udids))));
        return id;
    }

    /** A room of the user's holding these things; returns its id. */
    public synchronized String addRoom(String userId, String name, String type, String... udids) {
        String id = "r" + ++seq;
        rooms.get(userId).put(id, json("udids", new JSONArray(List.of(udids)), "name", name, "space", "home", "type", type));
        return id;
    }

    /** The user's rooms, live: id -> room. */
    public synchronized Map<String, JSONObject> rooms(String userId) {
        return rooms.get(userId);
    }

    /** The user's groups, live: id -> group. */
    public synchronized Map<String, JSONObject> groups(String userId) {
        return groups.get(userId);
    }

    /** The user's things, live: udid -> role (0 normal user, 1 admin, 2 owner); a test may share one by put. */
    public synchronized Map<String, Integer> things(String userId) {
        return userThings.get(userId);
    }

    /** What a model adds to a thing when the app asks for its config (type, config, config_ver, ssid ...). */
    public synchronized void addModel(String name, JSONObject keys) {
        models.put(name, keys);
    }

    /** Setup texts for a device type and connect mode: happy, unhappy, confirmation, video. */
    public synchronized void addInstructions(String type, String mode, JSONObject texts) {
        instructions.put(type + "/" + mode, texts);
    }

    /** The live links: "about" {shop,privacy,tos,...}, "alexa" {app_link,lwa_link,stage}, "support" {phone}. */
    public synchronized JSONObject links() {
        return links;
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
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                body.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            answer = null;
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (!route.method().equals(ex.getRequestMethod()) || !m.matches()) continue;
                session = ex.getRequestHeaders().getFirst("Authorization");
                String user = sessions.get(session);
                if (user == null && !route.open()) throw new Failure(401, "Invalid session", "INVALID_SESSION");
                answer = route.handler().answer(user, m, body);
                break;
            }
            if (answer == null) throw new Failure(404, "No such endpoint: " + ex.getRequestMethod() + " " + path, "NOT_FOUND");
        } catch (Failure f) {
            status = f.status;
            answer = json("message", f.getMessage(), "code", f.code);
        } catch (Exception e) {
            status = 400;
            answer = json("message", String.valueOf(e.getMessage()), "code", "BAD_REQUEST");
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

    private static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    private JSONObject account(String type, String address) {
        for (JSONObject account : accounts.values()) if (account.optString(type).equals(address)) return account;
        throw new Failure(404, "No account with this " + type, "USER_NOT_FOUND");
    }

    /** "Sends" an OTP to the address: it is kept until used (see lastOtp). */
    private JSONObject sendOtp(String address) {
        otps.put(address, String.format("%06d", random.nextInt(1_000_000)));
        return json("code", "OTP_HAS_BEEN_SENT");
    }

    private boolean useOtp(String address, String otp) {
        return otp.equals(otps.get(address)) && otps.remove(address) != null;
    }

    private JSONObject login(String type, String address, JSONObject body) throws JSONException {
        JSONObject account = account(type, address);
        String password = body.optString("password");
        if (body.optString("password_type").equals("otp") ? !useOtp(address, password) : !password.equals(account.optString("password")))
            throw new Failure(400, "Wrong " + type + " or password", "INVALID_CREDENTIALS");
        String userId = account.getString("id"), session = openSession(userId);
        JSONObject out = json("session", session, "id", userId, "name", account.getString("name"));
        if (brokerUrl != null) out.put("mi", Base64.getEncoder().encodeToString(
                (brokerUrl + "::" + userId + "::" + session).getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    /** A new account with the email or phone; answers as a password login does. */
    private JSONObject signUp(String type, String address, JSONObject body) throws JSONException {
        for (JSONObject account : accounts.values())
            if (account.optString(type).equals(address)) throw new Failure(400, "This " + type + " is already registered", "USER_ALREADY_EXISTS");
        addAccount(type.equals("email") ? address : null, type.equals("phone") ? address : null, body.getString("name"), body.getString("password"));
        return login(type, address, body.put("password_type", "password"));
    }

    private JSONObject profile(String user) {
        JSONObject account = accounts.get(user);
        return json("id", user, "name", account.opt("name"), "email", account.opt("email"), "phone", account.opt("phone"));
    }

    private JSONObject deleteAccount(String user) {
        if (userThings.get(user).containsValue(OWNER)) throw new Failure(400, "Reset your devices first", "THINGS_ARE_NOT_RESET");
        for (Map<String, ?> perUser : List.of(accounts, userThings, rooms, groups, meshes, routines)) perUser.remove(user);
        sessions.values().removeIf(user::equals);
        return OK;
    }

    /** The thing in the path, which must be mapped to the user. */
    private JSONObject ownThing(String user, Matcher path) {
        return things.get(mapped(user, path.group(1)));
    }

    private String mapped(String user, String udid) {
        if (!userThings.get(user).containsKey(udid)) throw new Failure(400, "Thing not mapped to you: " + udid, "THING_USER_MAPPING_MISSING");
        return udid;
    }

    private JSONObject device(String udid) {
        if (!things.containsKey(udid)) throw new Failure(404, "No such device: " + udid, "THING_NOT_FOUND");
        return things.get(udid);
    }

    private static JSONObject own(Map<String, Map<String, JSONObject>> perUser, String user, String id) {
        return found(perUser.get(user).get(id), id);
    }

    private static JSONObject found(JSONObject entry, String what) {
        if (entry == null) throw new Failure(404, "Not found: " + what, "NOT_FOUND");
        return entry;
    }

    private JSONObject room(String user, String roomId) {
        return own(rooms, user, roomId);
    }

    /** The thing as this user sees it. */
    private JSONObject view(String user, String udid) throws JSONException {
        int role = userThings.get(user).getOrDefault(udid, -1);
        return copy(things.get(udid)).put("is_primary_user", role == OWNER).put("is_admin", role >= ADMIN);
    }

    /** Where Device(JSONObject) reads a thing's name: user_config when present, else the thing itself. */
    private static JSONObject names(JSONObject thing) {
        JSONObject userConfig = thing.optJSONObject("user_config");
        return userConfig != null ? userConfig : thing;
    }

    /** The thing's user_config (component names and properties live there), made from its name and token when absent. */
    private static JSONObject userConfig(JSONObject thing) throws JSONException {
        if (!thing.has("user_config")) thing.put("user_config", json("name", thing.opt("name"), "uat", thing.opt("uat")));
        return thing.getJSONObject("user_config");
    }

    /** Moves the thing out of the user's rooms, into room when given. */
    private void place(String user, String udid, JSONObject room) {
        for (JSONObject r : rooms.get(user).values()) drop(r.optJSONArray("udids"), udid);
        if (room != null) room.optJSONArray("udids").put(udid);
    }

    private static void drop(JSONArray array, String value) {
        for (int i = array == null ? -1 : array.length() - 1; i >= 0; i--) if (value.equals(array.opt(i))) array.remove(i);
    }

    private void unmap(String user, String udid) {
        userThings.get(user).remove(udid);
        place(user, udid, null);
        for (JSONObject group : groups.get(user).values()) drop(group.optJSONArray("udids"), udid);
    }

    private JSONObject sync(String user) throws JSONException {
        JSONArray list = new JSONArray();
        Map<String, JSONObject> thingStates = new LinkedHashMap<>();
        for (String udid : userThings.get(user).keySet()) {
            list.put(view(user, udid));
            thingStates.put(udid, states.get(udid));
        }
        return json("things", list, "rooms", new JSONObject(rooms.get(user)), "states", new JSONObject(thingStates));
    }

    private JSONObject share(String user, String udid, String to, int priority) {
        if (userThings.get(user).get(udid) < ADMIN) throw new Failure(400, "Only an admin can share this device", "NOT_ADMIN");
        if (!accounts.containsKey(to)) throw new Failure(404, "No such user", "USER_NOT_FOUND");
        if (userThings.get(to).getOrDefault(udid, NORMAL) == OWNER) throw new Failure(400, "The user owns this device", "THING_OWNER");
        userThings.get(to).put(udid, priority == 1 ? ADMIN : NORMAL);
        return OK;
    }

    /** Unmaps the thing from every user; unless forced (device unreachable), tells the device to reset. */
    private JSONObject reset(String user, JSONObject thing, boolean forced) throws MqttException {
        String udid = thing.optString("udid");
        if (userThings.get(user).get(udid) < ADMIN) throw new Failure(400, "Only an admin can reset this device", "NOT_ADMIN");
        for (String u : userThings.keySet()) if (userThings.get(u).containsKey(udid)) unmap(u, udid);
        thing.remove("user_config");
        schedules.values().removeIf(s -> udid.equals(s.optString("udid")));
        if (!forced) publish("devices/" + udid + "/command", json("reset", 1, "src", "cloud"));
        return json("code", "THING_RESET");
    }

    private String owner(String udid) {
        for (String u : userThings.keySet()) if (Integer.valueOf(OWNER).equals(userThings.get(u).get(udid))) return u;
        return null;
    }

    private void claimFor(String user, String udid) {
        String owner = owner(udid);
        if (owner != null && !owner.equals(user)) throw new Failure(400, "The device belongs to another user", "THING_ALREADY_BOUND");
        userThings.get(user).put(udid, OWNER);
    }

    private JSONObject bind(String user, JSONObject thing, JSONObject body) throws JSONException {
        String udid = thing.getString("udid");
        JSONObject room = room(user, body.getString("room_id"));
        claimFor(user, udid);
        names(thing).put("name", body.optString("name")).put("uat", body.optString("uat"));
        thing.put("model_id", body.optString("model_id"));
        place(user, udid, room);
        return view(user, udid).put("room_id", body.getString("room_id")).put("room_name", room.getString("name"))
                .put("room_space", room.getString("space"));
    }

    /** Quick connect: the device that joined the home Wi-Fi is found by its MAC and bound to the user. */
    private JSONObject claim(String user, String mac, String ssid) throws JSONException {
        for (JSONObject thing : things.values()) {
            if (!thing.optString("hardware_id").replace(":", "").equalsIgnoreCase(mac.replace(":", ""))) continue;
            claimFor(user, thing.getString("udid"));
            thing.put("internet_info", json("ssid", ssid));
            return view(user, thing.getString("udid"));
        }
        throw new Failure(404, "No device with MAC " + mac, "THING_NOT_FOUND");
    }

    /** A mesh of the user's things; each is told its mesh id and key, and joins once its state carries them. */
    private JSONObject createMesh(String user, String name, JSONArray udids) throws Exception {
        if (udids.length() == 0) throw new Failure(400, "A mesh needs devices", "INVALID_INPUT");
        String id = "m" + ++seq, key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        for (int i = 0; i < udids.length(); i++) mapped(user, udids.getString(i));
        JSONObject mesh = json("id", id, "name", name, "key", key, "bridges", new JSONArray().put(udids.getString(0)), "udids", udids);
        meshes.get(user).put(id, mesh);
        for (int i = 0; i < udids.length(); i++)
            command(things.get(udids.getString(i)).put("mesh_id", id), json("mesh", json("id", id, "key", key)));
        return copy(mesh);
    }

    // Handlers: u the user, p the path's groups, b the body (with the query's parameters)

    private JSONObject setPassword(String u, Matcher p, JSONObject b) throws JSONException {
        JSONObject account = account(p.group(1), p.group(2));
        if (!useOtp(p.group(2), b.optString("otp"))) throw new Failure(400, "Invalid OTP", "INVALID_OTP");
        account.put("password", b.getString("password"));
        return json("code", "PASSWORD_UPDATED");
    }

    private JSONObject sendOwnOtp(String u, Matcher p, JSONObject b) throws JSONException {
        if (!b.getString("id").equals(accounts.get(u).optString(b.getString("type"))))
            throw new Failure(400, "This " + b.getString("type") + " is not yours", "INVALID_INPUT");
        return sendOtp(b.getString("id"));
    }

    private JSONObject location(String u, Matcher p, JSONObject b) throws JSONException {
        JSONObject location = accounts.get(u).optJSONObject("location");
        return location == null ? json("code", "LOCATION_DATA_NOT_AVAILABLE") : copy(location).put("code", "LOCATION_DATA_AVAILABLE");
    }

    private JSONObject unread(String u, Matcher p, JSONObject b) throws JSONException {
        JSONArray list = accounts.get(u).optJSONArray("notifications");
        int count = 0;
        for (int i = 0; list != null && i < list.length(); i++) if (!list.getJSONObject(i).optBoolean("read")) count++;
        return json("unread_count", count);
    }

    private JSONArray notifications(String u) {
        JSONArray list = accounts.get(u).optJSONArray("notifications");
        return list == null ? new JSONArray() : list;
    }

    private JSONObject markRead(String u, Matcher p, JSONObject b) throws JSONException {
        JSONArray list = notifications(u);
        for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("read", true);
        return OK;
    }

    /** Kept in the account's "callbacks": the numbers to call back. */
    private JSONObject requestCallback(String u, Matcher p, JSONObject b) throws JSONException {
        JSONObject account = accounts.get(u);
        if (!account.has("callbacks")) account.put("callbacks", new JSONArray());
        account.getJSONArray("callbacks").put(b.getString("phone"));
        return json("code", "CALLBACK_REQUESTED");
    }

    private JSONObject checkUser(String u, Matcher p, JSONObject b) throws JSONException {
        JSONObject account = account(b.optString("type"), b.optString("auth_id"));
        String name = account.getString("name");
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) initials.append(Character.toUpperCase(word.charAt(0)));
        return json("user", json("id", Long.parseLong(account.getString("id")), "name_initials", initials.toString(),
                "name_hint", name.charAt(0) + "*".repeat(name.length() - 1)));
    }

    private JSONObject leave(String u, Matcher p, JSONObject b) {
        String udid = p.group(1);
        if (Integer.valueOf(OWNER).equals(userThings.get(u).get(mapped(u, udid))))
            throw new Failure(400, "The owner removes a device by resetting it", "THING_OWNER");
        unmap(u, udid);
        return OK;
    }

    /** What the model adds to the thing (type, config ...), for a bridge the app has found. */
    private JSONObject model(String u, Matcher p, JSONObject b) throws JSONException {
        JSONObject thing = ownThing(u, p), model = found(models.get(b.optString("name")), "model " + b.optString("name"));
        for (Iterator<String> keys = model.keys(); keys.hasNext(); ) { String k = keys.next(); thing.put(k, model.get(k)); }
        return view(u, thing.put("model", b.getString("name")).getString("udid"));
    }

    private JSONObject schedules(String u, Matcher p, JSONObject b) {
        String udid = ownThing(u, p).optString("udid");
        JSONArray list = new JSONArray();
        for (JSONObject s : schedules.values()) if (s.optString("udid").equals(udid)) list.put(s);
        return json("schedules", list);
    }

    private JSONObject saveSchedule(String u, Matcher p, JSONObject b) throws JSONException {
        mapped(u, b.getString("udid"));
        long sid = b.optLong("sid") != 0 ? b.getLong("sid") : ++seq;
        schedules.put(sid, b.put("sid", sid));
        return json("schedule_id", sid);
    }

    private JSONObject deleteSchedule(String u, Matcher p, JSONObject b) {
        mapped(u, found(schedules.get(Long.parseLong(p.group(1))), "schedule " + p.group(1)).optString("udid"));
        schedules.remove(Long.parseLong(p.group(1)));
        return OK;
    }

    private JSONObject createRoom(String u, Matcher p, JSONObject b) throws JSONException {
        String id = "r" + ++seq;
        rooms.get(u).put(id, json("udids", new JSONArray(), "name", b.getString("name"), "space", "home", "type", b.optString("type")));
        return copy(rooms.get(u).get(id)).put("id", id);
    }

    private JSONObject deleteRoom(String u, Matcher p, JSONObject b) throws JSONException {
        if (room(u, p.group(1)).getJSONArray("udids").length() > 0) throw new Failure(400, "Move the devices out of the room first", "ROOM_NOT_EMPTY");
        rooms.get(u).remove(p.group(1));
        return OK;
    }

    private JSONObject fillRoom(String u, Matcher p, JSONObject b) throws JSONException {
        JSONArray udids = b.getJSONArray("udids");
        for (int i = 0; i < udids.length(); i++) mapped(u, udids.getString(i));
        for (int i = 0; i < udids.length(); i++) place(u, udids.getString(i), room(u, p.group(1)));
        return room(u, p.group(1));
    }

    private JSONObject createGroup(String u, Matcher p, JSONObject b) throws JSONException {
        JSONArray udids = b.getJSONArray("udids");
        String[] members = new String[udids.length()];
        for (int i = 0; i < members.length; i++) members[i] = mapped(u, udids.getString(i));
        return copy(groups.get(u).get(addGroup(u, b.getString("name"), members)));
    }

    private JSONObject updateGroup(String u, Matcher p, JSONObject b) throws JSONException {
        JSONArray udids = b.getJSONArray("udids");
        for (int i = 0; i < udids.length(); i++) mapped(u, udids.getString(i));
        return copy(own(groups, u, p.group(1)).put("name", b.getString("name")).put("udids", udids)).put("code", "STATUS_SUCCESS");
    }

    /** Keeps the group's state; with "relay" applies it to the group's devices and relays it over MQTT. */
    private JSONObject groupState(String u, Matcher p, JSONObject b) throws Exception {
        JSONObject group = own(groups, u, p.group(1)), state = b.getJSONObject("state");
        group.put("state", json("settings", json("value", state)));
        if (!b.optBoolean("relay")) return OK;
        for (int i = 0; i < group.getJSONArray("udids").length(); i++) apply(group.getJSONArray("udids").getString(i), state);
        publish("groups/" + p.group(1) + "/command", state);
        return OK;
    }

    /** A command on groups/<id>/command: each device of that group or room that supports the group topic applies it, once. */
    private synchronized void groupCommand(String id, JSONObject cmd) throws Exception {
        for (Map<String, Map<String, JSONObject>> places : List.of(groups, rooms))
            for (Map<String, JSONObject> perUser : places.values()) {
                JSONArray udids = perUser.containsKey(id) ? perUser.get(id).optJSONArray("udids") : new JSONArray();
                for (int i = 0; i < udids.length(); i++)
                    if (things.get(udids.optString(i)).optBoolean("group_topic_supported")) command(things.get(udids.optString(i)), cmd);
            }
    }

    /** The mesh, "ready" once every device's state carries it. */
    private JSONObject meshStatus(String u, Matcher p, JSONObject b) throws JSONException {
        JSONObject mesh = own(meshes, u, p.group(1));
        JSONArray udids = mesh.getJSONArray("udids"), joined = new JSONArray();
        for (int i = 0; i < udids.length(); i++) {
            JSONObject m = states.get(udids.getString(i)).getJSONObject("state").optJSONObject("mesh");
            if (m != null && m.optString("id").equals(p.group(1))) joined.put(udids.getString(i));
        }
        return copy(mesh).put("joined", joined).put("status", joined.length() == udids.length() ? "ready" : "pending");
    }

    /** Creates the routine (no id) or replaces it; "things" maps each of the user's udids to its command. */
    private JSONObject saveRoutine(String u, Matcher p, JSONObject b) throws JSONException {
        String id = b.optString("id");
        if (id.isEmpty() || id.equals("null")) id = "rt" + ++seq;
        else own(routines, u, id);
        JSONObject actions = b.optJSONObject("things");
        for (Iterator<String> it = actions != null ? actions.keys() : null; it != null && it.hasNext(); ) mapped(u, it.next());
        routines.get(u).put(id, b.put("id", id));
        return json("id", id);
    }

    /** Runs each action on the user's device like a command. */
    private JSONObject runRoutine(String u, Matcher p, JSONObject b) throws Exception {
        JSONObject actions = own(routines, u, p.group(1)).optJSONObject("things");
        for (Iterator<String> it = actions != null ? actions.keys() : null; it != null && it.hasNext(); ) {
            String udid = it.next();
            if (userThings.get(u).containsKey(udid)) command(things.get(udid), actions.getJSONObject(udid));
        }
        return OK;
    }

    /** Applies a command's keys (not "src") to the stored state. */
    private void apply(String udid, JSONObject cmd) throws JSONException {
        JSONObject state = states.get(udid).getJSONObject("state");
        for (Iterator<String> keys = cmd.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("src")) state.put(key, cmd.get(key));
        }
    }

    private void publish(String topic, JSONObject payload) throws MqttException {
        if (mqtt != null) mqtt.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private JSONObject command(JSONObject thing, JSONObject cmd) throws Exception {
        String udid = thing.getString("udid");
        apply(udid, cmd);
        publish("devices/" + udid + "/command", cmd);
        return states.get(udid);
    }
}

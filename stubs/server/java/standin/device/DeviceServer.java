package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for one appliance. It keeps the device's state and applies the commands it gets over
 * its local HTTP API (POST /v2/command, POST /command, GET /state; on its access point also GET /info,
 * POST /bind {"token"}, POST /reset {"udid"} and POST /wifi {"ssid","password"}), LAN datagrams
 * ({"type":"cmd"|"mesh"|"room"|"hello",...,"cmd":{...}}, answered with {"udid","state","ts"}),
 * the ESP-Touch provisioning datagram ({"ssid","bssid","password"}, answered with {"mac"}; see com.espressif.iot.esptouch.EsptouchTask)
 * and MQTT (devices/<udid>/command and /get), publishing its state and
 * connection on devices/<udid>/state and /connection (retained; online with the ssid it joined, if any).
 */
public class DeviceServer {

    private final String udid;
    private final JSONObject state;
    /** What GET /info answers: udid, mac, type, firmware, model, variant; owner once bound, ssid once provisioned. */
    private final JSONObject info;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    /** The home Wi-Fi in the device's reach (see homeWifi): its name, password and the cloud's broker behind it. */
    private String homeSsid, homePassword, homeBroker;
    private HttpServer http;
    private MqttAsyncClient mqtt;

    public DeviceServer(String udid, JSONObject state) {
        this.udid = udid;
        this.state = state;
        try {
            info = new JSONObject().put("udid", udid).put("mac", String.format("a0b1%08x", udid.hashCode()))
                    .put("type", 0).put("firmware", "3").put("model", "").put("variant", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live device info: a test may set mac, type, model... before it starts the device. */
    public synchronized JSONObject info() {
        return info;
    }

    /** A home Wi-Fi in reach: given this ssid and password (POST /wifi) the device joins it and comes online on the broker. */
    public synchronized void homeWifi(String ssid, String password, String brokerUrl) {
        homeSsid = ssid;
        homePassword = password;
        homeBroker = brokerUrl;
    }

    public synchronized JSONObject state() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies a command's keys ("ts" and "src" are not state; "reset":1 is a factory reset; a component's object merges) and reports the new state. */
    private JSONObject apply(JSONObject cmd) throws JSONException {
        JSONObject diff = new JSONObject();
        synchronized (this) {
            if (cmd.optInt("reset") == 1)
                reset(udid);
            for (Iterator<String> it = cmd.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals("ts") || key.equals("src") || key.equals("reset"))
                    continue;
                Object value = cmd.get(key);
                if (state.optJSONObject(key) != null && value instanceof JSONObject) // a component: key by key
                    for (Iterator<String> parts = ((JSONObject) value).keys(); parts.hasNext(); ) {
                        String part = parts.next();
                        state.getJSONObject(key).put(part, ((JSONObject) value).get(part));
                    }
                else
                    state.put(key, value);
                diff.put(key, value);
            }
        }
        publishState(diff);
        return report();
    }

    private JSONObject report() throws JSONException {
        return new JSONObject().put("udid", udid).put("state", state()).put("ts", System.currentTimeMillis());
    }

    // --- local HTTP API (the device's own access point) ---

    public int startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        return http.getAddress().getPort();
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = request.isEmpty() ? new JSONObject() : new JSONObject(request);
            JSONObject out = switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "POST /v2/command", "POST /command" -> apply(in);
                case "GET /state" -> report();
                case "GET /info" -> copy(info());
                case "POST /bind" -> bind(in.getString("token"));
                case "POST /reset" -> reset(in.getString("udid"));
                case "POST /wifi" -> joinWifi(in.getString("ssid"), in.getString("password"));
                default -> null;
            };
            if (out == null)
                code = 404;
            body = out == null ? "{}" : out.toString();
        } catch (JSONException e) {
            code = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    /** Binds the device to the user whose session token comes with the request. */
    private synchronized JSONObject bind(String token) throws JSONException {
        if (token.isEmpty())
            throw new JSONException("no token");
        return copy(info.put("owner", token));
    }

    /** Factory reset: forgets the owner and the home Wi-Fi. */
    private synchronized JSONObject reset(String forUdid) throws JSONException {
        if (!forUdid.equals(udid))
            throw new JSONException("not this device");
        info.remove("owner");
        info.remove("ssid");
        info.remove("bssid");
        return new JSONObject().put("udid", udid).put("reset", true);
    }

    /**
     * Keeps the home Wi-Fi sent as ESP-Touch does, then leaves its access point to join it: with the
     * password of the home Wi-Fi in reach it comes online on MQTT, else it stays offline.
     */
    private synchronized JSONObject joinWifi(String ssid, String password) throws JSONException {
        info.put("ssid", ssid);
        if (ssid.equals(homeSsid) && password.equals(homePassword)) {
            String broker = homeBroker;
            Thread join = new Thread(() -> {
                try {
                    connectMqtt(broker);
                } catch (MqttException | JSONException e) {
                    // the broker is out of reach: offline
                }
            }, "device-join-" + udid);
            join.setDaemon(true);
            join.start();
        }
        return new JSONObject().put("udid", udid).put("ssid", ssid);
    }

    // --- LAN (UDP) ---

    public int startLan(int port) throws IOException {
        return serveUdp(port, "device-lan-", message -> {
            String type = message.optString("type");
            if (!message.optString("udid", udid).equals(udid))
                return null;
            return !type.equals("hello") && message.has("cmd") ? apply(message.getJSONObject("cmd")) : report();
        });
    }

    /** ESP-Touch pairing mode on this port (setting esptouch.port): joins the home Wi-Fi sent, answers its mac. */
    public int startEsptouch(int port) throws IOException {
        return serveUdp(port, "device-esptouch-", message -> {
            String ssid = message.getString("ssid");
            if (ssid.isEmpty() || !message.getString("bssid").matches("[0-9a-f]{12}") || !message.has("password"))
                return null;
            synchronized (this) {
                info.put("ssid", ssid).put("bssid", message.getString("bssid"));
                return new JSONObject().put("mac", info.getString("mac"));
            }
        });
    }

    private interface UdpHandler {
        /** The answer to the sender, or null for none. */
        JSONObject answer(JSONObject message) throws JSONException;
    }

    private int serveUdp(int port, String name, UdpHandler handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        sockets.add(socket);
        Thread thread = new Thread(() -> receive(socket, handler), name + udid);
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    private void receive(DatagramSocket socket, UdpHandler handler) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                JSONObject answer = handler.answer(new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
                if (answer == null)
                    continue;
                byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException | JSONException e) {
                // closed, or a bad datagram: next one
            }
        }
    }

    // --- MQTT ---

    public void connectMqtt(String brokerUrl) throws MqttException, JSONException {
        // A client id of its own: a stopped stand-in's session under the same id can leave the broker unanswering
        mqtt = new MqttAsyncClient(brokerUrl, "device-" + udid + "-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill("devices/" + udid + "/connection", "{\"connected\":false}".getBytes(StandardCharsets.UTF_8), 1, true);
        mqtt.connect(options).waitForCompletion(5000);
        mqtt.subscribe("devices/" + udid + "/command", 1, (topic, msg) -> apply(new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8))))
                .waitForCompletion(5000);
        mqtt.subscribe("devices/" + udid + "/get", 1, (topic, msg) -> publishState(new JSONObject())).waitForCompletion(5000);
        publish("connection", new JSONObject().put("connected", true).put("ts", System.currentTimeMillis()).putOpt("ssid", info().optString("ssid", null)));
        publishState(new JSONObject());
    }

    private void publishState(JSONObject diff) throws JSONException {
        publish("state", new JSONObject().put("state", state()).put("diff", diff));
    }

    private void publish(String leaf, JSONObject payload) {
        if (mqtt == null || !mqtt.isConnected())
            return;
        try {
            mqtt.publish("devices/" + udid + "/" + leaf, payload.toString().getBytes(StandardCharsets.UTF_8), 1, true);
        } catch (MqttException e) {
            // broker gone: the state stays here
        }
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        sockets.forEach(DatagramSocket::close);
        try {
            if (mqtt != null && mqtt.isConnected()) {
                // gone: what its will says when the link drops, here on a clean stop too
                publish("connection", new JSONObject().put("connected", false).put("ts", System.currentTimeMillis()));
                mqtt.disconnect().waitForCompletion(2000);
            }
        } catch (MqttException | JSONException e) {
            // already gone
        }
    }
}

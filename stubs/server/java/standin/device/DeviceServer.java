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
import java.util.Iterator;

/**
 * Stand-in for one appliance. It keeps the device's state and applies the commands it gets over
 * its local HTTP API (POST /v2/command, POST /command, GET /state), LAN datagrams
 * ({"type":"cmd"|"mesh"|"room"|"hello",...,"cmd":{...}}, answered with {"udid","state","ts"})
 * and MQTT (devices/<udid>/command and /get, mesh/<meshId>/command), publishing its state and
 * connection on devices/<udid>/state and /connection (retained).
 */
public class DeviceServer {

    private final String udid;
    private final JSONObject state;
    private HttpServer http;
    private DatagramSocket lan;
    private MqttAsyncClient mqtt;

    public DeviceServer(String udid, JSONObject state) {
        this.udid = udid;
        this.state = state;
    }

    public synchronized JSONObject state() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies a command's keys ("ts" and "src" are not state) and reports the new state. */
    private JSONObject apply(JSONObject cmd) throws JSONException {
        JSONObject diff = new JSONObject();
        synchronized (this) {
            for (Iterator<String> it = cmd.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals("ts") || key.equals("src"))
                    continue;
                state.put(key, cmd.get(key));
                diff.put(key, cmd.get(key));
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
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && (path.equals("/v2/command") || path.equals("/command"))) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = apply(new JSONObject(request)).toString();
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/state")) {
                body = report().toString();
            } else {
                code = 404;
                body = "{}";
            }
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

    // --- LAN (UDP) ---

    public int startLan(int port) throws IOException {
        lan = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::receiveLan, "device-lan-" + udid);
        thread.setDaemon(true);
        thread.start();
        return lan.getLocalPort();
    }

    private void receiveLan() {
        byte[] buffer = new byte[4096];
        while (!lan.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                lan.receive(packet);
                JSONObject message = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String type = message.optString("type");
                boolean forMe = message.optString("udid", udid).equals(udid);
                JSONObject answer;
                if (forMe && !type.equals("hello") && message.has("cmd"))
                    answer = apply(message.getJSONObject("cmd"));
                else if (forMe)
                    answer = report();
                else
                    continue;
                byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
                lan.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException | JSONException e) {
                // closed, or a bad datagram: next one
            }
        }
    }

    // --- MQTT ---

    public void connectMqtt(String brokerUrl) throws MqttException, JSONException {
        connectMqtt(brokerUrl, null);
    }

    public void connectMqtt(String brokerUrl, String meshId) throws MqttException, JSONException {
        mqtt = new MqttAsyncClient(brokerUrl, "device-" + udid, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill("devices/" + udid + "/connection", "{\"connected\":false}".getBytes(StandardCharsets.UTF_8), 1, true);
        mqtt.connect(options).waitForCompletion(5000);
        mqtt.subscribe("devices/" + udid + "/command", 1, (topic, msg) -> apply(new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8))))
                .waitForCompletion(5000);
        mqtt.subscribe("devices/" + udid + "/get", 1, (topic, msg) -> publishState(new JSONObject())).waitForCompletion(5000);
        if (meshId != null) {
            mqtt.subscribe("mesh/" + meshId + "/command", 1, (topic, msg) -> {
                JSONObject message = new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8));
                if (message.optString("udid", udid).equals(udid))
                    apply(message.getJSONObject("cmd"));
            }).waitForCompletion(5000);
        }
        publish("connection", new JSONObject().put("connected", true).put("ts", System.currentTimeMillis()));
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
        if (lan != null)
            lan.close();
        try {
            if (mqtt != null && mqtt.isConnected())
                mqtt.disconnect().waitForCompletion(2000);
        } catch (MqttException e) {
            // already gone
        }
    }
}

/*
 * Wraps a Paho asynchronous MQTT client that publishes device, group and mesh commands and
 * receives state, connection and mesh event messages. Topics have three slash-separated levels,
 * kind/id/leaf. messageArrived parses each payload as JSON on the client's thread, then posts
 * dispatch to the main thread, which routes the message by kind and leaf to one of three
 * listeners. Connection status lives in a volatile field that connect, disconnect and
 * connectionLost change through setStatus, which also posts the new value to the status listener.
 * If the constructor fails, client stays null, and connect then does nothing.
 */
package com.galvoza.base;

import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import logging.Logger2;

/**
 * MQTT connection to the broker (Paho): device commands, state, connection and mesh topics.
 * Listeners are called on the main thread.
 */
public class MqttClient implements MqttCallback {

    public enum ConnectionStatus {Connecting, Connected, ConnectionLost, Disconnected}

    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    public interface MessageListener {
        void onMeshMessage(String meshId, JSONObject json);
    }

    public interface DeviceStateUpdateListener {
        void onDeviceStateUpdate(String udid, JSONObject state, JSONObject diff);
    }

    public interface ConnectionStateListener {
        void markConnected(String udid, long timestamp);
        void markDisconnected(String udid, long timestamp, boolean viaMesh);
    }

    public interface ConnectionStatusListener {
        void onConnectionStatus(ConnectionStatus status);
    }

    /**
     * Every listener call and publish callback is posted through this handler, so listeners and
     * callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String username;
    private final String password;
    private MqttAsyncClient client;
    /**
     * Written both by callers and by Paho callbacks and read by getConnectionStatus; volatile
     * makes each write visible to other threads without locking.
     */
    private volatile ConnectionStatus status = ConnectionStatus.Disconnected;
    private MessageListener messageListener;
    private DeviceStateUpdateListener deviceStateUpdateListener;
    private ConnectionStateListener connectionStateListener;
    private ConnectionStatusListener connectionStatusListener;

    public MqttClient(String host, String username, String password, String sessionId) {
        this.username = username;
        this.password = password;
        try {
            // A null or empty session id falls back to a generated client id.
            String clientId = sessionId == null || sessionId.isEmpty() ? MqttAsyncClient.generateClientId() : sessionId;
            // Memory persistence keeps in-flight QoS 1 messages only for the life of this object.
            client = new MqttAsyncClient(host, clientId, new MemoryPersistence());
            client.setCallback(this);
        } catch (MqttException e) {
            // On failure client stays null, and connect returns at once.
            Logger2.logException(e);
        }
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void setDeviceStateUpdateListener(DeviceStateUpdateListener listener) {
        deviceStateUpdateListener = listener;
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListener = listener;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    private void setStatus(ConnectionStatus newStatus) {
        status = newStatus;
        // The field changes at once, but the listener is read only when the post runs on the main
        // thread, so a listener set in between still receives this status.
        mainHandler.post(() -> {
            if (connectionStatusListener != null)
                connectionStatusListener.onConnectionStatus(newStatus);
        });
    }

    /**
     * Synchronized together with the Connecting check, so two concurrent calls start one
     * connection; after ConnectionLost or Disconnected a new attempt is allowed.
     */
    public synchronized void connect() {
        if (client == null || status == ConnectionStatus.Connected || status == ConnectionStatus.Connecting)
            return;
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions or queued messages from an
        // earlier connection, so topics must be subscribed again after each connect.
        options.setCleanSession(true);
        if (username != null)
            options.setUserName(username);
        if (password != null)
            options.setPassword(password.toCharArray());
        // Set before the asynchronous connect so that a second call made while the attempt runs
        // returns early.
        status = ConnectionStatus.Connecting;
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    setStatus(ConnectionStatus.Connected);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Logger2.warn("MQTT connect failed: %s", e);
                    setStatus(ConnectionStatus.Disconnected);
                }
            });
        } catch (MqttException e) {
            Logger2.logException(e);
            setStatus(ConnectionStatus.Disconnected);
        }
    }

    public void disconnect() {
        // The status becomes Disconnected even when the client was never connected, and before the
        // broker disconnect completes.
        setStatus(ConnectionStatus.Disconnected);
        try {
            if (client != null && client.isConnected())
                client.disconnect();
        } catch (MqttException e) {
            Logger2.logException(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Logger2.warn("MQTT connection lost: %s", cause);
        // Unlike Disconnected, this marks an unplanned drop; connect accepts either status as a
        // reason to try again.
        setStatus(ConnectionStatus.ConnectionLost);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Only three-level topics are handled: "devices/abc/state" gives kind "devices", id "abc"
        // and leaf "state"; any other topic is dropped.
        String[] parts = topic.split("/");
        if (parts.length != 3)
            return;
        final JSONObject json;
        try {
            // Parsing here, on the client's thread, means a payload that is not a JSON object is
            // logged and dropped before anything reaches the main thread.
            json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger2.warn("Bad MQTT payload on %s", topic);
            return;
        }
        final String id = parts[1];
        mainHandler.post(() -> dispatch(parts[0], parts[2], id, json));
    }

    /**
     * Routes by kind and leaf: devices/state, devices/connection and mesh/events each go to one
     * listener; any other pair, or a missing listener, drops the message.
     */
    private void dispatch(String kind, String leaf, String id, JSONObject json) {
        if (kind.equals("devices") && leaf.equals("state")) {
            if (deviceStateUpdateListener != null)
                deviceStateUpdateListener.onDeviceStateUpdate(id, json.optJSONObject("state"), json.optJSONObject("diff"));
        } else if (kind.equals("devices") && leaf.equals("connection")) {
            if (connectionStateListener == null)
                return;
            // A missing "ts" gives 0 and a missing "connected" counts as disconnected, so a
            // payload of {} marks the device disconnected at 0, not via mesh.
            long ts = json.optLong("ts", 0);
            if (json.optBoolean("connected", false))
                connectionStateListener.markConnected(id, ts);
            else
                connectionStateListener.markDisconnected(id, ts, false);
        } else if (kind.equals("mesh") && leaf.equals("events")) {
            if (messageListener != null)
                messageListener.onMeshMessage(id, json);
        }
    }

    /**
     * Publish results are reported by the action listener in send instead.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    private void send(String topic, JSONObject payload, final Callback callback) {
        try {
            // Published at QoS 1 and not retained; the payload is the JSON text in UTF-8.
            client.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // Callbacks are posted to the main thread, so callers may touch views in them.
                    if (callback != null)
                        mainHandler.post(callback::onSuccess);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Logger2.warn("MQTT publish to %s failed: %s", topic, e);
                    if (callback != null)
                        mainHandler.post(callback::onFailure);
                }
            });
        } catch (MqttException e) {
            Logger2.logException(e);
            // A synchronous failure reaches the callback the same way as an asynchronous one.
            if (callback != null)
                mainHandler.post(callback::onFailure);
        }
    }

    /** Command to one device of a mesh. */
    public void publishCommand(String meshId, String udid, JSONObject cmd, Callback callback) {
        try {
            // The whole mesh topic carries the message, and the udid inside names the target, e.g.
            // {"udid":"abc","cmd":{...}} on mesh/m1/command.
            send("mesh/" + meshId + "/command", new JSONObject().put("udid", udid).put("cmd", cmd), callback);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /** Command to the whole mesh. */
    public void publishGroupCommand(String meshId, JSONObject cmd, Callback callback) {
        try {
            // Same topic as publishCommand; the payload differs only in lacking "udid".
            send("mesh/" + meshId + "/command", new JSONObject().put("cmd", cmd), callback);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    public void publish(JSONObject cmd, String udid, Callback callback) {
        // The command object itself is the payload, without wrapping.
        send("devices/" + udid + "/command", cmd, callback);
    }

    public void publishRelay(JSONObject cmd, String groupId, Callback callback) {
        send("groups/" + groupId + "/command", cmd, callback);
    }

    /** The device answers by publishing its state. */
    public void requestDeviceState(String udid, Callback callback) {
        // The payload is an empty object, "{}".
        send("devices/" + udid + "/get", new JSONObject(), callback);
    }

    private void subscribe(String topic) {
        try {
            // QoS 1; only a synchronous MqttException is seen here, and it is logged, not
            // rethrown.
            client.subscribe(topic, 1);
        } catch (MqttException e) {
            Logger2.warn("MQTT subscribe to %s failed: %s", topic, e);
        }
    }

    private void unsubscribe(String topic) {
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            Logger2.warn("MQTT unsubscribe from %s failed: %s", topic, e);
        }
    }

    public void subscribeDeviceState(String udid) {
        // Feeds the devices/state branch of dispatch.
        subscribe("devices/" + udid + "/state");
    }

    public void unsubscribeDeviceState(String udid) {
        unsubscribe("devices/" + udid + "/state");
    }

    public void subscribeDeviceConnection(String udid) {
        // Feeds the devices/connection branch of dispatch.
        subscribe("devices/" + udid + "/connection");
    }

    public void unsubscribeDeviceConnection(String udid) {
        unsubscribe("devices/" + udid + "/connection");
    }

    /** Devices without a mesh have a null mesh id: nothing to subscribe. */
    public void subscribeMesh(String meshId) {
        if (meshId != null)
            subscribe("mesh/" + meshId + "/events");
    }

    public void unsubscribeMesh(String meshId) {
        // A null mesh id is skipped, as in subscribeMesh.
        if (meshId != null)
            unsubscribe("mesh/" + meshId + "/events");
    }
}

/*
 * Routes device commands and state updates between the app and its devices over several paths:
 * direct LAN sends through lanClient, the device's own Wi-Fi network through LocalApi, MQTT, and
 * the cloud API through ApiClient. Commands enter through sendCommand, sendToMeshGroup,
 * sendToRoom, sendRemote and sendLocalCommand. Most of these try a local path first when the phone
 * is on the right SSID and a fresh cached IP exists, then MQTT when it is connected, then the
 * cloud, and a failed MQTT publish falls back to sendViaCloud. Incoming MQTT callbacks, mesh
 * messages and fetched states are saved to AppStorage and then handed to per-udid or per-mesh
 * listeners kept in four maps. The MQTT client exists only after setCredentials supplies decodable
 * credentials, and a connectivity receiver reconnects it and runs a full sync when a connected
 * network appears.
 */
package device.route;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.MqttClient;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Group;
import logging.Logger2;
import api.ApiClient;
import local.LocalApi;
import util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central class for routing commands to devices
 */

public class DeviceRouter implements MqttClient.MessageListener, MqttClient.DeviceStateUpdateListener, MqttClient.ConnectionStateListener, MqttClient.ConnectionStatusListener, ScenesListFragment.LanListener {

    /**
     * Application context used for system services, AppStorage access and registering or
     * unregistering the connectivity receiver.
     */
    private final IACEApp app;
    /**
     * Null until setCredentials yields a non-null host, which is why every MQTT path checks it
     * before use; it is created at most once.
     */
    private MqttClient mqtt;
    /**
     * Created in the constructor with this router as its LanListener, used for every LAN send and
     * broadcast, and released in destroy.
     */
    private final ScenesListFragment lanClient;
    private final WifiManager wifiManager;
    /**
     * Keyed by udid, so each device has at most one state listener and registering again replaces
     * the previous one; the reachability and model maps below follow the same rule.
     */
    private final Map<String, StateListener> stateListeners;
    private final Map<String, ReachabilityListener> reachabilityListeners;
    private final Map<String, ModelListener> modelListeners;
    /**
     * Keyed by mesh or group id rather than udid; onMeshMessage looks listeners up by the mesh id
     * the MQTT client reports.
     */
    private final Map<String, MessageListener> messageListeners;
    private final ConnectivityManager connectivityManager;
    /**
     * Registered in the constructor and unregistered in destroy; its weak reference means the
     * registration alone does not keep this router reachable.
     */
    private final NetworkChangeReceiver networkReceiver;

    /**
     * Base64 text that is decoded again on every getMqttHost, getMqttUsername or getMqttPassword
     * call; null until setCredentials is called.
     */
    private String credentials;
    /**
     * Session id read from AppStorage, refreshed by setCredentials, and passed to the cloud sync,
     * command and fetch calls.
     */
    private String userId;

    /**
     * Receives the full stored DeviceState after it has been saved, from notifyStateChanged and
     * onDeviceStateUpdate.
     */
    public interface StateListener {
        void onDeviceState(String udid, DeviceState state);
    }

    /**
     * markConnected always reports true; markDisconnected reports the state's reachable flag,
     * which can be true when the device still has a LAN address.
     */
    public interface ReachabilityListener {
        void onReachable(String udid, boolean reachable);
    }

    /**
     * Receives the "modelId" field of an MQTT state diff, or an empty string when that field is
     * absent.
     */
    public interface ModelListener {
        void onModelId(String udid, String modelId);
    }

    /**
     * Receives the raw JSON of each mesh message that has a non-empty mesh_id and a stored group,
     * including messages whose version is not handled.
     */
    public interface MessageListener {
        void onMessage(String meshId, JSONObject message);
    }

    private static class NetworkChangeReceiver extends BroadcastReceiver {

        WeakReference<DeviceRouter> owner;

        NetworkChangeReceiver(DeviceRouter owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Calls onInternetAvailable only when an active network exists and reports itself
         * connected; a missing or disconnecting network does nothing.
         */
        void checkAndRefresh() {
            DeviceRouter client = owner.get();
            if (client == null)
                return;;

            NetworkInfo activeNetwork = client.getConnectivityManager().getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected())
                client.onInternetAvailable();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceRouter client = owner.get();
            if (client == null)
                return;

            // While the process is bound to a specific network, connectivity changes are ignored,
            // so no reconnect or sync starts.
            if (client.getConnectivityManager().getBoundNetworkForProcess() != null)
                return;

            checkAndRefresh();
        }
    }

    /**
     * MQTT is not created here; setCredentials must run before any MQTT path works, and until then
     * commands fall through to LAN or cloud.
     */
    public DeviceRouter(IACEApp app) {
        super();
        this.app = app;
        userId = AppStorage.getSessionId(app);

        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        stateListeners = new HashMap<>();
        reachabilityListeners = new HashMap<>();
        modelListeners = new HashMap<>();
        messageListeners = new HashMap<>();
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkReceiver = new NetworkChangeReceiver(this);

        // From here on, connectivity broadcasts reach onInternetAvailable through the receiver, so
        // destroy must be called to unregister it.
        app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        lanClient = new ScenesListFragment(app);
        lanClient.setLanListener(this);
    }

    /**
     * Returns the stored LAN IP only when it is non-empty and its "ts" is at most 10 seconds older
     * than now, with both in seconds. For example, with now at 1000 s, ts 995 gives 5 and the IP
     * is returned, while ts 989 gives 11 and the result is null. A missing ts defaults to 0 and so
     * is treated as stale.
     */
    private String getCachedIp(String udid) {
        String ip = null;
        JSONObject info = AppStorage.getLocalIpInfo(app, udid);

        if (info != null) {
            ip = info.optString("ip", "");
            long now = IACEApp.getInstance().getCurrentTimeMillis() / 1000;
            long ts = info.optLong("ts", 0);
            if (ip.isEmpty() || (now - ts > 10)) {
                ip = null;
            }
        }

        return ip;
    }

    /**
     * Only the first call with a non-null host builds a client, so a later host or credential
     * change does not replace an existing client; the session id is passed as the client's fourth
     * argument.
     */
    private void initMqtt(String host, String username, String password) {
        if (host != null && mqtt == null) {
            mqtt = new MqttClient(host, username,  password, AppStorage.getSessionId(app));
        }
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public MqttClient getMqtt() {
        return mqtt;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isNetworkConnected() {
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * MQTT listeners are attached only when this call creates the client, so repeated calls store
     * the new credential string but keep the existing client and its host, user and password.
     */
    public void setCredentials(String credentials) {
        userId = AppStorage.getSessionId(app);
        this.credentials = credentials;
        if (this.mqtt == null) {
            // Each getter splits the decoded text on "::" and indexes 0, 1 or 2, so decoded
            // credentials must have at least three parts or the index access throws.
            initMqtt(getMqttHost(), getMqttUsername(), getMqttPassword());
            if (this.mqtt == null)
                return;
            this.mqtt.setMessageListener(this);
            this.mqtt.setConnectionStatusListener(this);
            this.mqtt.setConnectionStateListener(this);
            this.mqtt.setDeviceStateUpdateListener(this);
        }
    }

    /**
     * Reconnects MQTT if it exists, then always requests a full sync; a successful sync replaces
     * the stored things and rooms and resubscribes every stored device.
     */
    public void onInternetAvailable() {
        Logger2.info("Internet available");
        if (mqtt != null) {
            mqtt.connect();
        }

        ApiClient.syncAll(userId,
                // success
                json -> handleSyncResponse(json),
                // error
                error -> logSyncError(error)
        );
    }

    /**
     * Takes the timestamp from "settings.ts" if present, otherwise from top-level "ts", otherwise
     * from the current time in milliseconds. For example, {"ts":100,"settings":{"ts":200}} gives
     * 200, and a response with neither gives now. A missing "state" object throws, and the
     * response is only logged.
     */
    private void handleWifiDirectState(String udid, String response) {
        try {
            JSONObject resp = new JSONObject(response);
            JSONObject newState = resp.getJSONObject("state");
            long now = IACEApp.getInstance().getCurrentTimeMillis();
            long ts = resp.has("ts") ? resp.getLong("ts") : now;
            // read ts from the right location
            if (resp.has("settings")) {
                JSONObject settings = resp.getJSONObject("settings");
                if (settings != null && settings.has("ts")) {
                    ts = settings.getLong("ts");
                }
            }
            // The chosen timestamp is written into the state object itself before it replaces the
            // stored state.
            newState.put("ts", ts);
            DeviceState state = AppStorage.getThingInfo(app, udid);
            if (state == null)
                state = DeviceState.forUdid(udid);
            state.setState(newState);
            // The "wifi_direct" source makes notifyStateChanged mark the state as local.
            notifyStateChanged(udid, state, "wifi_direct");
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    /**
     * Compares exact classes, so only TimeoutError and NoConnectionError are logged; any other
     * Volley error passes silently.
     */
    static private void logNetworkError(VolleyError error) {
        Class vClass = error.getClass();
        if (vClass.equals(TimeoutError.class) || vClass.equals(NoConnectionError.class)) {
            // device not reachable
            Logger2.error(error.toString());
        }
    }

    /**
     * Tags the command with a "src" field before sending; if that put fails, the failure is only
     * warned and the command is still sent.
     */
    public void sendRemote(final Device device, final JSONObject cmdJSON, final ResultCallback callback) {
        try {
            cmdJSON.put("src", "anmq");
        } catch (JSONException je) {
            Logger2.warn(je.toString());
        }

        // The command is published only while MQTT is connected. Otherwise, or if the publish
        // fails, it goes to the cloud API.
        if (mqtt != null && mqtt.getConnectionStatus() == MqttClient.ConnectionStatus.Connected) {
            // Publishes to the device's mesh id and udid. The empty onSuccess means the caller's
            // ResultCallback is not called when MQTT succeeds; only the cloud fallback reports
            // back.
            mqtt.publishCommand(device.getMeshId(), device.getUdid(), cmdJSON, new MqttClient.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {
                    sendViaCloud(device.getUdid(), cmdJSON, callback);
                }
            });

        } else {
            sendViaCloud(device.getUdid(), cmdJSON, callback);
        }
    }

    /**
     * The "connection" block is optional. Inside it "connected" defaults to true and "ts" to 0, so
     * a block without ts is ignored by markConnected whenever the stored connection ts is
     * positive. The state is then built from both objects, even when null, and sent as "cloud", so
     * it is not marked local.
     */
    private void handleCloudState(String udid, String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject connection = json.optJSONObject("connection");
            JSONObject _state = json.optJSONObject("state");
            if (connection != null) {
                boolean available = connection.optBoolean("connected", true);
                long ts = connection.optLong("ts", 0);
                if (available) {
                    markConnected(udid, ts);
                } else {
                    markDisconnected(udid, ts, false);
                }
            }

            DeviceState state = new DeviceState(udid, _state,  connection);

            notifyStateChanged(udid,state, "cloud");

        } catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    static private void logFetchError(VolleyError error) {
        Logger2.error(error.toString());
    }

    /**
     * Requires "things", "rooms" and "states"; if any is missing, the whole sync is abandoned
     * before anything is stored. Rooms are stored next, so a later parse error in the thing list
     * leaves the new rooms stored without the new thing list.
     */
    private void handleSyncResponse(String json) {
        try {
            JSONObject sync = new JSONObject(json);
            JSONArray thingList = sync.getJSONArray("things");
            JSONObject notifications = sync.getJSONObject("rooms");
            JSONObject states = sync.getJSONObject("states");

            AppStorage.replaceNotifications(app, notifications);

            // Keyed by udid, so if a udid appears twice in the list, the later entry replaces the
            // earlier one.
            Map<String, Device> knownDevices = new HashMap<>(thingList.length());
            for (int i = 0; i < thingList.length(); i ++) {
                Device device = new Device(thingList.getJSONObject(i));

                DeviceState state;
                // Devices without an entry in "states" get a fresh empty state from
                // DeviceState.forUdid instead of their previously stored one.
                if (states.has(device.getUdid())) {
                    JSONObject stateInfo = states.getJSONObject(device.getUdid());
                    state = new DeviceState(device.getUdid(), stateInfo.optJSONObject("state"), stateInfo.optJSONObject("connection"));
                } else {
                    state = DeviceState.forUdid(device.getUdid());
                }

                device.setController(state);
                knownDevices.put(device.getUdid(), device);
            }

            // Each room's "udids" array assigns that room id to matching devices. Udids that are
            // not in the thing list are skipped, a malformed room is logged and skipped alone, and
            // a udid listed in several rooms keeps the room seen last.
            Iterator<String> it = notifications.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    JSONArray udids = notifications.getJSONObject(key).optJSONArray("udids");
                    if (udids != null) {
                        for (int i = 0; i < udids.length(); i ++) {
                            Device dev = knownDevices.get(udids.getString(i));
                            if (dev != null)
                                dev.setRoomId(key);
                        }
                    }
                } catch (JSONException je) {
                    Logger2.warn(je.toString());
                }
            }

            // The full list is saved before resubscribing, because resubscribeDevices reads the
            // things from AppStorage.
            AppStorage.saveThingList(app, new ArrayList<>(knownDevices.values()));
            resubscribeDevices();
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    static private void logSyncError(VolleyError error) {
        Logger2.error(error.toString());
    }

    /**
     * Called on cloud command success. It merges the sent command JSON, not the response, into the
     * stored state, stamped with the current time, then saves it and reports it.
     */
    private void applyStateLocally(String udid, JSONObject json, ResultCallback callback, String response) {
        try {
            DeviceState state = AppStorage.getThingInfo(app, udid);
            if (state == null) {
                state = DeviceState.forUdid(udid);
            }

            state.updateState(json, IACEApp.getInstance().getCurrentTimeMillis());

            AppStorage.saveDeviceState(app, state);

            if (callback != null)
                callback.onSuccess(state);
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    /**
     * Notifies the caller first and then logs, so a null callback still gets the error logged.
     */
    private static void failCallback(ResultCallback callback, VolleyError error) {
        if (callback != null)
            callback.onFailure();
        Logger2.error(error.toString());
    }

    /**
     * Final fallback for the MQTT paths; success applies the command to stored state, and errors
     * reach the callback as onFailure.
     */
    private void sendViaCloud(final String udid, final JSONObject json, final ResultCallback callback) {
        ApiClient.sendCloudCommand(userId, udid, json,
                // success
                response -> applyStateLocally(udid, json, callback, response),
                // error
                error -> failCallback(callback, error)
        );
    }

    /**
     * Needs a non-null mqtt, which callers ensure by checking the connection first. Success does
     * nothing further, while failure retries through the cloud with the same callback.
     */
    private void sendViaMqtt(final String udid, final JSONObject json, final ResultCallback callback) {
        mqtt.publish(json, udid, new MqttClient.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                sendViaCloud(udid, json, callback);
            }
        });

    }

    /**
     * Publishes once to the group topic, but a failure falls back to a cloud send only for the
     * single udid passed in.
     */
    private void sendViaMqttRelay(final String udid, final JSONObject json, final ResultCallback callback, final String groupId) {
        mqtt.publishRelay(json, groupId, new MqttClient.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                sendViaCloud(udid, json, callback);
            }
        });
    }

    /**
     * Same merge as applyStateLocally, but it stamps the state with the caller's command timestamp
     * instead of the current time; used for version 2 local commands.
     */
    private void applyLanState(Device device, JSONObject json, long ts, ResultCallback callback, String response) {
        try {
            DeviceState state = AppStorage.getThingInfo(app, device.getUdid());
            if (state == null) {
                state = DeviceState.forUdid(device.getUdid());
            }

            state.updateState(json, ts);

            AppStorage.saveDeviceState(app, state);

            if (callback != null)
                callback.onSuccess(state);
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    /**
     * Logs the full throwable before failing the callback, whereas failHttp logs only the error
     * text.
     */
    static private void failCoap(ResultCallback callback, VolleyError error) {
        Logger2.logThrowable(error);
        if (callback != null)
            callback.onFailure();
    }

    /**
     * Same steps as applyLanState, with the caller's timestamp; used for version 1 local commands.
     */
    private void applyHttpState(Device device, JSONObject json, long ts, ResultCallback callback, String response) {
        try {
            DeviceState state = AppStorage.getThingInfo(app, device.getUdid());
            if (state == null) {
                state = DeviceState.forUdid(device.getUdid());
            }

            state.updateState(json, ts);

            AppStorage.saveDeviceState(app, state);

            if (callback != null)
                callback.onSuccess(state);
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    static private void failHttp(ResultCallback callback, VolleyError error) {
        Logger2.error(error.toString());
        if (callback != null)
            callback.onFailure();
    }

    /**
     * The listener is stored even when mqtt is null, but then no mesh subscription is made, and
     * resubscribeDevices later subscribes only mesh ids that belong to stored things.
     */
    public void addMessageListener(String groupId, MessageListener listener) {
        messageListeners.put(groupId, listener);
        if (mqtt == null)
            return;
        mqtt.subscribeMesh(groupId);
    }

    /**
     * Walks the stored things, so subscriptions made for udids or meshes that are not stored are
     * not removed here.
     */
    private void unsubscribeAllDevices() {
        if (mqtt == null)
            return;

        List<Device> devices = AppStorage.getAllThings(app);
        for (Device device : devices) {
            mqtt.unsubscribeDeviceState(device.getUdid());
            mqtt.unsubscribeDeviceConnection(device.getUdid());
            mqtt.unsubscribeMesh(device.getMeshId());
        }
    }

    /**
     * Null arguments leave any existing listener for that udid in place, so one slot can be
     * updated without clearing the others.
     */
    public void registerListeners(String udid, StateListener stateListener, ReachabilityListener reachabilityListener,  ModelListener modelListener) {
        if (stateListener != null)
            stateListeners.put(udid, stateListener);

        if (reachabilityListener != null)
            reachabilityListeners.put(udid, reachabilityListener);

        if (modelListener != null)
            modelListeners.put(udid, modelListener);

        // When connected this subscribes the udid's topics; after a lost connection it reconnects
        // instead, and the resulting Connected status resubscribes every device.
        resubscribeDevice(udid);
    }

    public void removeMessageListener(String groupId) {
        messageListeners.remove(groupId);
    }

    public void sendLanMessage(final String udid, final String ip, final String sessionId, String key) {
        lanClient.sendMessage(udid, ip, sessionId, key);
    }

    /**
     * Only drops the listeners; MQTT subscriptions stay until unsubscribeDevice is called.
     */
    public void removeListeners(String udid) {
        stateListeners.remove(udid);
        reachabilityListeners.remove(udid);
        modelListeners.remove(udid);
    }

    /**
     * The receiver is removed first so a connectivity change cannot start a reconnect during
     * teardown, and topics are unsubscribed before disconnecting while the client is still
     * connected.
     */
    public void destroy() {
        if (networkReceiver != null) {
            app.unregisterReceiver(networkReceiver);
        }

        unsubscribeAllDevices();
        if (mqtt != null)
            mqtt.disconnect();

        lanClient.release();
    }

    /**
     * Returns null for null or empty credentials, so each MQTT getter returns null and initMqtt
     * creates no client. Flag 0 is Base64.DEFAULT.
     */
    private String decodeCredentials() {
        if (credentials == null || credentials.isEmpty())
            return null;
        byte[] data = Base64.decode(credentials, 0);
        return new String(data, StandardCharsets.UTF_8);
    }

    // host::username::password
    public String getMqttUsername() {
        String decoded = decodeCredentials();
        if (decoded == null) {
            return null;
        }
        // Second "::"-separated part.
        return decoded.split("::")[1];
    }

    public String getMqttHost() {
        String decoded = decodeCredentials();
        if (decoded == null) {
            return null;
        }
        // First "::"-separated part; a null result here stops initMqtt from creating a client.
        return decoded.split("::")[0];
    }

    public String getMqttPassword() {
        String decoded = decodeCredentials();
        if (decoded == null) {
            return null;
        }
        // Third "::"-separated part.
        return decoded.split("::")[2];
    }

    /**
     * Mesh ids go into a set so each mesh is subscribed once even when many devices share it. A
     * lost connection triggers a reconnect, and any other status does nothing.
     */
    public void resubscribeDevices() {
        if (mqtt == null)
            return;
        switch (mqtt.getConnectionStatus()) {
            case Connected:
                List<Device> devices = AppStorage.getAllThings(app);
                Set<String> meshIds = new HashSet<>();
                for (Device device : devices) {
                    mqtt.subscribeDeviceState(device.getUdid());
                    mqtt.subscribeDeviceConnection(device.getUdid());
                    meshIds.add(device.getMeshId());
                }

                for (String meshId : meshIds) {
                    mqtt.subscribeMesh(meshId);
                }

                break;
            case ConnectionLost:
                mqtt.connect();
                break;
        }
    }

    /**
     * Subscribes the connection topic before the state topic for a single udid; it has the same
     * status handling as resubscribeDevices.
     */
    public void resubscribeDevice(String udid) {
        if (mqtt == null)
            return;
        switch (mqtt.getConnectionStatus()) {
            case Connected:
                mqtt.subscribeDeviceConnection(udid);
                mqtt.subscribeDeviceState(udid);
                break;
            case ConnectionLost:
                mqtt.connect();
                break;
        }
    }

    /**
     * Removes only the device's own topics; its mesh subscription is kept, since other devices may
     * share it.
     */
    public void unsubscribeDevice(String udid) {
        if (mqtt == null)
            return;

        mqtt.unsubscribeDeviceConnection(udid);
        mqtt.unsubscribeDeviceState(udid);
    }

    /**
     * LAN delivery is used only when every bridge of the stored group is a stored device with a
     * current LAN IP. For example, with bridges {a, b}, if a has an IP and b does not, the whole
     * command goes through sendRemote. The LAN path passes the group key and does not call the
     * callback.
     */
    public void sendToMeshGroup(Device device, JSONObject cmdJSON, ResultCallback callback) {
        String meshId = device.getMeshId();
        Group group = AppStorage.getGroup(app, meshId);

        // With no stored group or no bridges the group cannot be reached over LAN, so the command
        // goes remote.
        Set<String> groupUdids = group == null ? null : group.getBridges();
        if (groupUdids == null || groupUdids.isEmpty()) {
            sendRemote(device, cmdJSON, callback);
            return;
        }

        boolean localEligible = true;
        List<String> ips = new ArrayList<>();

        for (String udid : groupUdids) {
            Device dev = AppStorage.getThing(app, udid);
            if (dev == null) {
                localEligible = false;
                break;
            } else {
                String peerIp = getLanIp(dev);
                if (peerIp == null || peerIp.isEmpty()) {
                    localEligible = false;
                    break;
                }
                ips.add(peerIp);
            }
        }

        // Both checks together require exactly one resolved IP per bridge before the mesh command
        // goes over LAN.
        if (!localEligible || ips.size() != groupUdids.size()) {
            sendRemote(device, cmdJSON, callback);
        } else {
            lanClient.sendMeshCommand(device.getMeshId(), ips, device.getUdid(), device.getUserAccessToken(), cmdJSON, group.getKey());
        }
    }

    /**
     * Adds ts to the command. Mesh devices go through sendToMeshGroup. Other devices use this
     * order: the device's own Wi-Fi network when its SSID matches, then its LAN IP, then the cloud
     * when MQTT is absent or not connected, and otherwise MQTT. Only JSONException is caught here.
     */
    public void sendCommand(Device device, JSONObject cmdJSON, long ts, ResultCallback callback) {
        try {
            cmdJSON.put("ts", ts);
            if (device.hasMeshId()) {
                sendToMeshGroup(device, cmdJSON, callback);
            } else {
                WifiInfo info = wifiManager.getConnectionInfo();
                // Android reports the SSID in double quotes for UTF-8 names, so the quotes are
                // stripped before the case-insensitive comparison.
                String currentSsid = info.getSSID().replace("\"", "");

                if (currentSsid.equalsIgnoreCase(device.getSsid())) {
                    DhcpInfo dhcp = wifiManager.getDhcpInfo();
                    // On the device's own network the DHCP server address is used as the device
                    // host, converted from Android's int form by NetworkUtils.
                    byte[] bytes = NetworkUtils.ipToBytes(dhcp.serverAddress);
                    String host;
                    try {
                        host = InetAddress.getByAddress(bytes).getHostAddress();
                    } catch (UnknownHostException e) {
                        Logger2.logException(e);
                        // If the bytes cannot form an address, the host comes from the
                        // "device.host" app setting with its built-in default.
                        host = IACEApp.setting("device.host", "192.168.4.1");
                    }

                    // The library version must be a numeric string; a non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    int clientVersion = Integer.parseInt(device.getLibraryVersion());
                    // Versions above 1 use the V2 call with the user access token, and versions 1
                    // and below use the V1 call without it; each has its own state-apply and
                    // failure handler.
                    if (clientVersion > 1) {
                        LocalApi.sendV2Command(host, device.getUserAccessToken(), cmdJSON,
                                // success
                                response -> applyLanState(device, cmdJSON, ts, callback, response),
                                // error
                                error -> failCoap(callback, error)
                        );
                    } else {
                        LocalApi.sendV1Command(host, cmdJSON,
                                // success
                                response -> applyHttpState(device, cmdJSON, ts, callback, response),
                                // failure
                                error -> failHttp(callback, error)
                        );
                    }
                } else {
                    // A LAN send through lanClient does not call the callback; only the MQTT and
                    // cloud paths can report back.
                    String localIp = getLanIp(device);
                    if (localIp != null) {
                        lanClient.sendLocal(localIp, device.getUdid(), device.getUserAccessToken(), cmdJSON, device.getPassword());
                    } else if (mqtt == null || mqtt.getConnectionStatus() != MqttClient.ConnectionStatus.Connected) {
                        sendViaCloud(device.getUdid(), cmdJSON, callback);
                    } else {
                        sendViaMqtt(device.getUdid(), cmdJSON, callback);
                    }
                }
            }
        }
        catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    public void stopLanDiscovery() {
        lanClient.stopDiscovery();
    }

    /**
     * A room with a mesh id gets a single MQTT group publish, and nothing is sent when mqtt is
     * null. Other rooms are handled device by device, with each device going over LAN, MQTT or the
     * cloud depending on its own reachability.
     */
    public void sendToRoom(String roomId, JSONObject cmdJSON) {
        DeviceGroupModel location = AppStorage.getLocation(app, roomId);

        if (location == null)
            return;

        if (location.getMeshId() != null) {
            // send command to mesh
            if (mqtt != null)
                mqtt.publishGroupCommand(location.getMeshId(), cmdJSON, null);
        } else {
            List<Device> devices = AppStorage.getThingsForGroup(app, roomId);
            if (devices == null || devices.isEmpty())
                return;
            // These flags ensure at most one UDP room broadcast and one MQTT group relay per call,
            // however many capable devices the room holds.
            boolean broadcastSent = false;
            boolean groupSent = false;
            for (Device device : devices) {
                String ip = getLanIp(device);
                if (ip != null) {
                    if (device.isGroupUdpBroadcastSupported()) {
                        if (broadcastSent)
                            continue;
                        lanClient.broadcastToRoom(roomId, cmdJSON);
                        broadcastSent = true;
                    } else {
                        lanClient.sendLocal(ip, device.getUdid(), device.getUserAccessToken(), cmdJSON, device.getPassword());
                    }
                } else if (mqtt != null && mqtt.getConnectionStatus() == MqttClient.ConnectionStatus.Connected) {
                    if (device.isGroupTopicSupported()) {
                        if (groupSent)
                            continue;
                        sendViaMqttRelay(device.getUdid(), cmdJSON, null, roomId);
                        groupSent = true;
                    } else {
                        sendViaMqtt(device.getUdid(), cmdJSON, null);
                    }
                } else {
                    sendViaCloud(device.getUdid(), cmdJSON, null);
                }
            }
        }
    }

    /**
     * Uses only the freshly cached IP, without the SSID and version checks in getLanIp, and sends
     * nothing when there is no IP within the last 10 seconds.
     */
    public void sendLocalCommand(Device device, JSONObject cmdJSON, long ts) {
        try {
            cmdJSON.put("ts", ts);
            String ip = getCachedIp(device.getUdid());

            if (ip != null) {
                lanClient.sendLocal(ip, device.getUdid(), device.getUserAccessToken(), cmdJSON, device.getPassword());
            }

        }
        catch (JSONException je) {
            Logger2.error(je.toString());
        }
    }

    /**
     * Returns an IP only when the device's ccVersion parses to 4 or more, the current SSID matches
     * the device's internet SSID ignoring case, and the cached IP is at most 10 seconds old. For
     * example, ccVersion "3" returns null at once.
     */
    public String getLanIp(Device device) {
        if (Integer.parseInt(device.getCcVersion()) < 4) {
            return null;
        }
        if (lanClient == null) {
            return null;
        } else {
            WifiInfo info = getWifiManager().getConnectionInfo();

            String currentSsid = info.getSSID().replace("\"", "");

            if (!currentSsid.equalsIgnoreCase(device.getInternetSsid()))
                return null;
        }

        return getCachedIp(device.getUdid());
    }

    /**
     * Ignores updates older than the stored connection timestamp but accepts equal ones. For
     * example, with a stored ts of 500, an update at 400 is dropped and one at 500 is applied.
     * When applied, the new connection is saved and the reachability listener is always told true.
     */
    @Override
    public void markConnected(String udid, long timestamp) {
        DeviceState info = AppStorage.getThingInfo(app, udid);
        if (info == null) {
            // new thing, (no thing info)
            try {
                info = DeviceState.forUdid(udid);
            } catch (JSONException je) {
                Logger2.warn(je.toString());
                return;
            }
        }
        if (info.getConnectionTs() > timestamp) {
            Logger2.warnFormatted("Older connection state received for udid = %s", udid);
            return;
        }

        try {
            JSONObject conn = new JSONObject();
            conn.put("connected", true);
            conn.put("ts", timestamp);

            info.setConnection(conn);

            AppStorage.saveDeviceState(app, info);
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }

        if (reachabilityListeners.containsKey(udid)) {
            ReachabilityListener listener = reachabilityListeners.get(udid);
            if (listener != null)
                listener.onReachable(udid, true);
        }
    }

    /**
     * Applies the same older-timestamp check as markConnected before saving a disconnected
     * connection. If the device is not reported via mesh and still has a LAN IP, reachable is set
     * true on the in-memory state after it was saved, so only the listener sees it.
     */
    @Override
    public void markDisconnected(String udid, long timestamp, boolean viaMesh) {
        DeviceState info = AppStorage.getThingInfo(app, udid);

        if (info == null) {
            // new thing, (no thing info)
            try {
                info = DeviceState.forUdid(udid);
            } catch (JSONException je) {
                Logger2.warn(je.toString());
                return;
            }
        }
        if (info.getConnectionTs() > timestamp) {
            Logger2.warnFormatted("Older connection state received for udid = %s", udid);
            return;
        }

        try {
            JSONObject conn = new JSONObject();
            conn.put("connected", false);
            conn.put("ts", timestamp);
            info.setConnection(conn);

            AppStorage.saveDeviceState(app, info);
        } catch (JSONException je) {
            Logger2.error(je.toString());
        }

        // check if reachable locally
        Device device = AppStorage.getThing(app, udid);
        // With no stored device, the listener is never notified, even though the disconnected
        // connection has already been saved.
        if (device == null) return; // a device no longer stored (removed while still subscribed)

        if (!viaMesh && getLanIp(device) != null)
            info.reachable = true;

        if (reachabilityListeners.containsKey(udid)) {
            ReachabilityListener listener = reachabilityListeners.get(udid);
            if (listener != null)
                listener.onReachable(udid, info.reachable);
        }
    }

    /**
     * Saves the state before marking it local, so the local flag is applied to the object passed
     * to the listener.
     */
    @Override
    public void notifyStateChanged(final String udid, final DeviceState state, final String source) {
        AppStorage.saveDeviceState(app, state);

        if (source.equalsIgnoreCase("wifi_direct")) {
            // update reachability
            state.markLocal(true);
        }

        if (stateListeners.containsKey(udid)) {
            StateListener listener = stateListeners.get(udid);
            if (listener != null)
                listener.onDeviceState(udid, state);
        }
    }

    /**
     * Requires a non-empty "mesh_id" in the JSON and a stored group for the meshId argument;
     * otherwise the message is dropped without reaching listeners. Only msgver 2 is processed, but
     * the listener is still notified for other versions.
     */
    @Override
    public void onMeshMessage(String meshId, JSONObject json) {
        int msgver = json.optInt("msgver", 0);

        String jmeshId = json.optString("mesh_id");

        if (jmeshId.isEmpty()) {
            return;
        }

        Group group = AppStorage.getGroup(app, meshId);
        if (group == null) {
            // group not present in db
            return;
        }

        if (msgver == 2) {
            // handle mesh status message
            long ts = json.optLong("ts", IACEApp.getInstance().getCurrentTimeMillis());

            JSONObject change = json.optJSONObject("change");
            if (change == null)
                return;

            JSONObject bridges = change.optJSONObject("bridges");
            JSONArray addedBridges = null, removedBridges = null;
            if (bridges != null) {
                addedBridges = bridges.optJSONArray("added");
                removedBridges = bridges.optJSONArray("removed");
            }

            // A bad entry stops the remaining bridge updates in this block, but the group is still
            // saved with the changes made so far.
            try {
                if (addedBridges != null) {
                    // for each bridge, add to group and mark connected
                    for (int i = 0; i < addedBridges.length(); i ++) {
                        String udid = addedBridges.getString(i);
                        group.addBridge(udid);
                        markConnected(udid, ts);
                    }
                }

                if (removedBridges != null) {
                    // for each bridge, remove from group and mark disconnected
                    for (int i = 0; i < removedBridges.length(); i ++) {
                        String udid = removedBridges.getString(i);
                        group.removeBridge(udid);
                        markDisconnected(udid, ts, true);
                    }
                }

            } catch (JSONException je) {
                Logger2.error(je.toString());
            }

            // The group is saved before the node loops, since node changes only touch connection
            // state, not group membership.
            AppStorage.saveGroup(app, group);

            JSONArray onlineNodes = null, offlineNodes = null;
            JSONObject nodes = change.optJSONObject("nodes");

            if (nodes != null) {
                onlineNodes = nodes.optJSONArray("online");
                offlineNodes = nodes.optJSONArray("offline");
            }

            // Online and offline nodes update only their connection state; offline ones are passed
            // as via-mesh, so a LAN IP does not mark them reachable.
            try {
                if (onlineNodes != null) {
                    for (int i = 0; i < onlineNodes.length(); i ++) {
                        String udid = onlineNodes.getString(i);
                        markConnected(udid, ts);
                    }
                }

                if (offlineNodes != null) {
                    for (int i = 0; i < offlineNodes.length(); i ++) {
                        String udid = offlineNodes.getString(i);
                        markDisconnected(udid, ts, true);
                    }
                }
            } catch (JSONException je) {
                Logger2.error(je.toString());
            }

        } else {
            Logger2.error("Mesh message version not supported");
        }

        if (messageListeners.containsKey(meshId)) {
            MessageListener listener = messageListeners.get(meshId);
            if (listener != null)
                listener.onMessage(meshId, json);
        }
    }

    /**
     * Replaces the whole stored state with the MQTT payload, saves it, then marks it local before
     * notifying listeners. Updates for udids with no stored state are dropped.
     */
    @Override
    public void onDeviceStateUpdate(String udid, JSONObject state, JSONObject diff) {
        // update device info
        DeviceState info = AppStorage.getThingInfo(app, udid);
        if (info == null) return; // a device no longer stored (removed while still subscribed)

        info.setState(state);

        AppStorage.saveDeviceState(app, info);
        info.markLocal(true);
        if (stateListeners.containsKey(udid)) {
            StateListener listener = stateListeners.get(udid);
            if (listener != null)
                listener.onDeviceState(udid, info);
        }

        if (modelListeners.containsKey(udid)) {
            ModelListener listener = modelListeners.get(udid);
            // The diff is read without a null check, and a diff without "modelId" yields an empty
            // string.
            if (listener != null)
                listener.onModelId(udid, diff.optString("modelId"));
        }
    }


    /**
     * Connected resubscribes every stored device. A lost connection reconnects only while a
     * network is connected, otherwise onInternetAvailable reconnects later. Other statuses do
     * nothing.
     */
    @Override
    public void onConnectionStatus(MqttClient.ConnectionStatus status) {
        switch (status) {
            case Connected:
                resubscribeDevices();
                break;
            case ConnectionLost:
                if (isNetworkConnected())
                    mqtt.connect();
                break;
        }
    }

    /**
     * Does nothing for unknown udids. On the device's own Wi-Fi network, it fetches state from the
     * DHCP-server host; otherwise it fetches from the cloud. Errors on both paths are only logged.
     */
    public void requestState(String udid) {
        final Device device = AppStorage.getThing(app,udid);

        if (device == null) {
            return;
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        String currentSsid = info.getSSID().replace("\"", "");
        if (currentSsid.equalsIgnoreCase(device.getSsid().toLowerCase())) {
            // Fetch state over wifi
            // get host from dhcp server
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            byte[] bytes = NetworkUtils.ipToBytes(dhcp.serverAddress);
            String host;
            try {
                host = InetAddress.getByAddress(bytes).getHostAddress();
            } catch (UnknownHostException e) {
                Logger2.logException(e);
                host = IACEApp.setting("device.host", "192.168.4.1");
            }
            LocalApi.fetchLocalState(host, device.getUserAccessToken(),
                    // success
                    response -> handleWifiDirectState(udid, response),
                    // error
                    error -> logNetworkError(error)
            );
        } else {
            // fetch state from the cloud
            ApiClient.fetchState(udid, userId,
                    // success
                    response -> handleCloudState(udid, response),
                    // error
                    error -> logFetchError(error)
            );
        }
    }

    /**
     * Fails at once when MQTT is absent or not connected, or when the stored state says the device
     * is unavailable. A udid with no stored state still gets an MQTT state request.
     */
    public void forceFetchState(String udid, final MqttClient.Callback callback) {
        if (mqtt == null || mqtt.getConnectionStatus() != MqttClient.ConnectionStatus.Connected) {
            // mqtt not connected
            Logger2.warn("Force fetch failed because mqtt client not initialized or not connected");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        } else {
            // check if device is available
            DeviceState state = AppStorage.getThingInfo(app, udid);
            if (state != null && !state.isAvailable()) {
                // device is offline
                if (callback != null)
                    callback.onFailure();
                return;
            }
            mqtt.requestDeviceState(udid, callback);
        }

    }

    /**
     * onSuccess receives the state after the command has been merged and saved. LAN sends and
     * successful MQTT publishes never call either method.
     */
    public interface ResultCallback {
        void onSuccess(DeviceState state);
        void onFailure();
    }
}

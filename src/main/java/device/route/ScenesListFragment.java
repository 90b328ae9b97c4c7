/*
 * Sends datagrams on one background executor through a lazily opened UDP socket, and a daemon
 * thread tied to that socket reads the replies. Replies are parsed off the main thread, then
 * onAnswer runs on the main thread, stores the IP and replaces the stored state before calling the
 * listener. The four public send methods differ only in the message they build. stopDiscovery
 * closes the socket, and the next send opens a new one with its own reader.
 */
package device.route;

import android.os.Handler;
import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger2;

/**
 * LAN client: JSON datagrams to devices on the local network (UDP port setting "lan.port").
 * Devices answer with {"udid","state","ts"}; the answer's sender address is stored as the
 * device's LAN IP and the state is reported to the listener.
 */
public class ScenesListFragment {

    public interface LanListener {
        void notifyStateChanged(String udid, DeviceState state, String source);
    }

    /**
     * Longer datagrams are truncated to this size.
     */
    private static final int BUFFER_SIZE = 4096;

    private final IACEApp app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs sends in call order and keeps them off the caller's thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private LanListener lanListener;
    private DatagramSocket socket;

    public ScenesListFragment(IACEApp app) {
        this.app = app;
    }

    public void setLanListener(LanListener listener) {
        lanListener = listener;
    }

    private static int port() {
        return Integer.parseInt(IACEApp.setting("lan.port", "4210"));
    }

    /** The socket, opened on first use together with the thread that reads the answers. */
    private synchronized DatagramSocket socket() throws IOException {
        // Synchronized with stopDiscovery, so a close and a reopen cannot interleave; a closed
        // socket is replaced.
        if (socket == null || socket.isClosed()) {
            final DatagramSocket s = new DatagramSocket();
            s.setBroadcast(true);
            socket = s;
            // The reader gets this socket rather than the field, so it ends when this socket
            // closes, even after the field points to a newer one.
            Thread receiver = new Thread(() -> receive(s), "lan-receiver");
            receiver.setDaemon(true);
            receiver.start();
        }
        return socket;
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Closing the socket makes receive throw, and the loop ends at the next check without
        // logging that exception.
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                // Only the received length is decoded, because the shared buffer may still hold
                // bytes from a longer earlier datagram.
                JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String ip = packet.getAddress().getHostAddress();
                mainHandler.post(() -> onAnswer(ip, json));
            } catch (IOException e) {
                if (!s.isClosed())
                    Logger2.warn("LAN receive failed: %s", e);
            } catch (JSONException e) {
                Logger2.warn("Bad LAN datagram: %s", e);
            }
        }
    }

    private void onAnswer(String ip, JSONObject json) {
        String udid = json.optString("udid");
        JSONObject newState = json.optJSONObject("state");
        // Replies without a udid or a state object are ignored.
        if (udid.isEmpty() || newState == null)
            return;
        // The IP is saved before the state is handled, so it is kept even if the state step fails.
        AppStorage.saveThingIp(app, udid, ip, app.getCurrentTime());
        try {
            DeviceState state = AppStorage.getThingInfo(app, udid);
            if (state == null)
                state = DeviceState.forUdid(udid);
            // The reply's "ts" is used when it is present; otherwise the app's current time in
            // milliseconds.
            newState.put("ts", json.optLong("ts", app.getCurrentTimeMillis()));
            state.setState(newState);
            if (lanListener != null)
                lanListener.notifyStateChanged(udid, state, "lan");
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    private void send(final String address, final JSONObject message) {
        sender.execute(() -> {
            try {
                byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
                // Any send may open the socket, so the reader is running before a reply can
                // arrive.
                socket().send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port()));
            } catch (IOException e) {
                Logger2.warn("LAN send to %s failed: %s", address, e);
            }
        });
    }

    /** Hello to a device; it answers with its state. */
    public void sendMessage(String udid, String ip, String sessionId, String key) {
        try {
            send(ip, new JSONObject().put("type", "hello").put("udid", udid).put("session", sessionId).put("key", key));
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /** The command goes to every bridge of the mesh. */
    public void sendMeshCommand(String meshId, List<String> ips, String udid, String uat, JSONObject cmd, String key) {
        try {
            JSONObject message = new JSONObject().put("type", "mesh").put("mesh_id", meshId).put("udid", udid)
                    .put("uat", uat).put("key", key).put("cmd", cmd);
            // The same message goes to each IP; an empty list sends nothing.
            for (String ip : ips)
                send(ip, message);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    public void sendLocal(String ip, String udid, String uat, JSONObject cmd, String password) {
        try {
            send(ip, new JSONObject().put("type", "cmd").put("udid", udid).put("uat", uat).put("password", password).put("cmd", cmd));
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    public void broadcastToRoom(String roomId, JSONObject cmd) {
        try {
            // By default the datagram goes to the limited broadcast address, which the socket
            // allows through setBroadcast.
            send(IACEApp.setting("lan.broadcast", "255.255.255.255"), new JSONObject().put("type", "room").put("room_id", roomId).put("cmd", cmd));
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /** Closes the socket: answers are no longer read until the next send. */
    public synchronized void stopDiscovery() {
        if (socket != null)
            socket.close();
    }

    public void release() {
        stopDiscovery();
        lanListener = null;
        // Sends already queued still run, but the executor rejects any send after this point.
        sender.shutdown();
    }
}

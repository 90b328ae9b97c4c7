// Stand-in for ESP-Touch's EsptouchTask (not served by Maven Central): only the members this app calls.
package com.espressif.iot.esptouch;

import android.content.Context;

import com.galvoza.IACEApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.Logger2;

/**
 * Instead of SmartConfig's length-coded packets, this stand-in sends the credentials as one UDP datagram,
 * {"ssid":"Home","bssid":"aabbccddeeff","password":"secret"} (bssid: the router's, 12 lower-case hex digits),
 * every 500 ms to setting esptouch.broadcast (255.255.255.255), port esptouch.port (18266). A device in pairing
 * mode answers to the sender's address and port with {"mac":"a1b2c3d4e5f6"}; the answer's source address is the
 * device's IP. Repeated answers count once. It stops after the expected count or esptouch.timeout ms (45000),
 * or when its thread is interrupted (result: cancelled).
 */
public class EsptouchTask implements IEsptouchTask {
    private final String ssid;
    private final String bssid;
    private final String password;
    private boolean broadcast = true;
    private IEsptouchListener listener;

    public EsptouchTask(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        this.ssid = new String(ssid, StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte b : bssid) hex.append(String.format("%02x", b));
        this.bssid = hex.toString();
        this.password = new String(password, StandardCharsets.UTF_8);
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        int expected = expectTaskResultCount <= 0 ? Integer.MAX_VALUE : expectTaskResultCount;
        List<IEsptouchResult> results = new ArrayList<>();
        Set<String> macs = new HashSet<>();
        long deadline = System.currentTimeMillis() + Long.parseLong(IACEApp.setting("esptouch.timeout", "45000"));
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(broadcast);
            socket.setSoTimeout(100);
            byte[] request = new JSONObject().put("ssid", ssid).put("bssid", bssid).put("password", password)
                    .toString().getBytes(StandardCharsets.UTF_8);
            DatagramPacket out = new DatagramPacket(request, request.length,
                    InetAddress.getByName(IACEApp.setting("esptouch.broadcast", "255.255.255.255")),
                    Integer.parseInt(IACEApp.setting("esptouch.port", "18266")));
            byte[] buffer = new byte[512];
            long nextSend = 0;
            while (macs.size() < expected && System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()) {
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(out);
                    nextSend = System.currentTimeMillis() + 500;
                }
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                String mac;
                try {
                    socket.receive(in);
                    mac = new JSONObject(new String(buffer, 0, in.getLength(), StandardCharsets.UTF_8)).optString("mac");
                } catch (SocketTimeoutException | JSONException e) {
                    continue;
                }
                if (mac.isEmpty() || !macs.add(mac)) continue;
                IEsptouchResult result = new IEsptouchResult(true, false, mac, in.getAddress());
                results.add(result);
                if (listener != null) listener.onEsptouchResultAdded(result);
            }
        } catch (IOException | JSONException e) {
            Logger2.error(e);
        }
        if (Thread.currentThread().isInterrupted()) {
            results.clear();
            results.add(new IEsptouchResult(false, true, null, null));
        } else if (results.isEmpty()) {
            results.add(new IEsptouchResult(false, false, null, null));
        }
        return results;
    }
}

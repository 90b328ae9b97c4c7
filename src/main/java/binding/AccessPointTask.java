/*
 * Joins a stored device's access point, waits until the phone holds a lease on it, then hands the
 * device's host address to a subclass. start() adds and enables the network, and poll() then
 * reschedules itself on the main looper until it sees the device's network or gives up. One
 * StatusListener gets 0 with the SSID, 1 with the host, and then whatever finish() reports.
 * finish() always calls stop() before reporting, so the polling and the added network are gone
 * first.
 */
package binding;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;

import java.net.InetAddress;
import java.net.UnknownHostException;

import util.NetworkUtils;

/**
 * Below Android Q: joins a stored thing's access point (polled every 500 ms, at most 60 s), then
 * works with the device at the access point's DHCP server address.
 */
public abstract class AccessPointTask {
    protected final Device thing;
    protected StatusListener listener;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no network is held. addNetwork also returns -1 on failure, and stop() then skips
     * the removal.
     */
    private int networkId = -1;
    private int ticks;

    protected AccessPointTask(Context context, String udid) {
        thing = AppStorage.getThing(context, udid);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void start(StatusListener listener) {
        this.listener = listener;
        listener.onStatus(0, thing.getSsid());
        networkId = wifiManager.addNetwork(NetworkUtils.createWifiConfiguration(thing.getSsid(), thing.getPassword(), "WPA", thing.isDirectControlSupported()));
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            finish(4, "Unable to join " + thing.getSsid());
            return;
        }
        handler.post(this::poll);
    }

    private void poll() {
        int server = wifiManager.getDhcpInfo().serverAddress;
        // Both checks are needed. A serverAddress of 0 means there is no DHCP lease yet, and
        // getSSID() returns the name in double quotes, so the quotes are stripped before
        // comparing.
        if (server != 0 && wifiManager.getConnectionInfo().getSSID().replace("\"", "").equals(thing.getSsid())) {
            String host;
            try {
                host = InetAddress.getByAddress(NetworkUtils.ipToBytes(server)).getHostAddress();
            } catch (UnknownHostException e) {
                host = IACEApp.setting("device.host", "192.168.4.1");
            }
            listener.onStatus(1, host);
            onJoined(host);
        } else if (++ticks > 120) {
            finish(4, "Timeout");
        } else {
            handler.postDelayed(this::poll, 500);
        }
    }

    /** Called on the main thread once the access point is joined; the work ends with finish. */
    protected abstract void onJoined(String host);

    /** Leaves the access point, then reports. */
    protected void finish(int status, String text) {
        stop();
        listener.onStatus(status, text);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (networkId != -1)
            wifiManager.removeNetwork(networkId);
        networkId = -1;
    }
}

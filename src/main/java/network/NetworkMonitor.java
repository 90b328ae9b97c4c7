/*
 * Wraps ConnectivityManager: setOnChangeListener reports the current state at once and then
 * registers this object for networks with internet capability, whose callbacks report each change.
 * stop unregisters it and clears the listener.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

/**
 * Tells its listener whether the phone has a usable network: at once, then on every change.
 */
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    public interface OnChangeListener {
        void onChange(boolean isOnline);
    }

    private final ConnectivityManager manager;
    /**
     * volatile so a change made by setOnChangeListener or stop is seen by the network callbacks,
     * which may run on another thread.
     */
    private volatile OnChangeListener listener;

    public NetworkMonitor(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean isOnline() {
        // Online means an active network exists and is connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
        // The listener hears the current state before any callback arrives, so it needn't wait for
        // a change.
        listener.onChange(isOnline());
        manager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), this);
    }

    @Override
    public void onAvailable(Network network) {
        OnChangeListener current = listener;
        if (current != null) {
            current.onChange(true);
        }
    }

    @Override
    public void onLost(Network network) {
        // Losing one network doesn't mean offline, since another may still be active, so the state
        // is checked again.
        OnChangeListener current = listener;
        if (current != null) {
            current.onChange(isOnline());
        }
    }

    public void stop() {
        // Unregisters only once a listener has been set, that is after setOnChangeListener ran.
        if (listener != null) {
            manager.unregisterNetworkCallback(this);
            listener = null;
        }
    }
}

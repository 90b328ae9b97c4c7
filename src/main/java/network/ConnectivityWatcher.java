package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

/**
 * Reports whether a network with internet is usable: once at start, then on each change.
 */
public class ConnectivityWatcher {
    public interface Listener {
        void onReadyChanged(boolean ready);
    }

    private final ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback callback;

    public ConnectivityWatcher(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startWatching(Listener listener) {
        stopWatching();
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        listener.onReadyChanged(active != null && active.isConnected());
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onReadyChanged(true);
            }

            @Override
            public void onLost(Network network) {
                listener.onReadyChanged(false);
            }
        };
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
    }

    public void stopWatching() {
        if (callback != null)
            connectivityManager.unregisterNetworkCallback(callback);
        callback = null;
    }
}

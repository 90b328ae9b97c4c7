/*
 * Runs as a foreground service that deletes, on a background thread, the saved Wi-Fi
 * configurations whose SSID contains a stored device's ssid. A successful removal clears that
 * device's stored network info, and a refused one records the network id. Afterwards the service
 * leaves the foreground and stops itself.
 */
package com.galvoza.smartthings.wifi.service;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.util.List;

import logging.Logger2;

/**
 * Finishes the removal of saved Wi-Fi networks of the user's devices (the devices' own access
 * points) after the dashboard that started it is gone. A failed removal keeps the network id in
 * the stored network info, as the dashboard does.
 */
public class WifiRemoveForegroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted first, because a service started in the foreground must call
        // startForeground soon after it starts.
        startForeground(1, new NotificationCompat.Builder(this, IACEApp.NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.app_logo).setContentTitle(getString(R.string.app_name)).build());
        new Thread(this::removeNetworks).start();
        // If the process is killed, the service is not restarted and the removal is not retried.
        return START_NOT_STICKY;
    }

    private void removeNetworks() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            for (Device device : AppStorage.getAllThings(this)) {
                String ssid = device.getSsid();
                // A device is skipped when the configured-network list is null or the device has
                // no ssid.
                if (networks == null || ssid == null || ssid.isEmpty()) continue;
                for (WifiConfiguration network : networks) {
                    // Matching by containment lets the device ssid match the stored SSID, which is
                    // usually wrapped in double quotes.
                    if (!network.SSID.contains(ssid)) continue;
                    if (wifiManager.removeNetwork(network.networkId)) {
                        AppStorage.removeNetworkInfo(this, device.getUdid());
                    } else {
                        AppStorage.saveNetworkInfo(this, device.getUdid(), network.networkId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop for the remaining devices, but the service still stops
            // below.
            Logger2.logException(e);
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Base class for screens that need a Wi-Fi scan: a subclass calls requestScan and overrides
 * onScanFinished to receive a result code and results. requestScan checks location permission,
 * location service and Wi-Fi, and reports a negative code at once if one is missing. Otherwise it
 * starts a scan, and a main-looper handler starts one more after a second. The scan-results
 * receiver reports code 0 once both scans have started. onScanFinished unregisters the receiver
 * and resets the counters, so overrides that skip super leave them set.
 */
package com.galvoza.smartthings.wifi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvoza.base.LocationPermissionActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class WifiScanActivity extends LocationPermissionActivity {
    /**
     * Counts scans started per request, not scans completed.
     */
    private final int maxScanCount = 2;
    private final int scanIntervalMs = 1000;

    private WifiManager wifiManager;
    private ScanResultReceiver scanReceiver;
    private ScanHandler scanHandler;
    private int scanCount = 0;
    private boolean scanInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        scanHandler = new ScanHandler(this);
        scanReceiver = new ScanResultReceiver();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onPause(){
        // Pending message 0 means a retry was queued, so state is reset for a fresh request.
        // Without one, scanInProgress stays true while results are awaited.
        if (scanHandler.hasMessages(0)){
            scanCount = 0;
            scanInProgress = false;
        }
        scanHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onStop(){
        scanReceiver.unregister();
        scanHandler.removeCallbacksAndMessages(null);
        scanCount = 0;
        scanInProgress = false;
        super.onStop();
    }

    private void performScan(){
        scanInProgress = true;
        scanReceiver.register();
        // If the scan cannot start, code -14 is reported. On API 26 and above the last cached
        // results go with it; below that, null.
        if (!wifiManager.startScan()){
            scanCount = 0;
            scanInProgress = false;
            // -14: scan could not be started
            if (Build.VERSION.SDK_INT >= 26)
                onScanFinished(-14, wifiManager.getScanResults());
            else
                onScanFinished(-14, null);
        }
        else {
            // The count rises only when a scan starts: the first scan makes 1 and the delayed
            // retry makes 2, after which handleMessage queues nothing more.
            scanCount++;
            scanHandler.sendEmptyMessageDelayed(0, scanIntervalMs);
        }
    }

    protected void onScanFinished(int code, List<ScanResult> results){
        scanReceiver.unregister();
        scanHandler.removeCallbacksAndMessages(null);
        scanCount = 0;
        scanInProgress = false;
    }

    public void requestScan(){
        // Calls are ignored while a request runs. Codes -10 (no permission), -11 (location off)
        // and -13 (Wi-Fi off) end the request without scanning.
        if (scanInProgress) return;
        if (!hasLocationPermission()){
            onScanFinished(-10, null);
            return;
        }
        if (!isLocationServiceEnabled()){
            onScanFinished(-11, null);
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            onScanFinished(-13, null);
            return;
        }
        performScan();
    }

    private static class ScanHandler extends Handler {

        private WeakReference<WifiScanActivity> activity;

        ScanHandler(WifiScanActivity wifiScanActivity){
            super(Looper.getMainLooper());
            activity = new WeakReference<>(wifiScanActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            WifiScanActivity scanActivity = activity.get();
            if (scanActivity.scanCount < scanActivity.maxScanCount){
                scanActivity.performScan();
            }
        }
    }

    private class ScanResultReceiver extends BroadcastReceiver{

        private boolean registered;

        public void register(){
            // The flag makes repeated calls a no-op, so each performScan can call register.
            if (!registered){
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregister(){
            if (registered){
                try {
                    unregisterReceiver(this);
                } catch (IllegalArgumentException ignored){}
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts after the first scan are ignored. For example, scan one starts (count 1)
            // and its results are dropped, then the handler starts scan two (count 2) and the next
            // broadcast reports code 0.
            if (scanCount >= maxScanCount) {
                onScanFinished(0, wifiManager.getScanResults());
            }
        }
    }
}

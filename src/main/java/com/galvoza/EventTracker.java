/*
 * Formats analytics events as one log line each. track() writes "event", then the event name, then
 * each value, separated by spaces. Every named method forwards a fixed event name together with
 * its arguments. No state is kept between calls, so the methods can be called in any order.
 */
package com.galvoza;

import logging.Logger2;

/**
 * The app's analytics events: each one is written to the log with its values.
 */
public class EventTracker {

    /**
     * With no values the line is just "event name". A null value appears as "null" through
     * StringBuilder.append(Object). For example, track("wifi_quality", "u1", "a7", 3, 6, 2, -60)
     * logs "event wifi_quality u1 a7 3 6 2 -60".
     */
    public void track(String event, Object... values) {
        StringBuilder line = new StringBuilder("event ").append(event);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        Logger2.info(line.toString());
    }

    /**
     * The Wi-Fi connection events log the SSID first, then user and key, in that order.
     */
    public void trackConnectionFailed(String ssid, String user, String key) {
        track("connection_failed", ssid, user, key);
    }

    public void trackConnectionSucceeded(String ssid, String user, String key) {
        track("connection_succeeded", ssid, user, key);
    }

    public void trackEnableNetworkFailed(String ssid, String user, String key) {
        track("enable_network_failed", ssid, user, key);
    }

    public void trackForcedDisconnect(String ssid, String user, String key) {
        track("forced_disconnect", ssid, user, key);
    }

    /**
     * Unlike its neighbours, this one logs a udid in the first place rather than an SSID.
     */
    public void trackWifiConfigFailed(String udid, String user, String key) {
        track("wifi_config_failed", udid, user, key);
    }

    // Binding a device: (udid, user, key)
    public void logDeviceInfoRequested(String udid, String user, String key) {
        track("device_info_requested", udid, user, key);
    }

    public void logDeviceInfoReceived(String udid, String user, String key) {
        track("device_info_received", udid, user, key);
    }

    public void logDeviceInfoFailed(String udid, String user, String key) {
        track("device_info_failed", udid, user, key);
    }

    public void logBindingStarted(String udid, String user, String key) {
        track("binding_started", udid, user, key);
    }

    public void logBindingSucceeded(String udid, String user, String key) {
        track("binding_succeeded", udid, user, key);
    }

    public void logBindingFailed(String udid, String user, String key) {
        track("binding_failed", udid, user, key);
    }

    public void logBindingNetworkLost(String udid, String user, String key) {
        track("binding_network_lost", udid, user, key);
    }

    /**
     * Here the third value is the attemptId, not a key.
     */
    public void trackBindSuccess(String udid, String user, String attemptId) {
        track("bind_success", udid, user, attemptId);
    }

    public void trackBindFailure(String udid, String user, String attemptId) {
        track("bind_failure", udid, user, attemptId);
    }

    // Quick connect: (user, attemptId ...)
    public void logQuickConnectStarted(String user, String attemptId) {
        track("quick_connect_started", user, attemptId);
    }

    public void logQuickConnectClosed(String user, String attemptId) {
        track("quick_connect_closed", user, attemptId);
    }

    public void logWifiNotNearby(String user, String attemptId) {
        track("wifi_not_nearby", user, attemptId);
    }

    public void logWifi5GhzOnly(String user, String attemptId) {
        track("wifi_5ghz_only", user, attemptId);
    }

    public void logNoDevicesFound(String user, String attemptId) {
        track("no_devices_found", user, attemptId);
    }

    public void logNoDevicesConfigured(String user, String attemptId) {
        track("no_devices_configured", user, attemptId);
    }

    /**
     * After user and attemptId, the four numbers are logged in the order level, channel,
     * sameChannelCount, rssi.
     */
    public void logWifiQuality(String user, String attemptId, int level, int channel, int sameChannelCount, int rssi) {
        track("wifi_quality", user, attemptId, level, channel, sameChannelCount, rssi);
    }

    /**
     * user comes before udid here, unlike the binding events, which start with the udid.
     */
    public void logDeviceConfigured(String user, String udid, String attemptId) {
        track("device_configured", user, udid, attemptId);
    }
}

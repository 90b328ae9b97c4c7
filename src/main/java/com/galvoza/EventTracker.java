package com.galvoza;

import logging.Logger2;

/**
 * The app's analytics events: each one is written to the log with its values.
 */
public class EventTracker {

    public void track(String event, Object... values) {
        StringBuilder line = new StringBuilder("event ").append(event);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        Logger2.info(line.toString());
    }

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

    public void trackWifiConfigFailed(String udid, String user, String key) {
        track("wifi_config_failed", udid, user, key);
    }
}

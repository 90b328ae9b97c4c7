package com.galvoza.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.Broker;
import standin.cloud.CloudServer;
import standin.device.DeviceServer;

/**
 * The start: the MQTT broker, the cloud and a device stand-in on 127.0.0.1, the app's settings
 * pointed at them, then the app from its launcher under Robolectric (LaunchApp).
 */
public final class AppLauncher {
    public static void main(String[] args) throws Exception {
        Broker broker = Broker.start();
        CloudServer cloud = new CloudServer(broker.url());
        cloud.start();
        DeviceServer device = new DeviceServer("1000000001", new org.json.JSONObject());
        device.connectMqtt(broker.url());
        System.setProperty("cloud.url", cloud.baseUrl());
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(device.startHttp()));
        System.out.println("[start] broker " + broker.url() + ", cloud " + cloud.baseUrl());
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println("[start] FAILED: " + f.getTrace());
        }
        // Robolectric leaves non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

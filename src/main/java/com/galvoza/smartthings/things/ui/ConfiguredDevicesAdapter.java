package com.galvoza.smartthings.things.ui;

import android.content.Context;

import com.galvoza.db.dbModels.Device;

import java.util.List;

import app.dashboard.AddDeviceAdapter;

/**
 * Read-only list of the devices quick connect has configured: name and icon, no selection.
 */
public class ConfiguredDevicesAdapter extends AddDeviceAdapter {

    public ConfiguredDevicesAdapter(List<Device> devices, Context context) {
        super(devices, context, udid -> { });
    }
}

package com.galvoza.smartthings.user.ui;

import android.os.Bundle;

import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Device;

import java.util.ArrayList;
import java.util.List;

import app.dashboard2.SharedDevicesFragment;

/**
 * Hosts the grid of devices other users shared with this one. Opened from the profile and from
 * the "device shared" notification (extras udid, sharingUserName, key).
 */
public class SharedDevicesActivity extends ConnectedBaseActivity {

    private SharedDevicesFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SharedDevicesFragment()).commit();
        }
    }

    public void attachFragment(SharedDevicesFragment fragment) {
        this.fragment = fragment;
    }

    public List<String> getSharedDeviceUdids() {
        List<String> udids = new ArrayList<>();
        for (Device device : AppStorage.getAllThings(this)) {
            if (!device.isPrimaryUser()) udids.add(device.getUdid());
        }
        return udids;
    }
}

/*
 * Loads the device named by the intent, builds a two-view screen in code with its firmware and an
 * update button, and on a tap sends the ota command through the connection manager. The button is
 * disabled and relabelled while the command is out. Only a failure re-enables it, so after a
 * success the screen stays in the updating state.
 */
package com.galvoza.smartthings.things.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import device.route.DeviceRouter;
import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firmware update of the device in extra "udid": shows its firmware and sends it the update
 * command {"ota":1}.
 */
public class ThingUpdateActivity extends ConnectedBaseActivity {

    private Device device;
    private Button updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String udid = getIntent().getStringExtra("udid");
        // A missing extra or an unknown udid leaves device null; the activity then shows an error
        // and finishes, and the return keeps the rest of onCreate from running.
        device = udid == null ? null : AppStorage.getThing(this, udid);
        if (device == null) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        setTitle(device.getDisplayName());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView version = new TextView(this);
        version.setText(getString(R.string.fragment_user_profile_version_tv, device.getFirmware()));
        updateButton = new Button(this);
        updateButton.setText(R.string.firmware_update);
        updateButton.setOnClickListener(v -> startUpdate());
        root.addView(version);
        root.addView(updateButton);
        setContentView(root);
    }

    private void startUpdate() {
        JSONObject command = new JSONObject();
        try {
            // put declares JSONException, so the catch is required; if it fires, nothing is sent
            // and the button stays as it was.
            command.put("ota", 1);
        } catch (JSONException e) {
            Logger2.logException(e);
            return;
        }
        // Disabling the button first keeps repeated taps from sending the command again while one
        // is out.
        updateButton.setEnabled(false);
        updateButton.setText(R.string.app_updating_action_txt);
        IACEApp app = IACEApp.getInstance();
        app.getConnectionManager().sendCommand(device, command, app.getCurrentTimeMillis(), new DeviceRouter.ResultCallback() {
            // Success changes nothing, so the button keeps its updating label and stays disabled.
            @Override
            public void onSuccess(DeviceState state) {
            }

            @Override
            public void onFailure() {
                // The button is restored on the main thread so another attempt can be made.
                runOnUiThread(() -> {
                    showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                    updateButton.setEnabled(true);
                    updateButton.setText(R.string.firmware_update);
                });
            }
        });
    }
}

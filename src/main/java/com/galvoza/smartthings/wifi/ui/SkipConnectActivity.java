/*
 * Starts a connection to the device named by the "udid" extra as soon as the screen opens, with no
 * credential form, and sends the user on by outcome. A missing bundle or udid goes back to Wi-Fi
 * setup. If the start call fails, the screen shows error E001, and the base-class failure callback
 * shows E002. Success opens the connected-device screen.
 */
package com.galvoza.smartthings.wifi.ui;

import app.ui.Navigator;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galvoza.base.ThingConnectActivity;
import com.rrkabel.smart.R;

public class SkipConnectActivity extends ThingConnectActivity {
    private String udid;
    private String attemptId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b == null) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            // The bundle was never read here, so udid is still null when setup opens.
            Navigator.openThingWifiSetup(this, udid, null);
            finish();
            return;
        }
        udid = b.getString("udid");
        if (udid == null || udid.isEmpty()) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            Navigator.openThingWifiSetup(this, udid, null);
            finish();
            return;
        }
        // Defaults to an empty string and is passed on only by the E002 retry; the E001 path
        // passes null instead.
        attemptId = b.getString("attemptId", "");
        // A false return means the connection could not be started. The activity stays open behind
        // the dialog, and OK opens Wi-Fi setup.
        if (!startConnection(udid, false)){
            showWifiErrorDialog("E001", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openThingWifiSetup(SkipConnectActivity.this, udid, null);
                }
            });
        }
    }

    @Override
    protected void onStop(){
        stopStateHandler();
        super.onStop();
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        showWifiErrorDialog("E002", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openThingWifiSetup(SkipConnectActivity.this, udid, attemptId);
            }
        });
    }

    @Override
    protected void onConnectionSucceeded() {
        super.onConnectionSucceeded();
        showToast(R.string.app_device_wifi_dc_success, Toast.LENGTH_LONG);
        // Uses the udid of the thing held by the base class, not the extra, together with the
        // network id and host address it reports.
        Navigator.openConnectedThing(this, getThing().getUdid(), getNetworkId(), getHostAddress());
        finish();
    }

}

package com.galvoza.smartthings.things.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.smartthings.user.ui.wifiMesh.DeviceSelectAdapter;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;
import logging.Logger2;
import api.ApiClient;

/**
 * Makes a group (extra "udid") of this device and the devices the user picks, named by the user. The
 * devices offered are those GroupSettingsFragment lets join a group of this device.
 */
public class GroupingActivity extends ConnectedBaseActivity {

    private String udid;
    private EditText nameEdit;
    private TextInputLayout nameInputLayout;
    private DeviceSelectAdapter deviceAdapter;
    private IconButton createButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouping);
        udid = getIntent().getStringExtra("udid");
        nameEdit = findViewById(R.id.activity_grouping_name_edittext);
        nameInputLayout = findViewById(R.id.activity_grouping_name_textIL);
        createButton = findViewById(R.id.activity_grouping_create_btn);
        RecyclerView devicesRecycler = findViewById(R.id.activity_grouping_devices_recycler);
        devicesRecycler.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceSelectAdapter(this, loadCandidateDevices());
        devicesRecycler.setAdapter(deviceAdapter);
        findViewById(R.id.activity_grouping_back_btn).setOnClickListener(v -> finish());
        createButton.setOnClickListener(this::onCreateClicked);
    }

    /**
     * The user's other devices that are not shared with them, have version "2" and a type compatible
     * with this device's.
     */
    private List<Device> loadCandidateDevices() {
        List<Device> devices = new ArrayList<>();
        int[] compatible = Device.getCompatibleTypes(AppStorage.getThing(this, udid).getType());
        for (Device d : AppStorage.getAllThings(this)) {
            if (d.getUdid().equals(udid) || !d.isPrimaryUser() || !d.getLibraryVersion().equalsIgnoreCase("2") || compatible == null) {
                continue;
            }
            for (int type : compatible) {
                if (type == d.getType()) {
                    devices.add(d);
                    break;
                }
            }
        }
        return devices;
    }

    /**
     * The name, trimmed, must be 3 to 15 characters long.
     */
    private void onCreateClicked(View v) {
        String name = nameEdit.getText().toString().trim();
        if (name.length() < 3 || name.length() > 15) {
            nameEdit.requestFocus();
            nameInputLayout.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }
        JSONArray udids = new JSONArray().put(udid);
        for (String picked : deviceAdapter.getSelectedDevices()) {
            udids.put(picked);
        }
        // The button stays disabled until the response or error callback runs.
        createButton.setEnabled(false);
        createButton.setText(R.string.grouping_creating_btn_txt);
        ApiClient.createGroup(getSessionToken(), name, udids, resp -> onGroupCreated(udids, resp), this::onCreateError);
    }

    /**
     * The group and its members are stored; home opens afresh (showing the group) with the group's
     * dashboard over it.
     */
    private void onGroupCreated(JSONArray udids, String resp) {
        try {
            DeviceGroupModel group = new DeviceGroupModel(new JSONObject(resp));
            AppStorage.upsertGroupModel(this, group);
            AppStorage.addThingUdids(this, group.getId(), udids);
            Navigator.openHome(this);
            Navigator.openGroup(this, group.getId());
            finish();
        } catch (JSONException e) {
            onCreateError(e);
        }
    }

    /**
     * The cloud's refusal or an unreadable answer is logged. Re-enabling the button allows a retry.
     */
    private void onCreateError(Exception error) {
        Logger2.logException(error);
        createButton.setText(R.string.grouping_create_btn_txt);
        createButton.setEnabled(true);
    }
}

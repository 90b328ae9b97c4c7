/*
 * Lets the user name a new Wi-Fi mesh, pick eligible devices and create it through ApiClient, then
 * shows a 45-second countdown before going home. loadCandidateDevices fills the selection adapter
 * in onCreate, and onCreateClicked checks the name and selection before calling createMesh. On
 * success the returned Group is stored, its id is written onto each chosen device, and a
 * CountdownHandler starts ticking once per second while the mesh service polls the new mesh's
 * status. onDestroy stops both so no tick or poll outlives the screen.
 */
package com.galvoza.smartthings.user.ui.wifiMesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Group;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;
import logging.Logger2;
import api.ApiClient;

public class CreateMeshActivity extends ConnectedBaseActivity {

    private EditText meshNameEdit;
    private TextInputLayout nameInputLayout;
    private DeviceSelectAdapter deviceAdapter;
    private IconButton createButton;
    private RelativeLayout formLayout;
    private RelativeLayout progressContainer;
    private TextView countdownText;
    /**
     * Created only after a successful create response, so it is null until then; onDestroy checks
     * for null before stopping it.
     */
    private CountdownHandler countdownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_mesh);

        meshNameEdit = findViewById(R.id.mesh_name_edittext);
        progressContainer = findViewById(R.id.activity_mesh_dash_progress_cv);
        formLayout = findViewById(R.id.activity_create_mesh_RL);
        nameInputLayout = findViewById(R.id.mesh_name_edittext_textIL);
        createButton = findViewById(R.id.create_mesh_btn);
        RecyclerView devicesRecycler = findViewById(R.id.activity_create_mesh_type_recycler);
        devicesRecycler.setLayoutManager(new LinearLayoutManager(this));

        List<Device> devices = loadCandidateDevices();
        deviceAdapter = new DeviceSelectAdapter(this, devices);
        devicesRecycler.setAdapter(deviceAdapter);
        ImageView backBtn = findViewById(R.id.activity_create_mesh_back_btn);
        backBtn.setOnClickListener(v -> onBackClicked(v));

        createButton.setOnClickListener(v -> onCreateClicked(v));

        countdownText = findViewById(R.id.activity_create_mesh_countdown_txt);
    }

    @Override
    protected void onDestroy() {
        if (countdownHandler != null) {
            countdownHandler.stop();
        }
        super.onDestroy();
    }


    /**
     * Static and holding only a weak reference, so queued delayed messages do not keep a destroyed
     * activity reachable; each message is one second of the countdown.
     */
    private static class CountdownHandler extends Handler {

        private final WeakReference<CreateMeshActivity> activityRef;

        /**
         * Counts completed ticks; the screen shows 45 minus this value, so it reads 44 after the
         * first tick and 1 after the 44th.
         */
        private int elapsedSeconds;

        private final String meshId;

        CountdownHandler(CreateMeshActivity activity, String meshId) {
            this.activityRef = new WeakReference<>(activity);
            this.meshId = meshId;
            elapsedSeconds = 0;
        }

        private void updateCountdown(CreateMeshActivity activity) {
            activity.countdownText.setText(activity.
                    getString(R.string.creating_mesh_countdown_txt, 45 - elapsedSeconds));
        }

        private static void logResponse(String meshId, JSONObject response) {
            Logger2.debug(response.toString());
        }

        /**
         * Starts the countdown, ticking every second, and polls the mesh status.
         */
        public void start() {
            elapsedSeconds = 0;
            // Clears ticks left from an earlier start, so calling start twice does not run two
            // overlapping countdowns.
            removeCallbacksAndMessages(null);
            final CreateMeshActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The first tick arrives one second later; the countdown text does not change before
            // then.
            sendEmptyMessageDelayed(0, 1000);
            // Polling runs apart from the ticks; its responses only go to the debug log and do not
            // end the countdown early.
            IACEApp.getInstance().getMeshService().
                    pollMeshStatus(meshId, CountdownHandler::logResponse);
        }

        /**
         * Stops the countdown and removes all callbacks and messages from the handler.
         */
        public void stop() {
            removeCallbacksAndMessages(null);
            elapsedSeconds = 0;
            IACEApp.getInstance().getMeshService().stopPolling(meshId);
        }

        /**
         * Handles the countdown logic and updates the UI.
         *
         * @param msg The message to be handled.
         */
        @Override
        public void handleMessage(Message msg) {
            final CreateMeshActivity activity = activityRef.get();
            // The activity has been collected, so there is nothing to update; stopping also ends
            // the status polling for this mesh.
            if (activity == null) {
                // Host is gone; abandon any future work
                stop();
                return;
            }
            // The pre-increment means ticks 1 through 44 update the text and reschedule, and the
            // 45th tick, about 45 seconds after start, takes the finish branch.
            if (++elapsedSeconds < 45) {
                activity.runOnUiThread(() -> updateCountdown(activity));
                // Wait 1000 ms between updates
                sendEmptyMessageDelayed(0, 1000);
            } else {
                // Success is announced after the fixed wait, whatever polling returned; stop runs
                // before navigation so no tick or poll is left queued.
                activity.showToast(R.string.mesh_created_message_txt, Toast.LENGTH_LONG);
                stop();
                // Navigate to home screen
                Navigator.openHome(activity);
            }
        }
    }


    /**
     * Load available devices from the user context
     *
     * @return List of devices that can be used to create a mesh
     */
    private List<Device> loadCandidateDevices() {
        // A device qualifies only if its config version is "2" (any case), its internet SSID is
        // non-empty, it has no mesh id, it supports mesh, and its cached state says it is
        // available; an empty bound list is logged and gives an empty result.
        List<Device> devices = new ArrayList<>();
        List<Device> boundDevices = AppStorage.getAllThings(this);
        if (boundDevices.size() == 0) {
            // This should not happen since at least one device is already present
            Logger2.log("This should not happen since at least one device is already present");
            return devices;
        }
        for (Device d : boundDevices) {
            if (!d.getConfigVersion().equalsIgnoreCase("2") || d.getInternetSsid() == null || d.getInternetSsid().equals("")) {
                continue;
            }
            if (d.getMeshId() != null && !d.getMeshId().isEmpty()) {
                continue;
            }
            if (!d.isMeshSupported()) {
                continue;
            }
            // A device with no cached state record is skipped rather than treated as available.
            DeviceState info = AppStorage.getThingInfo(this, d.getUdid());
            if (info != null && info.isAvailable()) {
                devices.add(d);
            }
        }
        return devices;
    }


    private void onMeshCreateResponse(Set<String> udids, String resp) {
        try {
            // Re-enabled before parsing, so the user can retry whether or not the response parses.
            createButton.setEnabled(true);
            // Parse the JSON data
            JSONObject json = new JSONObject(resp);
            Group group = new Group(json);
            AppStorage.saveGroup(CreateMeshActivity.this, group);
            // Each selected device is reloaded, tagged with the new mesh id and saved, so it fails
            // the no-mesh filter the next time candidates are built.
            for (String udid : udids) {
                Device device = AppStorage.getThing(CreateMeshActivity.this, udid);
                device.setMeshId(group.getId());
                AppStorage.saveThing(CreateMeshActivity.this, device);
            }
            // Show progress bar with countdown text
            progressContainer.setVisibility(View.VISIBLE);
            formLayout.setVisibility(View.GONE);
            // The countdown is tied to the server-assigned mesh id, which polling and stop both
            // use.
            countdownHandler = new CountdownHandler(this, group.getId());
            countdownHandler.start();
        } catch (JSONException e) {
            createButton.setEnabled(true);
            Logger2.logException(e);
        }
    }

    /**
     * Only logs and re-enables the button; the form stays visible for another attempt.
     */
    private void onMeshCreateError(VolleyError error) {
        Logger2.logException(error);
        createButton.setEnabled(true);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Create a mesh with the entered name and the selected devices
     *
     * @param v the clicked view
     */
    private void onCreateClicked(View v) {
        String name = null;
        // After trimming, a name needs 3 to 15 characters; for example "  ab  " trims to "ab" and
        // is rejected, while "Home Mesh" passes.
        if (meshNameEdit.getText() == null) {
            nameInputLayout.setError(getString(R.string.mesh_name_required_err_txt));
            return;
        } else {
            name = meshNameEdit.getText().toString().trim();
            if (name.isEmpty() || name.length() < 3 || name.length() > 15) {
                meshNameEdit.requestFocus();
                nameInputLayout.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
                return;
            }
        }
        // Between 1 and 32 devices must be selected; outside that range an error dialog is shown
        // and nothing is sent.
        if (deviceAdapter.getSelectedDevices().size() == 0) {
            showErrorDialog(getString(R.string.app_error_dialog_title),
                    getString(R.string.create_mesh_no_device_selected_err_txt));
            return;
        }
        if (deviceAdapter.getSelectedDevices().size() > 32) {
            showErrorDialog(getString(R.string.app_error_dialog_title),
                    getString(R.string.create_mesh_max_devices_err_txt));
            return;
        }
        createMesh(name, deviceAdapter.getSelectedDevices());
    }


    public void createMesh(String name, Set<String> udids) {
        // The button stays disabled until the success or error callback runs, so repeated taps
        // cannot send a second create request while one is in flight.
        createButton.setEnabled(false);
        ApiClient.createMesh(getSessionToken(), name, new JSONArray(udids),
                resp -> onMeshCreateResponse(udids, resp),
                this::onMeshCreateError
        );
    }
}

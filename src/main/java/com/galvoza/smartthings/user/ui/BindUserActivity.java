/*
 * Binds a newly set-up device to the signed-in user under a chosen name and room. It sends the
 * request only while NetworkMonitor reports the phone online. onCreate reads the device extras and
 * checks them against the stored device record. The checks are strict only below API 29. Submit
 * validates the inputs and starts ReadyPollHandler, which checks the ready flag every 2 seconds
 * and calls bindDevice once it is true. A NoConnectionError restarts that polling. A successful
 * response is parsed into room and device records, which are saved before the app moves to the
 * device details or binding status screen. onDestroy cancels pending polls and stops the monitor.
 */
package com.galvoza.smartthings.user.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import app.ui.Navigator;
import api.ApiClient;
import network.NetworkMonitor;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BindUserActivity extends ConnectedBaseActivity{

    private static final String TAG = BindUserActivity.class.getSimpleName();
    private ReadyPollHandler pollHandler;
    private String udid;
    private String uat;
    private String modelId;
    /**
     * Taken from the "attemptId" extra, defaulting to "", and passed to event tracking and the
     * binding status screen.
     */
    private String attemptId;
    /**
     * Stored record for udid; it may be null on API 29 and above, and onBindResponse then builds
     * it from the server reply.
     */
    private Device device;

    private TextInputEditText deviceNameEdit;
    private LinearLayout selectRoomLayout;
    private RecyclerView roomGrid;
    private RoomAdapter roomAdapter;
    private Button submitButton;
    private String deviceName;
    private String selectedRoom;
    /**
     * Written only by the NetworkMonitor listener and read by ReadyPollHandler; it starts false,
     * so no request goes out until the monitor reports online.
     */
    private boolean ready;
    private NetworkMonitor networkMonitor;


    // Retries binding every 2 seconds until the network is reported available
    private static class ReadyPollHandler extends Handler {
        /**
         * A weak reference lets the activity be collected even while delayed messages are queued;
         * a cleared reference makes handleMessage return quietly.
         */
        WeakReference<BindUserActivity> activityRef;
        ReadyPollHandler(BindUserActivity activity){
            // Bound to the main looper so handleMessage runs on the UI thread, where it reads
            // activity fields and starts the request.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<BindUserActivity>(activity);
        }

        public void cancelPending(){
            // A null token removes every queued message and callback of this handler, stopping the
            // polling chain.
            removeCallbacksAndMessages(null);
        }
        @Override
        public void handleMessage(Message msg) {
            BindUserActivity activity = activityRef.get();
            if(activity == null){
                return;
            }
            // Once ready, one request is sent and polling stops; only onBindError with
            // NoConnectionError queues another check.
            if(activity.ready){
                activity.bindDevice();
            }else{
                sendEmptyMessageDelayed(0, 2000);
            }

        }
    }

    private void bindDevice(){
        ApiClient.bindDevice(getSessionToken(), udid, uat, selectedRoom,
                deviceName, modelId,
                response -> onBindResponse(response),
                error -> onBindError(error));
    }

    private void onBindResponse(String response){
        try {
            // Required keys are room_id, room_name, room_space, config, config_ver and ota, plus
            // type, model and ssid for a bridge; any missing key throws and goes to the catch
            // block.
            JSONObject json = new JSONObject(response);
            String roomId = json.getString("room_id");
            String roomName = json.getString("room_name");
            String roomSpace = json.getString("room_space");
            // A Room is built and saved only when AppStorage.getNotification returns null for this
            // room id.
            if(AppStorage.getNotification(getApplicationContext(), roomId) == null){
                Room room = new Room(roomId, roomName);
                room.setSpace(roomSpace);
                AppStorage.saveRoom(getApplicationContext(), room);
            }

            // When no stored record exists, the device is created from the same response JSON, and
            // the fields below then overwrite its values.
            if(device == null) { //info not found in db
                device = new Device(json);
            }
            device.setName(deviceName);
            device.setConfigFromJson(json.getJSONObject("config"));
            device.setConfigVersion(json.getString("config_ver"));

            device.setOtaSupported(json.getBoolean("ota"));
            // These two flags are optional in the response and default to false.
            device.setGroupTopicSupported(json.optBoolean("group_topic_supported", false));
            device.setGroupUdpBroadcastSupported(json.optBoolean("group_udp_broadcast_supported", false));
            // Marks the signed-in user as primary for this device, since this screen performs the
            // first binding.
            device.setPrimaryUser(true);
            device.setRoomId(roomId);
            if(device.isBridge()) {
                device.setType(json.getInt("type"));
                device.setModel(json.getString("model"));
                device.setSsid(json.getString("ssid"));
            }
            AppStorage.saveThing(this, device);
        } catch (JSONException e) {
            // On a parse failure, the submit button and room grid are unlocked again so the user
            // can retry by hand; nothing after the catch runs.
            Log.e(TAG, e.toString());
            showSnackbar(getString(R.string.app_server_error), Snackbar.LENGTH_LONG);
            submitButton.setEnabled(true);
            submitButton.setText(R.string.app_option_submit);
            roomAdapter.selectable = true;
            return;
        }
        // Devices without network info go to the binding status screen with the attempt id, which
        // leaves that screen to finish setup.
        if(device.hasNetworkInfo()) {
            Navigator.openThingDetails(BindUserActivity.this, device.getUdid());
        }else{
            Navigator.openBindingStatus(BindUserActivity.this, device.getUdid(), attemptId, true);
        }
        finish();
        IACEApp.getInstance().getEventTracker().trackBindSuccess(device.getUdid(),
                getSessionUser(), attemptId);
    }

    private void onBindError(VolleyError error){
        // A lost connection is not reported to the user; it re-queues a poll, which waits for
        // ready before sending again.
        if(error instanceof NoConnectionError){
            pollHandler.sendEmptyMessageDelayed(0, 2000);
            return;
        }
        // Any other error shows a dialog, unlocks the form for another try and records a failure.
        showSubtitleDialog(getString(R.string.error_binding_title));
        submitButton.setEnabled(true);
        submitButton.setText(R.string.app_option_submit);
        roomAdapter.selectable = true;
        IACEApp.getInstance().getEventTracker().trackBindFailure(udid, getSessionUser(), attemptId);

    }

    private void onSubmitClicked(View v){
        // Both a null editor text and an empty string count as a missing name and show the same
        // prompt.
        if(deviceNameEdit.getText() == null){
            showSubtitleDialog(getString(R.string.enter_device_name));
            return;
        }
        deviceName = deviceNameEdit.getText().toString();

        if(deviceName.length() == 0){
            showSubtitleDialog(getString(R.string.enter_device_name));
            return;
        }

        if(selectedRoom == null){
            showSubtitleDialog(getString(R.string.select_room_name));
            return;
        }

        // Locks the grid and button and starts polling instead of calling bindDevice directly, so
        // even when online the request leaves about 2 s later; for example, offline until t=5 s
        // gives checks at 2, 4 and 6 s, with the request at 6 s.
        roomAdapter.selectable = false;
        submitButton.setEnabled(false);
        submitButton.setText(R.string.activity_binduser_submitting_txt);
        pollHandler.sendEmptyMessageDelayed(0, 2000);

    }


    private void setReady(boolean ready){
        this.ready = ready;
    }

    public void setSelectedRoom(String id){
        this.selectedRoom = id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request code 2 with a non-null Intent the same way as AddToRoomActivity, and
        // also reveals the room-selection layout when the grid is built here for the first time.
        if (requestCode == 2
                && data != null){
            selectedRoom = data.getStringExtra("SEL_ROOM");
            List<Room> rooms = AppStorage.getAllRooms(this);
            if(rooms.isEmpty()){
                Navigator.openCreateRoom(BindUserActivity.this);
            }else{
                if(roomAdapter == null){
                    roomGrid.setVisibility(View.VISIBLE);
                    selectRoomLayout.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                    roomGrid.setLayoutManager(new GridLayoutManager(this, 2));
                    roomAdapter = new RoomAdapter(this, rooms, new RoomAdapter.OnRoomSelectedListener() {
                        @Override
                        public void onRoomSelected(String roomId) {
                            BindUserActivity.this.setSelectedRoom(roomId);
                        }
                    });
                    roomGrid.setAdapter(roomAdapter);
                }
                roomAdapter.setRooms(rooms);
                roomAdapter.setSelected(selectedRoom);
            }

        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        // udid and uat may be null if the extras lack them; modelId defaults to null and attemptId
        // to "".
        udid = bundle.getString("udid");
        uat = bundle.getString("uat");
        modelId = bundle.getString("modelId", null);
        attemptId = bundle.getString("attemptId", "");
        device = AppStorage.getThing(this, udid);
        // From API 29 a missing stored device or modelId is only logged; below 29 both the stored
        // device and, for a bridge, the modelId are required.
        if(Build.VERSION.SDK_INT >= 29){
            if(modelId == null || modelId.isEmpty()){
                Log.d(TAG, "Not a bridge device");
            }

        }else {
            if(device == null ){
                showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                finish();
                return;
            }
            if (device.isBridge() && modelId == null) {
                Log.e(TAG, "Model Id not captured");
                showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                finish();
                return;
            }else{
                // A missing or empty uat falls back to the token kept in the stored device record.
                if(uat == null || uat.equals("")){
                    uat = device.getUserAccessToken();
                }
            }

        }
        setContentView(R.layout.activity_bind_user);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        deviceNameEdit = this.findViewById(R.id.activity_bind_user_appbar_devicename_edittext);
        if(device != null){
            // Prefills the name from the stored record; a new device starts with an empty field.
            deviceNameEdit.setText(device.getDisplayName());
        }

        List<Room> rooms = AppStorage.getAllRooms(this);
        roomGrid = findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        selectRoomLayout = findViewById(R.id.activity_bind_user_select_room_or_linearLayout);
        submitButton = findViewById(R.id.activity_bind_user_submit_button);
        if(rooms.isEmpty()){
            Navigator.openCreateRoom(BindUserActivity.this);
        }else {
            roomGrid.setLayoutManager(new GridLayoutManager(this, 2));
            roomAdapter = new RoomAdapter(this, rooms, new RoomAdapter.OnRoomSelectedListener() {
                @Override
                public void onRoomSelected(String roomId) {
                    BindUserActivity.this.setSelectedRoom(roomId);
                }
            });
            roomGrid.setAdapter(roomAdapter);
        }

        IconButton createRoom = this.findViewById(R.id.activity_bind_user_create_new_room_btn);
        createRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openCreateRoom(BindUserActivity.this);
            }
        });

        submitButton.setOnClickListener(v -> onSubmitClicked(v));

        // Handler and monitor are created last, after every early finish above, which is why
        // onDestroy checks pollHandler for null.
        pollHandler = new ReadyPollHandler(BindUserActivity.this);
        networkMonitor = new NetworkMonitor(getApplicationContext());
        networkMonitor.setOnChangeListener((isOnline) -> setReady(isOnline));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null pollHandler means onCreate reached its end, so networkMonitor was created as
        // well and can be stopped.
        if(pollHandler != null){
            pollHandler.cancelPending();
            networkMonitor.stop();
        }

    }
}

/*
 * Runs a screen where the user picks a room type from a two-column grid, types a name and creates
 * the room on the server. The create button checks connectivity, then the chosen type, then the
 * trimmed name (3 to 15 characters), before calling ApiClient.createRoom. While the request runs,
 * the button and the adapter's selection are disabled, and both failure paths turn them back on.
 * On success a local Room is built from the returned id and saved through AppStorage. The screen
 * then either hands the id back to the caller or opens the home screen. The static roomType is
 * shared with RoomTypeAdapter and is cleared in onCreate.
 */
package com.galvoza.smartthings.user.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Room;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;
import api.ApiClient;

public class CreateRoomActivity extends ConnectedBaseActivity {
    private static final String TAG = CreateRoomActivity.class.getSimpleName();
    // Room type picked in the adapter; empty until one is selected
    static String roomType = "";
    private EditText roomNameEditText;
    private TextInputLayout roomNameLayout;
    private RoomTypeAdapter roomTypeAdapter;
    private IconButton createRoomButton;
    /**
     * Set only by the presence of the FOR_RESULT extra; the extra's value is ignored.
     */
    private boolean forResult = false;

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is treated the same
        // as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Checks run in a fixed order: network, then room type, then the name, so only the first
     * failing check shows its message.
     */
    private void onCreateRoomClicked(View v) {
        if (isNetworkAvailable()) {
            if (roomType.equals("")) {
                showToastText(getString(R.string.create_room_activity_select_room_type_tv), Toast.LENGTH_SHORT);
            } else {
                if (roomNameEditText.getText() == null) {
                    roomNameLayout.setError(getString(R.string.create_room_activity_room_name_req_txt));
                    return;
                }
                if (roomNameEditText.getText().toString().trim().isEmpty()) {
                    roomNameEditText.requestFocus();
                    roomNameLayout.setError(getString(R.string.create_room_activity_room_name_req_txt));
                    return;
                }
                String roomName = roomNameEditText.getText().toString().trim();
                // Bounds are exclusive, so the trimmed name needs 3 to 15 characters: "TV" (2) is
                // rejected, "Kitchen" (7) is sent, and a 16-character name is rejected with the
                // same error.
                if (roomName.length() > 2 && roomName.length() < 16) {
                    createRoom(roomName, roomType);
                } else {
                    roomNameEditText.requestFocus();
                    roomNameLayout.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
                }
            }
        } else {
            showErrorDialog(getString(R.string.no_internet), getString(R.string.not_conn_to_internet));
        }
    }

    /**
     * Reads only the server's "id" from the response and builds the stored Room locally from the
     * request values, with an empty "udids" array and the space fixed to "home".
     */
    private void onRoomCreated(String roomName, String type, String response) {
        Log.d(TAG, response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String roomId = jsonObject.getString("id");
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("udids", new JSONArray());
            jsonObject1.put("name", roomName);
            jsonObject1.put("space", "home");
            jsonObject1.put("type", type);
            Room room = new Room(roomId, jsonObject1);
            AppStorage.saveRoom(this, room);
            showToastText(getString(R.string.room_created_successfully, roomName), Toast.LENGTH_SHORT);

            // When opened for a result, the new room id goes back under "SEL_ROOM" with result
            // code 2 and no navigation happens; otherwise the home screen is opened.
            if (forResult) {
                Intent resultFromCreateRoom = new Intent();
                resultFromCreateRoom.putExtra("SEL_ROOM", roomId);
                setResult(2, resultFromCreateRoom);
            } else {
                Navigator.openHome(CreateRoomActivity.this);
                finish();
            }
            finish();
        } catch (JSONException e) {
            // A response without a parseable "id" leaves nothing saved and restores the button and
            // type selection so the user can try again.
            createRoomButton.setText(R.string.activity_create_room_txt);
            createRoomButton.setEnabled(true);
            roomTypeAdapter.selectionEnabled = true;
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Only restores the controls and logs the error; the user sees no message.
     */
    private void onRoomCreateError(VolleyError error) {
        createRoomButton.setText(R.string.activity_create_room_txt);
        createRoomButton.setEnabled(true);
        roomTypeAdapter.selectionEnabled = true;
        Log.e(TAG, error.toString());
    }

    private void createRoom(final String roomName, String type) {
        // Disabling the button and adapter selection stops a second tap and any change of type
        // while the request is in flight; the error callbacks are what enable them again.
        createRoomButton.setText(R.string.create_room_activity_creating_btn_txt);
        createRoomButton.setEnabled(false);
        roomTypeAdapter.selectionEnabled = false;
        ApiClient.createRoom(getSessionToken(),
                roomName,
                type,
                log -> onRoomCreated(roomName, type, log),
                loge -> onRoomCreateError(loge));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room);
        // Lets the layout extend under the status bar, which is then made transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        roomType = "";
        roomNameEditText = findViewById(R.id.room_name_edittext);
        roomNameLayout = findViewById(R.id.room_name_edittext_textIL);
        RecyclerView roomTypeRecycler = findViewById(R.id.room_type_recycler);
        // Two columns of room-type tiles.
        roomTypeRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        roomTypeAdapter = new RoomTypeAdapter(this);
        roomTypeRecycler.setAdapter(roomTypeAdapter);


        ImageView backButton = findViewById(R.id.activity_create_room_back_btn);
        backButton.setOnClickListener(v -> onBackClicked(v));

        roomNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the name error as soon as the user edits the field.
                if (roomNameLayout.getError() != null && roomNameLayout.getError() != "") {
                    roomNameLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (getIntent() != null) {
            if (getIntent().hasExtra("FOR_RESULT")) {
                forResult = true;

            }
        }
        createRoomButton = findViewById(R.id.create_room_btn);
        createRoomButton.setOnClickListener(v -> onCreateRoomClicked(v));
    }
}

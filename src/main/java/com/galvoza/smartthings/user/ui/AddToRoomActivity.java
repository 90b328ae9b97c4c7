/*
 * Moves one or more devices, whose ids arrive in the "udids" extra, into a room the user picks
 * from a two-column grid of stored rooms. onCreate checks the extras and builds the grid, or opens
 * room creation when no rooms exist. onActivityResult rebuilds or refreshes the grid and
 * preselects the room a request-code-2 result returns. The RoomAdapter callback sets selectedRoom,
 * and submit then calls bindDevicesToRoom, whose success path updates each device locally and
 * navigates on. Both the success and error paths finish the activity.
 */
package com.galvoza.smartthings.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Room;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import app.ui.Navigator;
import api.ApiClient;

import java.util.List;

public class AddToRoomActivity extends ConnectedBaseActivity{

    private static final String TAG = AddToRoomActivity.class.getSimpleName();

    private RecyclerView roomGrid;
    private RoomAdapter roomAdapter;
    private Button submitButton;

    /**
     * Device ids from the "udids" extra; onCreate finishes the screen unless the list is non-null
     * and non-empty, so later code may read index 0 without a check.
     */
    private List<String> udids;
    /**
     * Id of the chosen room; null until RoomAdapter reports a pick or a request-code-2 result
     * supplies SEL_ROOM.
     */
    private String selectedRoom;

    private void bindDevicesToRoom(){
        // Locks the grid so the room sent with the request can't change while the request is in
        // flight; neither callback unlocks it, because both finish the activity.
        roomAdapter.selectable = false;
        ApiClient.addDevicesToRoom(getSessionToken(), udids, selectedRoom,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // Runs only after the server accepted the request, passing each udid with
                        // the selected room id to local storage; a failed request leaves local
                        // data as it was.
                        for(String udid:udids){
                            AppStorage.renameThingAndPersist(AddToRoomActivity.this, udid,
                                    selectedRoom);
                        }
                        // A single device opens its own details screen, so udids [a] leads to a's
                        // details, while [a, b] returns to home.
                        if(udids.size() == 1){
                            Navigator.openThingDetails(AddToRoomActivity.this, udids.get(0));
                        }else{
                            Navigator.openHome(AddToRoomActivity.this);
                        }
                        AddToRoomActivity.this.finish();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path closes the screen with no message and no local change.
                        AddToRoomActivity.this.finish();
                    }
                });
    }

    private void onSubmitClicked(View v){
        // Guard: the request is never sent without a room id.
        if(selectedRoom == null){
            showSubtitleDialog("Please select a room");
            return;
        }
        // Disabling the button before the request keeps repeated taps from sending it twice.
        submitButton.setEnabled(false);
        submitButton.setText(R.string.activity_binduser_submitting_txt);
        bindDevicesToRoom();
    }

    public void setSelectedRoom(String id){
        this.selectedRoom = id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 2 and a non-null Intent are handled; the room id comes
        // back under SEL_ROOM.
        if (requestCode == 2
        && data != null){
            selectedRoom = data.getStringExtra("SEL_ROOM");
            List<Room> rooms = AppStorage.getAllRooms(this);
            if(rooms.isEmpty()){
                Navigator.openCreateRoom(AddToRoomActivity.this);
            }else{
                // The adapter is null when onCreate found no rooms, so the grid is wired here on
                // the first result that has rooms.
                if(roomAdapter == null){
                    roomGrid.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                    roomGrid.setLayoutManager(new GridLayoutManager(this, 2));
                    roomAdapter = new RoomAdapter(this, rooms, new RoomAdapter.OnRoomSelectedListener() {
                        @Override
                        public void onRoomSelected(String roomId) {
                            AddToRoomActivity.this.setSelectedRoom(roomId);
                        }
                    });
                    roomGrid.setAdapter(roomAdapter);
                }
                // Also runs for an existing adapter, so a newly created room appears in the list
                // and the returned one is highlighted.
                roomAdapter.setRooms(rooms);
                roomAdapter.setSelected(selectedRoom);
            }

        }
    }

    /**
     * Empty, with no call to super, so the system back action does nothing; the screen closes only
     * through the request callbacks or the navigation it opens.
     */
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
        // A missing or empty list ends the screen here, before any layout is set.
        this.udids = bundle.getStringArrayList("udids");
        if(this.udids == null || this.udids.isEmpty()){
            Log.e(TAG, "Devices missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        setContentView(R.layout.activity_bind_user);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView devicenameTV = findViewById(R.id.activity_bind_user_devicename_title_tv);
        TextInputLayout parentLayout =findViewById(R.id.activity_bind_user_appbar_devicename_edittext_layout);
        // The shared layout also contains a device-name field and title, which this screen hides
        // because it only assigns rooms.
        parentLayout.setVisibility(View.GONE);
        devicenameTV.setVisibility(View.GONE);

        List<Room> rooms = AppStorage.getAllRooms(this);
        roomGrid = findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        // With no stored rooms, the create-room screen opens at once and the grid gets no adapter
        // until onActivityResult builds one.
        if(rooms.isEmpty()){
            Navigator.openCreateRoom(AddToRoomActivity.this);
        }else {
            roomGrid.setLayoutManager(new GridLayoutManager(this, 2));
            roomAdapter = new RoomAdapter(this, rooms, new RoomAdapter.OnRoomSelectedListener() {
                @Override
                public void onRoomSelected(String roomId) {
                    AddToRoomActivity.this.setSelectedRoom(roomId);
                }
            });
            roomGrid.setAdapter(roomAdapter);
        }

        IconButton createRoom = this.findViewById(R.id.activity_bind_user_create_new_room_btn);
        createRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openCreateRoom(AddToRoomActivity.this);
            }
        });

        submitButton = this.findViewById(R.id.activity_bind_user_submit_button);
        submitButton.setOnClickListener(v -> onSubmitClicked(v));

    }


}

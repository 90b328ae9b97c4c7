/*
 * Shows the user's stored rooms in a two-column grid that is built in code, with no layout file.
 * openRoom starts the user dashboard with extras that select the room dashboard fragment and carry
 * the room id.
 */
package com.galvoza.smartthings.user.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;

import app.dashboard2.RoomListAdapter;

/**
 * The user's rooms as a grid; a tap opens that room's dashboard.
 */
public class UserListRoomsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView rooms = new RecyclerView(this);
        rooms.setLayoutManager(new GridLayoutManager(this, 2));
        // The room list is read once, so rooms added later appear only when the activity is
        // created again.
        rooms.setAdapter(new RoomListAdapter(this, AppStorage.getAllRooms(this)));
        setContentView(rooms);
    }

    public void openRoom(String roomId, String roomName) {
        startActivity(new Intent(this, UserDashboardActivity.class)
                .putExtra("target_frag", "roomDashboard").putExtra("id", roomId));
    }
}

/*
 * Shows the user's rooms in a vertical RecyclerView backed by RoomsAdapter, or an empty-state card
 * with a create button when there are none. onCreate loads the rooms from AppStorage, and
 * onCreateView then builds the list and the adapter from them. Each time the fragment resumes,
 * onResume reloads the rooms into that same adapter. Device updates arrive through refreshDevice,
 * which finds the device's room and refreshes only that card.
 */
package com.galvoza.smartthings.user.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Room;
import com.rrkabel.smart.R;

import java.util.List;

import app.dashboard2.BaseFragment;

import app.ui.Navigator;

public class RoomsFragment extends BaseFragment {

    public static final String TAG = RoomsFragment.class.getSimpleName();

    /**
     * Snapshot taken in onCreate and used to build the adapter; the reload in onResume goes to the
     * adapter, not to this field.
     */
    private List<Room> rooms;
    private UserDashboardActivity activity;
    private RoomsAdapter adapter;

    /**
     * The empty-state button and the add button both open the add-device screen.
     */
    private void onEmptyRoomClick(View view) {
        Navigator.openAddDevice(activity);
    }

    private void onAddDeviceClick(View view) {
        Navigator.openAddDevice(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Room> loadedRooms = AppStorage.getAllRooms(activity);
        adapter.setRooms(loadedRooms);
        View rootView = getView();
        // Only hides the empty-state views; an empty reload leaves their visibility as it was.
        if (rootView != null && loadedRooms != null && !loadedRooms.isEmpty()) {
            rootView.findViewById(R.id.fragment_user_rooms_empty_cardview).setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_user_room_Linearlayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UserDashboardActivity) getActivity();
        // Without a usable host activity, rooms stays null and the list starts empty.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        rooms = AppStorage.getAllRooms(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_rooms, container, false);
        ImageView addBtn = rootView.findViewById(R.id.fragment_user_rooms_addNewDevice_imageView);
        // Decided per view creation; a later reload that finds rooms hides the hint again.
        if (rooms == null || rooms.isEmpty()) {
            CardView emptyHint = rootView.findViewById(R.id.fragment_user_rooms_empty_cardview);
            emptyHint.setVisibility(View.VISIBLE);
            LinearLayout floatCreate = rootView.findViewById(R.id.fragment_user_room_Linearlayout);
            ((TextView) floatCreate.findViewById(R.id.floating_task_textView)).setText(getString(R.string.activity_create_room_txt));
            floatCreate.setVisibility(View.VISIBLE);
            floatCreate.setOnClickListener(this::onEmptyRoomClick);
        }
        addBtn.setOnClickListener(this::onAddDeviceClick);
        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_user_rooms_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // The adapter starts with the list loaded in onCreate, and onResume replaces it through
        // setRooms.
        adapter = new RoomsAdapter(activity, rooms);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void refreshDevice(String id) {
        // getThingNotification maps a device id to the Room that holds it; null means the id
        // belongs to no room.
        Room room = AppStorage.getThingNotification(activity, id);
        // adapter stays null until onCreateView has run.
        if (adapter != null && room != null) {
            adapter.refreshRoom(room.getId());
        }
    }

    @Override
    public void onDeviceOnline(String id) {
    }

    @Override
    public void onDeviceOffline(String id) {
    }
}

/*
 * Shows the user's meshes by fetching them from the server, replacing the locally stored groups
 * with the "meshes" array, and then rendering the list from that local store. A second request
 * fetches groups and replaces the stored locations without touching the list. Both requests start
 * in onCreate. The list is rendered only on the mesh response path, and the progress bar is hidden
 * once that path completes or fails.
 */
package com.galvoza.smartthings.user.ui.wifiMesh;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.galvoza.base.AppStorage;
import com.galvoza.base.LocationPermissionActivity;
import com.galvoza.db.dbModels.Group;
import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;
import logging.Logger2;
import api.ApiClient;

public class ManageMeshActivity extends LocationPermissionActivity {

    private static final String TAG = "ManageMeshActivity";
    private RecyclerView meshRecycler;
    private TextView emptyMessage;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_mesh);
        Window w = getWindow();
        // Content is laid out behind a transparent status bar.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);
        // Triggers mesh list rendering from cache when populated
        loadMeshes();
        // Triggers sync; no local render here
        loadGroups();
        ImageView back_btn = findViewById(R.id.activity_manage_mesh_back_btn);
        progressBar = findViewById(R.id.activity_manage_mesh_pb);
        back_btn.setOnClickListener(v -> onBackButtonClicked(v));
        meshRecycler = findViewById(R.id.activity_manage_mesh_type_recycler);
        emptyMessage = findViewById(R.id.error_msg);
        meshRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Group sync failures are only logged; nothing on screen changes.
     */
    private static void onGroupsError(final VolleyError error) {
        Logger2.log(error.toString());
    }

    private void onGroupsLoaded(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            AppStorage.replaceLocations(this, json.getJSONArray("groups"));
            // Do not refresh mesh list here
        } catch (JSONException e) {
            Logger2.log(e.toString());
        }
    }

    /**
     * On failure the progress bar is hidden, but the list and empty message are left as they were.
     */
    private void onMeshesError(final VolleyError error) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The list is refreshed even if parsing fails, so meshes already stored are still shown.
     */
    private void onMeshesLoaded(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            AppStorage.replaceGroups(this, json.getJSONArray("meshes"));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // Refresh from cached data
        refreshMeshList();
    }

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    /**
     * Back goes through Navigator instead of simply finishing, and the back arrow takes the same
     * path.
     */
    @Override
    public void onBackPressed() {
        Navigator.goBack(this);
    }

    /**
     * An empty store shows the message and keeps any earlier adapter. A non-empty store replaces
     * the adapter with a new one built from all stored groups. In both cases the progress bar is
     * hidden.
     */
    private void refreshMeshList() {
        List<Group> devices = AppStorage.getAllGroups(this);
        // Check if the devices list is empty
        if (devices.isEmpty()) {
            // Show the empty message
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            // Set up the adapter and hide the empty message
            meshRecycler.setAdapter(new MeshListAdapter(this, devices));
            emptyMessage.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Load the list of groups from the server
     */
    public void loadGroups() {
        ApiClient.fetchGroups(getSessionToken(),
                this::onGroupsLoaded,
                ManageMeshActivity::onGroupsError
        );
    }

    /**
     * Load the list of meshes from the server
     */
    public void loadMeshes() {
        ApiClient.fetchMeshes(getSessionToken(),
                this::onMeshesLoaded,
                this::onMeshesError
        );
    }

}

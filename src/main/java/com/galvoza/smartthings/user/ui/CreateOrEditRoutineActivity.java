/*
 * Hosts the routine editor in create or edit mode, chosen by the "action" extra: 1 or missing
 * creates a new Automation, and 2 loads a stored one by the "id" extra and shows the delete
 * button. After setup, CreateRoutineFragment is placed in the frame layout and can read the
 * routine through getRoutine. Delete calls the API, removes the routine locally only on
 * STATUS_SUCCESS, then opens the routine list and finishes.
 */
package com.galvoza.smartthings.user.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.galvoza.db.dbModels.Automation;
import com.rrkabel.smart.R;

import app.dashboard2.CreateRoutineFragment;
import app.ui.Navigator;
import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrEditRoutineActivity extends ConnectedBaseActivity {


    private static final String TAG = CreateOrEditRoutineActivity.class.getSimpleName();
    TextView title;
    ImageView deleteRoutine;
    private Fragment currentFragment;

    /**
     * A new empty Automation in create mode or the stored one in edit mode; it stays null when
     * onCreate returns early.
     */
    private Automation routine;

    private void deleteRoutine(){
        ApiClient.deleteRoutine(getSessionToken(), routine.getId(),
                response -> onDeleteResponse(response),
                error -> onDeleteError(error));
    }

    private void onDeleteResponse(String response) {
        Log.d(TAG, response);
        try {
            JSONObject json = new JSONObject(response);
            String code = json.getString("code");
            // Any code other than STATUS_SUCCESS keeps the local copy and shows a toast, but the
            // screen still moves on to the routine list.
            if (code.equals("STATUS_SUCCESS")) {
                AppStorage.removeAutomation(this, routine.getId());
            }else{
                showToastText("Couldn't delete Routine, Please try after sometime.",
                        Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            // An unreadable response is only logged, and navigation below still runs.
            Log.d(TAG, e.toString());
        }
        Navigator.openRoutines(CreateOrEditRoutineActivity.this);
        finish();
    }

    private void onDeleteError(VolleyError error) {
        // A failed request leaves the user on this screen so they can try again.
        showToastText("Couldn't delete Routine, Please try after sometime.", Toast.LENGTH_SHORT);
    }

    private void onBackClicked(View v){
        onBackPressed();
    }

    private void onDeleteClicked(View v){
        deleteRoutine();
    }

    public Automation getRoutine() {
        return routine;
    }

    public void showFragment(Fragment frame){
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever fragment the container holds, so only the latest one stays
        // shown; currentFragment tracks it.
        fm.replace(R.id.activity_create_routine_routine_dashboard_framelayout, frame);
        fm.commit();
        currentFragment = frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Without extras, onCreate returns before setting a layout, so no views, handlers or
        // fragment are set up.
        if(bundle == null){
            Log.e(TAG, "No bundle is passed");
            return;
        }
        setContentView(R.layout.activity_create_routine);

        title = findViewById(R.id.routine_title_text);
        deleteRoutine = findViewById(R.id.activity_create_routine_delete_imageview);
        // A missing action defaults to 1, create mode; values other than 1 and 2 end setup at the
        // default branch.
        int action = bundle.getInt("action", 1);
        switch(action){
            case 1: //Create Mode
                title.setText(getResources().getString(R.string.create_routine_activity_create_routine_txt));
                deleteRoutine.setVisibility(View.GONE);
                routine = new Automation();
                break;
            case 2: //Edit Mode
                String routineId = bundle.getString("id", null);
                if(routineId == null) {
                    Log.e(TAG, "No routine id is passed");
                    return;
                }
                // The try covers loading the routine and its debug log, which serialises it with
                // toJson; a JSONException ends setup.
                try {
                    routine = AppStorage.getAutomation(this, routineId);
                    if(routine != null) {
                        Log.d(TAG, "routine is my routine = " + routine.toJson().toString());
                    }
                }catch (JSONException e){
                    Log.e(TAG, e.toString());
                    return;
                }

                if(routine == null){
                    Log.e(TAG, "Saved routine with Id not found = " + routineId);
                    return;
                }

                title.setText(R.string.create_routine_activity_edit_routine_btn);
                deleteRoutine.setVisibility(View.VISIBLE);
                break;
            default:
                return;

        }

        ((ImageView)findViewById(R.id.activity_create_routine_back_btn)).setOnClickListener(v -> onBackClicked(v));
        deleteRoutine.setOnClickListener(v -> onDeleteClicked(v));

        // Shown only after the routine is set, because the fragment reads it through getRoutine.
        showFragment(new CreateRoutineFragment());

    }

}

/*
 * Editor for one scene, where the user renames it and picks the routine (automation) it triggers.
 * onCreate reads the scene id from the fragment arguments and builds a SceneModel. onCreateView
 * then calls bindViews, which fills in the current name and routine id and lists every stored
 * automation through SceneRoutineAdapter. Picking a row stores its id in sceneName. Save checks
 * the name and the routine choice, disables the button, calls saveScene on the model, and goes
 * back when the save succeeds. Device updates are ignored here.
 */
package app.scene;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Automation;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import model.SceneModel;

import java.util.List;

public class SceneEditFragment extends DashboardFragment {

    private int sceneId;
    private ThingDashboardActivity activity;
    // Id of the routine currently chosen for this scene
    private String sceneName;
    private SceneModel sceneModel;

    private void bindViews(View view){
        // Starts from the routine already stored for this scene, so the adapter can highlight it
        // and an unchanged save still passes the routine check.
        this.sceneName = this.sceneModel.getSceneRoutines().get(this.sceneId);
        ImageView backButton = view.findViewById(R.id.fragment_sc_edit_back_imageView);
        backButton.setOnClickListener(this::onBackClick);
        TextInputEditText sceneNameEditText = view.findViewById(R.id.fragment_sc_edit_scene_name_textInputEditText);
        sceneNameEditText.setText(this.sceneModel.getSceneNames().get(this.sceneId));
        RecyclerView routineRecyclerView = view.findViewById(R.id.fragment_sc_edit_routine_rv);
        TextView noRoutinesErrText = view.findViewById(R.id.fragment_sc_edit_no_routines_err_tv);
        // Both error views start hidden; only the empty-list case or a failed save check shows
        // them.
        noRoutinesErrText.setVisibility(View.GONE);
        final TextView routinesError = view.findViewById(R.id.fragment_sc_edit_routine_err_tv);
        routinesError.setVisibility(View.GONE);
        List<Automation> routines = AppStorage.getAllAutomations(this.activity);
        // With no automations, the list is hidden and the message shown. The method returns before
        // the save button gets a click listener, which is only set below.
        if(routines.size() == 0){
            routineRecyclerView.setVisibility(View.GONE);
            noRoutinesErrText.setVisibility(View.VISIBLE);
            return;
        }
        routineRecyclerView.setVisibility(View.VISIBLE);
        routineRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        // The current routine id is passed in so the adapter highlights the matching row. Each
        // selection comes back through onRoutineSelected.
        SceneRoutineAdapter routinesAdapter = new SceneRoutineAdapter(this.activity, routines, this.sceneName,
                (routineId) -> this.onRoutineSelected(routinesError, routineId));
        final IconButton saveButton = view.findViewById(R.id.fragment_sc_edit_save_changes_button);
        // The lambda captures the views, so onSaveClick works on them without needing fields.
        saveButton.setOnClickListener((v) -> this.onSaveClick(sceneNameEditText, routinesError, saveButton, v));
        routineRecyclerView.setAdapter(routinesAdapter);
    }

    private void onBackClick(View view){
        this.activity.onBackPressed();
    }

    private void onRoutineSelected(TextView errorView, String routineId){
        errorView.setVisibility(View.GONE);
        // Stores the chosen routine id and clears any earlier "no routine" error.
        this.sceneName = routineId;
    }

    private void onSaveResult(IconButton button, boolean success){
        // The button is restored whatever the outcome, undoing the "Saving" state set in
        // onSaveClick.
        button.setText("Save");
        button.setEnabled(true);
        if(success){
            this.activity.onBackPressed();
        }
        else {
            this.activity.showToastText("Unable to save scene", Toast.LENGTH_LONG);
        }
    }

    private void onSaveClick(TextInputEditText nameEditText, TextView errorView, IconButton saveButton, View view){
        // getText can return null on an EditText, so it is checked before calling toString.
        if(nameEditText.getText() == null){
            nameEditText.setError("Please enter a name for the scene");
            return;
        }
        final String name = nameEditText.getText().toString();
        if(name.isEmpty()){
            nameEditText.setError("Please enter a name for the scene");
            return;
        }
        // The bounds are inclusive: a 3-character name such as "Bed" passes, while "TV" (2) or a
        // 16-character name fails.
        if(name.length() < 3 || name.length() > 15){
            nameEditText.setError("Scene name can be 3 to 15 characters long");
            return;
        }
        nameEditText.setError(null);
        // A routine must be chosen, either the one stored at bind time or one picked since.
        if(this.sceneName == null || this.sceneName.isEmpty()){
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        saveButton.setText("Saving");
        // The button stays disabled until onSaveResult runs, which blocks repeat saves while one
        // is in flight.
        saveButton.setEnabled(false);
        this.sceneModel.saveScene(this.sceneId, name, this.sceneName, (result) -> this.onSaveResult(saveButton, result));
    }

    @Override
    public void updateDevice(DeviceState deviceData){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.activity = (ThingDashboardActivity) this.getActivity();
        if(this.activity == null){
            // Without the host activity the device id cannot be read, so creation stops here.
            throw new IllegalStateException("Context is null");
        }
        Bundle args = this.getArguments();
        if(args == null){
            throw new IllegalArgumentException("Missing bundle");
        }
        // 0 is both the default and the rejected value, so a missing key and scene id 0 both raise
        // the exception.
        this.sceneId = args.getInt("scene", 0);
        if(this.sceneId == 0){
            throw new IllegalArgumentException("Invalid Scene value");
        }

        this.sceneModel = new SceneModel(IACEApp.getInstance(), this.activity.getDevice().getUdid(), this.activity.readDeviceStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_sc_edit_scene, container, false);
        this.bindViews(view);
        return view;
    }
}

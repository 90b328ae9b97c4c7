/*
 * Collects the icon and name for the routine held by the host activity and sends it to the server.
 * onCreateView reads the Automation from the host and shows a three-column icon grid. When the
 * routine already has an id, it also fills in the name and relabels the button. A button press
 * checks the name and icon, disables the button and calls ApiClient.saveRoutine. On success the
 * returned id is written back, the routine is updated or added in AppStorage, and the routines
 * screen opens; on failure the button is enabled again with its idle label.
 */
package app.dashboard2;

import app.ui.Navigator;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Automation;
import com.galvoza.smartthings.user.ui.CreateOrEditRoutineActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

/**
 * Second step of creating or editing a routine: pick an icon and a name, then save. The host must
 * be a CreateOrEditRoutineActivity, or the cast in onCreate throws ClassCastException.
 */
public class CreateRoutineFragment2 extends Fragment {
    /**
     * Set in onCreate and cleared in onDetach; the network callbacks test it for null to know
     * whether the fragment is still attached.
     */
    private CreateOrEditRoutineActivity activity;
    /**
     * Kept as a field because the save callbacks enable it again and reset its label.
     */
    private IconButton createButton;

    private final static String TAG = CreateRoutineFragment2.class.getSimpleName();

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach() so the fragment holds no activity reference; onCreate sets it again
        // on the next run.
        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is done once and kept. onCreateView dereferences activity, so onCreate must have run
        // before it.
        if (activity == null) {
            activity = (CreateOrEditRoutineActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_routine_p2, container, false);

        // This screen edits the same Automation object in place: submitRoutine writes the name
        // into it and reads its icon, and the save callback writes the server id into it.
        Automation automation = activity.getRoutine();

        RecyclerView iconsRecyclerView = rootView.findViewById(R.id.fragment_create_routine_icons_recycler);
        // Three columns, so the 20 icons from iconResourceList fill six full rows and two cells of
        // a seventh.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        iconsRecyclerView.setLayoutManager(layoutManager);

        List<Integer> list = iconResourceList();
        // The routine's current icon goes to the adapter with the list; submitRoutine refuses to
        // save unless automation.getIcon() is non-empty when the button is pressed.
        IconPickerAdapter iconAdapter = new IconPickerAdapter(list, activity, automation.getIcon());
        iconsRecyclerView.setAdapter(iconAdapter);

        EditText routineNameEditText = rootView.findViewById(R.id.fragment_create_routine_personalize_edittext);
        TextInputLayout routineNameTextIL = rootView.findViewById(R.id.fragment_create_routine_personalize_textIL);
        createButton = rootView.findViewById(R.id.fragment_create_routine_create_btn);

        // An existing routine is being edited
        if (automation.getId() != null) {
            createButton.setText(getString(R.string.create_routine_activity_save_changes_btn));
            routineNameEditText.setText(automation.getName());
        }

        // The listener captures the views and the Automation, so each press checks the text as it
        // is at that moment.
        createButton.setOnClickListener(view -> submitRoutine(routineNameEditText, routineNameTextIL,
                automation, view));

        return rootView;
    }

    /**
     * Icon drawable ids in grid order; the position of an entry here is its cell in the grid.
     */
    private List<Integer> iconResourceList() {
        List<Integer> mList = new ArrayList<>();
        mList.add(R.drawable.routine_icon_baby_boy);
        mList.add(R.drawable.routine_icon_boy);
        mList.add(R.drawable.routine_icon_breakfast);
        mList.add(R.drawable.routine_icon_candle);
        mList.add(R.drawable.routine_icon_chef);
        mList.add(R.drawable.routine_icon_confetti_1);
        mList.add(R.drawable.routine_icon_eat);
        mList.add(R.drawable.routine_icon_festival);
        mList.add(R.drawable.routine_icon_happy);
        mList.add(R.drawable.routine_icon_living_room);
        mList.add(R.drawable.routine_icon_moon);
        mList.add(R.drawable.routine_icon_pm);
        mList.add(R.drawable.routine_icon_programmer);
        mList.add(R.drawable.routine_icon_rain);
        mList.add(R.drawable.routine_icon_sofa);
        mList.add(R.drawable.routine_icon_stars);
        mList.add(R.drawable.routine_icon_sunrise);
        mList.add(R.drawable.routine_icon_tea_time);
        mList.add(R.drawable.routine_icon_crown);
        mList.add(R.drawable.routine_icon_bed);

        return mList;
    }

    /**
     * Checks run in order, and each failure returns before anything is saved: empty text, then
     * trimmed length, then icon. The empty check uses the raw text, so "   " gets past it; trimmed
     * it has length 0 and fails the 3 to 15 rule, showing the length message. A name such as "
     * Wake up  " trims to 7 characters and is accepted.
     */
    private void submitRoutine(EditText editText, TextInputLayout textiLayout, Automation automation, View v) {
        if (editText.getText().toString().isEmpty()) {
            editText.requestFocus();
            textiLayout.setError(getString(R.string.create_routine_give_routine_name_txt));
            return;
        }

        String name = editText.getText().toString().trim();

        // Routine names must be 3 to 15 characters long
        if (name.length() < 3 || name.length() > 15) {
            editText.requestFocus();
            textiLayout.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }

        // The name is stored before the icon check, so a press rejected only for a missing icon
        // still leaves the trimmed name on the Automation.
        automation.setName(name);

        if (automation.getIcon() == null || automation.getIcon().isEmpty()) {
            activity.showToastText(getString(R.string.create_routine_please_select_routine_icon_txt), Toast.LENGTH_LONG);
            return;
        }

        // Stays disabled until a callback answers, so further presses do nothing while the request
        // is pending.
        createButton.setEnabled(false);

        // A null id means a new routine; the label shown while waiting differs between creating
        // and editing.
        if (automation.getId() == null) {
            createButton.setText(getString(R.string.create_room_activity_creating_btn_txt));
        } else {
            createButton.setText(getString(R.string.dialog_change_room_btn_txt));
        }

        createOrUpdateRoutine(automation);
    }

    private void createOrUpdateRoutine(Automation newAutomation) {
        try {
            String xAccessToken = activity.getSessionToken();
            // The host is captured here so the response can still write to AppStorage after
            // onDetach has cleared activity; only the navigation and UI steps are skipped when
            // detached.
            final CreateOrEditRoutineActivity host = activity;
            // toJson can throw JSONException before any request is made; the outer catch only logs
            // that case.
            ApiClient.saveRoutine(xAccessToken, newAutomation.toJson(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonresponse = new JSONObject(response);
                        // getString throws JSONException when the reply has no "id". That happens
                        // before setId, so the error branch still sees the id the routine had
                        // before saving.
                        String automationId = jsonresponse.getString("id");
                        // Taken before setId overwrites the id: a routine that had an id is
                        // updated in AppStorage, and one without is saved as new.
                        boolean editing = newAutomation.getId() != null;
                        newAutomation.setId(automationId);

                        if (editing) {
                            AppStorage.updateAutomation(host, newAutomation);
                        } else {
                            AppStorage.saveAutomation(host, newAutomation);
                        }

                        // Storage is already written at this point; only the move to the routines
                        // screen needs an attached activity.
                        if (activity == null) {
                            return;
                        }
                        Navigator.openRoutines(activity);
                    } catch (JSONException e) {
                        if (activity == null) {
                            return;
                        }
                        activity.showToastText(getString(R.string.create_routine_activity_routine_error_try_again_txt), Toast.LENGTH_SHORT);
                        createButton.setEnabled(true);
                        // Restores the idle label for edit or create mode, chosen by the id, which
                        // the failed parse left unchanged.
                        if (newAutomation.getId() != null) {
                            createButton.setText(getString(R.string.create_routine_activity_save_changes_btn));
                        } else {
                            createButton.setText(getString(R.string.create_routine_activity_create_routine_txt));
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                    // After detach a failed request is only logged; the button reset and the toast
                    // are skipped.
                    if (activity == null) {
                        return;
                    }

                    createButton.setEnabled(true);

                    if (newAutomation.getId() != null) {
                        createButton.setText(getString(R.string.create_routine_activity_save_changes_btn));
                    } else {
                        createButton.setText(getString(R.string.create_routine_activity_create_routine_txt));
                    }

                    activity.showToastText(getString(R.string.create_routine_activity_routine_error_try_again_txt), Toast.LENGTH_SHORT);
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}

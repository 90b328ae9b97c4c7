/*
 * Builds the settings view for the group held by the hosting GroupDashboardActivity and sends
 * every change through ApiClient.updateGroup or ApiClient.deleteGroup, each time with the session
 * token and group id read from that activity. onCreate must run before onCreateView, because
 * bindViews and every handler read the activity field. Adding and removing devices both send a
 * whole device id list rather than a single change. On success, the response handlers replace the
 * activity's group, write it to AppStorage, and then refresh the RemoveFromGroupAdapter or leave
 * the screen. Each dialog is closed through dismissDialog once its request returns.
 */
package app.dashboard;

import android.widget.Toast;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import app.ui.Navigator;
import logging.Logger2;
import api.ApiClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for one device group in a GroupDashboardActivity: rename it, remove devices, add
 * devices and delete the group. A group with a mesh id can only be renamed and have devices
 * removed. Every dialog is stored in shownDialog, so only the most recently opened one is tracked for
 * dismissal.
 */
public class GroupSettingsFragment extends DashboardFragment {
    /**
     * Set in onCreate by casting getActivity(); nearly every method dereferences it, so the
     * fragment must be hosted by a GroupDashboardActivity.
     */
    private GroupDashboardActivity activity;
    private Dialog shownDialog;
    private TextView groupNameText;
    private RemoveFromGroupAdapter deviceAdapter;
    private static final String TAG = GroupSettingsFragment.class.getSimpleName();
    /**
     * True from saveDevices until the add-device response or error arrives; onDeviceSelected
     * ignores taps meanwhile, so two overlapping add requests cannot be sent.
     */
    private boolean updating = false;

    /**
     * Live device state changes have no effect on this settings screen.
     */
    @Override
    public void updateDevice(DeviceState deviceState) {
        // no implementation
    }


    /**
     * Returns with nothing bound when activity is null, which leaves groupNameText and
     * deviceAdapter null; the response handlers later use both fields.
     */
    private void bindViews(View v) {
        if (activity == null) {
            return;
        }
        groupNameText = v.findViewById(R.id.fragment_settings_group_name_tv);
        ImageView groupEditName = v.findViewById(R.id.fragment_settings_group_edit_icon);

        RecyclerView rvRemoveDevice = v.findViewById(R.id.fragment_group_setting_remove_device_recycler);
        rvRemoveDevice.setLayoutManager(new LinearLayoutManager(activity));
        // The third argument is whether the group has a mesh id. The listener sends removals to a
        // confirmation dialog and sends the removal of the last device to the delete-group dialog.
        deviceAdapter = new RemoveFromGroupAdapter(activity, getGroupDevices(), activity.getGroup().getMeshId() != null, new RemoveFromGroupAdapter.GroupEditListener() {


            @Override
            public JSONArray getSelectedDevices() {
                // The adapter reads the group's current device ids from the activity each time,
                // not a copy taken at bind time.
                return activity.getDeviceIds();
            }

            @Override
            public void onGroupUpdated(JSONArray devices, String selectedUdid) {
                showRemoveDeviceDialog(devices, selectedUdid);
            }

            @Override
            public void onLastDeviceRemoved() {
                showDeleteGroupDialog();
            }
        });
        rvRemoveDevice.setAdapter(deviceAdapter);

        groupNameText.setText(activity.getGroup().getName());
        groupEditName.setOnClickListener(this::onChangeNameClicked);

        RelativeLayout rlDeleteGroup = v.findViewById(R.id.fragment_group_setting_delete_group_Rl);
        // All three visibility checks test the same condition: a group with a mesh id shows only
        // the hint, and a group without one shows the delete and add rows but not the hint.
        if (activity.getGroup().getMeshId() != null) {
            rlDeleteGroup.setVisibility(View.GONE);
        } else {
            rlDeleteGroup.setVisibility(View.VISIBLE);
            rlDeleteGroup.setOnClickListener(this::onDeleteGroupClicked);
        }

        LinearLayout llAddDeviceAfterMigra = v.findViewById(R.id.fragment_group_setting_addDevice_button);
        if (activity.getGroup().getMeshId() != null) {
            llAddDeviceAfterMigra.setVisibility(View.GONE);
        } else {
            llAddDeviceAfterMigra.setVisibility(View.VISIBLE);
            llAddDeviceAfterMigra.setOnClickListener(this::onAddDeviceClicked);
        }

        TextView notAddDeviceTxt = v.findViewById(R.id.fragment_group_setting_mesh_hint_txt);
        if (activity.getGroup().getMeshId() != null) {
            notAddDeviceTxt.setVisibility(View.VISIBLE);
        } else {
            notAddDeviceTxt.setVisibility(View.GONE);
        }
    }


    /**
     * Sets updating before the request; both callbacks clear it. deviceUdid is carried to
     * onAddDeviceResponse so that only the new device is recorded in local storage.
     */
    private void saveDevices(JSONArray deviceIds, String deviceUdid) {
        updating = true;
        ApiClient.updateGroup(activity.getSessionToken(), activity.getGroup().getId(), activity.getGroup().getName(), deviceIds, response -> onAddDeviceResponse(deviceUdid, response), error -> onAddDeviceError(error));
    }


    private void showAddDeviceDialog() {
        shownDialog = new Dialog(activity);
        shownDialog.setContentView(R.layout.dialog_routines_add_a_device);
        RecyclerView rvAddDevice = shownDialog.findViewById(R.id.dialog_routines_add_a_device_recycler);
        TextView notFound = shownDialog.findViewById(R.id.dialog_routines_no_device_textview);
        rvAddDevice.setLayoutManager(new LinearLayoutManager(shownDialog.getContext()));

        // Candidates come from every device stored locally, not only those in this group.
        List<Device> deviceList = AppStorage.getAllThings(activity);
        List<Device> filteredList = new ArrayList<>();

        // show() is called only in the last branch, so with fewer than two stored devices no
        // dialog appears.
        if (deviceList.size() == 0) {
            notFound.setVisibility(View.VISIBLE);
            Log.e(TAG, "This should not happen since at least one device is already present");

        } else if (deviceList.size() == 1) {
            Log.w(TAG, "Only one device in the user account. How do we group that??");
        } else {
            notFound.setVisibility(View.GONE);

            // Ids already in the group; matching devices are left out of the list.
            final JSONArray devices = activity.getDeviceIds();
            // The type of the group's first stored device decides which other types may join. For
            // example, if getCompatibleTypes returns {1, 3}, an ungrouped device of type 3 is
            // listed and one of type 2 is not.
            final Device firstDevice = AppStorage.getThingsForGroup(activity, activity.getGroup().getId()).get(0);


            for (Device device : deviceList) {
                // Only devices where the user is primary and the library version is "2"
                // (case-insensitive) can be added.
                if (!device.isPrimaryUser()) {
                    continue;
                }


                if (!device.getLibraryVersion().equalsIgnoreCase("2")) {
                    continue;
                }
                if (firstDevice == null) {
                    continue;
                }
                // device types that can be grouped with the group's first device
                int[] compatible = Device.getCompatibleTypes(firstDevice.getType());
                if (compatible == null) {
                    continue;
                }
                // The int array is boxed into a list so contains can be used with the device's
                // type.
                List<Integer> compatibleList = new ArrayList<>();
                for (int type : compatible) {
                    compatibleList.add(type);
                }


                if (device.isPrimaryUser() && device.getLibraryVersion().equalsIgnoreCase("2")) {
                    boolean alreadyAdded = false;
                    try {
                        // Case-insensitive linear scan of the group's ids. A JSONException stops
                        // the scan, is logged, and leaves alreadyAdded at its value so far.
                        for (int i = 0; i < devices.length(); i++) {
                            if (((String) devices.get(i)).equalsIgnoreCase(device.getUdid())) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }

                    if (compatibleList.contains(device.getType()) && !alreadyAdded) {
                        filteredList.add(device);
                    }
                }
            }

            // Picking a row goes to onDeviceSelected, which appends the udid and saves the whole
            // list.
            AddDeviceAdapter adapter = new AddDeviceAdapter(filteredList, activity, udid -> onDeviceSelected(udid));

            rvAddDevice.setAdapter(adapter);
            Button btnCancel = shownDialog.findViewById(R.id.dialog_routines_add_a_device_back_button);
            btnCancel.setOnClickListener(view -> onAddDeviceBackClicked(view));
            // Transparent background so the layout's own shape shows, full width, centred.
            Window window = shownDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
            shownDialog.show();
        }
    }


    /**
     * Prefills the current name; the 3 to 15 character rule is checked only when Update is
     * pressed.
     */
    private void showChangeNameDialog(Context context) {
        shownDialog = new Dialog(context);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shownDialog.setContentView(R.layout.dialog_change_device_name);
        final IconButton updateButton = shownDialog.findViewById(R.id.dialog_change_device_name_update_button);
        final Button cancelButton =  shownDialog.findViewById(R.id.dialog_change_device_name_cancel_button);
        final EditText editText = shownDialog.findViewById(R.id.dialog_change_device_name_edittext);
        final TextInputLayout textInputLayout = shownDialog.findViewById(R.id.dialog_change_device_name_textIL);
        textInputLayout.setHint(getString(R.string.fragment_settings_group_name_your_group));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // setMaxEms limits the field's width, not the text length; length is enforced in
        // onSaveNameClicked.
        editText.setMaxEms(15);
        editText.setText(activity.getGroup().getName());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears a shown validation error as soon as the user edits the text.
                if (textInputLayout.getError() != null && textInputLayout.getError() != "") {
                    textInputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Both buttons are handed to the save handler so it can disable them while the request
        // runs.
        updateButton.setOnClickListener(view -> onSaveNameClicked(editText, textInputLayout, updateButton, cancelButton, view));
        cancelButton.setOnClickListener(view -> onCancelNameClicked(view));

        Window window = shownDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        shownDialog.show();
    }


    /**
     * deviceIds is the list to send as the group's new membership, as supplied by the adapter.
     * udid is used afterwards to drop that device from the adapter and from storage.
     */
    public void showRemoveDeviceDialog(JSONArray deviceIds, String udid) {
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        if (shownDialog.getWindow() != null) {
            shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        shownDialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);
        TextView title = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_title);
        TextView subtitle = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_subtitle);
        title.setText(activity.getString(R.string.dailog_remove_device_title));
        subtitle.setText(activity.getString(R.string.dialog_remove_device_group_txt));
        final IconButton removeButton = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        final Button cancelButton = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);
        // Disables both buttons before sending, so the request cannot be sent twice from this
        // dialog.
        removeButton.setOnClickListener(view -> removeDevice(removeButton, cancelButton, deviceIds, udid, view));
        cancelButton.setOnClickListener(view -> onRemoveDeviceCancelled(view));
        shownDialog.show();
    }


    /**
     * Reached from the delete row and when the adapter reports the last device removed; it reuses
     * the remove-device layout with delete texts.
     */
    public void showDeleteGroupDialog() {
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        if (shownDialog.getWindow() != null) {
            shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        shownDialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);
        TextView title = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_title);
        TextView subtitle = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_subtitle);
        title.setText(getString(R.string.dialog_delete_group_title_tv));
        subtitle.setText(getString(R.string.dialog_delete_group_subtitle_tv));
        final IconButton deleteButton = shownDialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        final Button cancelButton =  shownDialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);
        deleteButton.setOnClickListener(view -> onDeleteGroupConfirmed(deleteButton, cancelButton, view));
        cancelButton.setOnClickListener(view -> onDeleteGroupCancelled(view));
        shownDialog.show();
    }


    /**
     * Success goes to onGroupDeleted and failure to onDeleteGroupError; the confirm button stays
     * disabled until one of them dismisses the dialog.
     */
    public void deleteGroup() {
        ApiClient.deleteGroup(activity.getSessionToken(), activity.getGroup().getId(), this::onGroupDeleted, error -> onDeleteGroupError(error));
    }


    /**
     * Reads group membership from local AppStorage, not from the server.
     */
    public List<Device> getGroupDevices() {
        List<Device> ret = AppStorage.getThingsForGroup(activity, activity.getGroup().getId());
        return ret;
    }


    /**
     * Uses the focus of shownDialog, not the activity's, so shownDialog must be non-null.
     */
    public void hideKeyboard(Activity activity) {
        View view = shownDialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS skips hiding if the keyboard was shown explicitly by the user.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Only the most recent dialog is dismissed, so a showing dialog does not outlive the stopped
     * fragment.
     */
    @Override
    public void onStop() {
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
        super.onStop();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host is any other activity type.
        activity = (GroupDashboardActivity) getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_group_setting, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Only a "code" of STATUS_SUCCESS applies changes: the group is rebuilt from the response,
     * stored, the new udid is linked to the group, and the list is reloaded from storage. Any
     * other code or a parse failure changes nothing, but still clears updating and closes the
     * dialog.
     */
    private void onAddDeviceResponse(String udid, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("code").equals("STATUS_SUCCESS")) {
                DeviceGroupModel group = new DeviceGroupModel(json);
                activity.setGroup(group);
                AppStorage.upsertGroupModel(activity, group);
                AppStorage.addThingUdid(activity, activity.getGroup().getId(), udid);
                deviceAdapter.setDevices(getGroupDevices());
                deviceAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        updating = false;
        dismissDialog();
    }

    /**
     * Closes the dialog without a message and clears updating, so another device can be picked.
     */
    private void onAddDeviceError(VolleyError volleyError) {
        dismissDialog();
        updating = false;
    }

    /**
     * The new udid is appended to the current id list, and the whole list is sent.
     */
    private void onDeviceSelected(String udid) {
        if (!updating) {
            JSONArray devices = activity.getDeviceIds();
            devices.put(udid);
            saveDevices(devices, udid);
        }
    }

    private void onAddDeviceBackClicked(View view) {
        shownDialog.dismiss();
    }

    /**
     * Locks the dialog's buttons and shows progress text, then delegates to the two-argument
     * overload, which sends the request.
     */
    private void removeDevice(IconButton removeButton, Button cancelButton, JSONArray deviceIds, String udid, View view) {
        removeButton.setEnabled(false);
        cancelButton.setEnabled(false);
        removeButton.setText(activity.getString(R.string.dialog_remove_device_dialog));
        removeDevice(deviceIds, udid);
    }

    /**
     * Does nothing while the activity is finishing or destroyed, or when isAdded() returns false.
     */
    private void dismissDialog() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }

    private void onRemoveDeviceCancelled(View view) {
        dismissDialog();
    }

    /**
     * Locks both buttons and shows progress text before the delete request; dismissal happens in
     * the callbacks.
     */
    private void onDeleteGroupConfirmed(IconButton deleteButton, Button cancelButton, View view) {
        deleteButton.setEnabled(false);
        cancelButton.setEnabled(false);
        deleteButton.setText(getString(R.string.dialog_delete_room_btn_txt));
        deleteGroup();
    }

    private void onDeleteGroupCancelled(View view) {
        dismissDialog();
    }


    /**
     * Picks a message: server error by default, fixed texts for no connection and timeout, or the
     * response body for a ClientError. Then tries to read it as JSON. A body of {"message":"x"}
     * shows x; plain text fails to parse and is shown as it is.
     */
    private void onDeleteGroupError(VolleyError error) {
        dismissDialog();
        CharSequence responseString = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            responseString = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            responseString = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            byte[] data = error.networkResponse.data;
            if (data != null) {
                responseString = new String(data, StandardCharsets.UTF_8);
                Log.e(TAG, responseString.toString());
            }
        }
        try {
            JSONObject obj = new JSONObject(responseString.toString());
            Log.e(TAG, responseString.toString());
            activity.showSubtitleDialog(obj.getString("message"));
        } catch (JSONException e) {
            activity.showSubtitleDialog(responseString.toString());
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Removes the group from local storage by id and opens home. dismissDialog then does nothing
     * if navigation has already finished the activity.
     */
    private void onGroupDeleted(String ignored) {
        AppStorage.removeLocationById(activity, activity.getGroup().getId());
        Navigator.openHome(activity);
        dismissDialog();
    }

    private void onChangeNameClicked(View view) {
        showChangeNameDialog(activity);
    }

    private void onDeleteGroupClicked(View view) {
        showDeleteGroupDialog();
    }

    private void onAddDeviceClicked(View view) {
        showAddDeviceDialog();
    }



    /**
     * On STATUS_SUCCESS the group is replaced and stored, and every adapter row whose udid matches
     * (case-insensitive) is removed with the iterator, which avoids a
     * ConcurrentModificationException. If no rows remain, the group is removed locally and home
     * opens; otherwise only the device link is removed and the list redrawn.
     */
    private void onRemoveDeviceResponse(String udid, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("code").equals("STATUS_SUCCESS")) {
                DeviceGroupModel group = new DeviceGroupModel(json);
                activity.setGroup(group);
                AppStorage.upsertGroupModel(activity, group);
                List<Device> devices = deviceAdapter.getDevices();
                for (Iterator<Device> it = devices.iterator(); it.hasNext(); ) {
                    Device device = it.next();
                    if (device.getUdid().equalsIgnoreCase(udid)) {
                        it.remove();
                    }
                }
                if (deviceAdapter.getDevices().isEmpty()) {
                    AppStorage.removeLocationById(activity, activity.getGroup().getId());
                    Navigator.openHome(activity);
                } else {
                    AppStorage.removeGroupDevice(activity, udid, activity.getGroup().getId());
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        dismissDialog();
    }

    /**
     * Shows a toast only for no connection or timeout. A ClientError body is only logged, and any
     * other error closes the dialog silently.
     */
    private void onRemoveDeviceError(VolleyError volleyError) {
        volleyError.toString();
        if (volleyError instanceof NoConnectionError) {
            activity.showToastText(activity.getString(R.string.app_no_internet), Toast.LENGTH_SHORT);
        } else if (volleyError instanceof TimeoutError) {
            activity.showToastText(activity.getString(R.string.app_timeout_error), Toast.LENGTH_SHORT);
        } else if (volleyError instanceof ClientError) {
            byte[] data = volleyError.networkResponse.data;
            if (data != null) {
                String json = new String(data, StandardCharsets.UTF_8);
                Log.e(TAG, json.toString());
            }
        }
        dismissDialog();
    }

    /**
     * The response body is not read; reaching this callback is enough to apply the new name to the
     * group model, storage and header text.
     */
    private void onGroupNameUpdated(String name, String response) {
        activity.getGroup().setName(name);
        AppStorage.updateGroupModel(activity, activity.getGroup());
        groupNameText.setText(name);
        dismissDialog();
    }

    /**
     * The name stays unchanged; the error goes to Logger2 after the dialog closes.
     */
    private void onGroupNameError(VolleyError volleyError) {
        dismissDialog();
        Logger2.logError(volleyError);
    }



    
    /**
     * Keeps the current group name and sends the given device list as the group's membership.
     */
    private void removeDevice(JSONArray devices, String udid) {
        ApiClient.updateGroup(activity.getSessionToken(), activity.getGroup().getId(), activity.getGroup().getName(), devices, response -> onRemoveDeviceResponse(udid, response), error -> onRemoveDeviceError(error));
    }

    /**
     * Accepts 3 to 15 characters inclusive: "ab" (2) shows the error and "Kitchen" (7) is sent.
     * The keyboard is hidden while shownDialog is still this dialog, and the current device ids
     * are sent unchanged with the new name.
     */
    private void onSaveNameClicked(EditText editText, TextInputLayout textInputLayout, IconButton updateButton, Button cancelButton, View view) {
        String deviceName = editText.getText().toString();
        if (deviceName.length() < 3 || deviceName.length() > 15) {
            editText.requestFocus();
            textInputLayout.setError(activity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }
        updateButton.setText(activity.getString(R.string.app_updating_action_txt));
        hideKeyboard(activity);
        updateButton.setEnabled(false);
        cancelButton.setEnabled(false);
        ApiClient.updateGroup(activity.getSessionToken(), activity.getGroup().getId(), deviceName, activity.getDeviceIds(), response -> onGroupNameUpdated(deviceName, response), error -> onGroupNameError(error));
    }

    /**
     * Dismisses directly, not through dismissDialog, so the activity and isAdded() checks are
     * skipped.
     */
    private void onCancelNameClicked(View view) {
        shownDialog.dismiss();
    }
}

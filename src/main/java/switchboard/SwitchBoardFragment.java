/*
 * Builds a control dashboard for one device or group from the status JSON that the host activity
 * holds, and keeps it in step with later updates. onCreate parses that status into configuration
 * fields: top-level entries typed timer, dimmer, toggle or power, and a "components" array of
 * switches, fans, curtains and dimmers. onCreateView then builds one view per configured part and
 * wires its callbacks to the send methods. Each send method builds a JSONObject and hands it to
 * hostActivity.applyStatus. updateDevice receives each new DeviceState, sets the power icon and
 * feedback area, and then either pauses the controls or pushes the values through
 * applyDeviceState. Every read and write uses the flat "name.feature" key layout when prefixedKeys
 * is set and the nested {name:{feature:value}} layout otherwise.
 */
package switchboard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import fan.dashboard.ToggleAdapter;
import widgets.CurtainControl;
import widgets.DimmerComponentView;
import widgets.FanComponentView;
import widgets.TimerControl;

import logging.Logger2;
import api.ApiClient;
import w9.PendingRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;
import z9.DimmerConfig;
import z9.TimerItem;
import z9.ToggleConfig;

public class SwitchBoardFragment extends DashboardFragment {
    /**
     * Set from getActivity in onCreate. Every command goes out through its applyStatus, and most
     * reads of the current state go through its getDeviceStatus.
     */
    private DeviceBaseActivity hostActivity;
    /**
     * Set in onCreate when a top-level status entry of type "power" has the value "master". When
     * set, togglePower and updateDevice take the power state from getMasterPower instead of the
     * top-level "pow" value.
     */
    private boolean masterMode;
    private ImageButton powerButton;
    private RelativeLayout feedbackLayout;
    private TextView powerOffText;
    private ImageView feedbackImage;
    /**
     * Created only when toggles is non-empty. Every later use is guarded by the same
     * toggles.isEmpty() check, so the two must stay in step.
     */
    private ToggleAdapter toggleAdapter;
    private List<ToggleConfig> toggles;
    private List<DimmerConfig> dimmerConfigs;
    /**
     * One view per entry of dimmerConfigs, filled in onCreateView. applyDeviceState, pauseUpdates
     * and resumeUpdates reach the dimmers through this list.
     */
    private List<DimmerComponentView> dimmerControls;
    /**
     * Keyed by the component "name" from the "components" array. A LinkedHashMap keeps the array
     * order, which becomes the order of the rows in the switch list.
     */
    private Map<String, SwitchAdapter.SwitchItem> switches;
    /**
     * Passed as the third constructor argument to SwitchAdapter. onCreateView sets it to true only
     * on a thing dashboard whose device reports admin or primary user.
     */
    private boolean useGridLayout;
    /**
     * The fan's display name: the user-config entry under the fan's name if one exists, otherwise
     * the component's "label". A rename of the fan overwrites it.
     */
    private String fanLabel ="";
    /**
     * The "components" entry whose type is "fan". If the array holds several, the last one wins.
     * When it is non-null, onCreateView builds fanControl and the speed feedback views.
     */
    private JSONObject fanComponent;
    private FanComponentView fanControl;
    private ImageView fanSpeedIcon;
    private TextView fanSpeedText;
    /**
     * Chooses the key layout for every read and write. It is true only on a thing dashboard whose
     * device isBridge. Example: switching "sw1" on sends {"sw1.pow":1} when true and
     * {"sw1":{"pow":1}} when false.
     */
    private boolean prefixedKeys;
    /**
     * The "components" entry whose type is "curtain". The last such entry wins. When non-null,
     * onCreateView builds curtainControl.
     */
    private JSONObject curtainComponent;
    private CurtainControl curtainControl;
    /**
     * Built from a top-level status entry of type "timer". applyDeviceState reads the value under
     * its key as the remaining seconds of the main timer.
     */
    private TimerItem timerConfig;
    private TimerControl timerControl;
    private SwitchAdapter switchAdapter;
    /**
     * One field shared by the rename dialogs and the timer dialog. It refers only to the most
     * recently opened dialog. The confirm, clear, dismiss and API callbacks all close whatever it
     * refers to at that moment.
     */
    private Dialog componentDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the lists and component fields filled in onCreate, which runs earlier in the
        // fragment lifecycle.
        View view = inflater.inflate(R.layout.fragment_switch_board, container, false);
        LinearLayout powerButtonLayout = view.findViewById(R.id.fragment_switchboard_dashboard_PowerLayout);
        powerButton = view.findViewById(R.id.fragment_switchboard_dashboard_powerOnOff);
        feedbackLayout = view.findViewById(R.id.fragment_switchboard_dashboard_feedbackLayout);
        powerOffText = view.findViewById(R.id.fragment_switchboard_dashboard_powerOff_textView);
        RecyclerView switchBoardFunctionRecycler = view.findViewById(R.id.fragment_switchBoard_function_recycler);
        feedbackImage = view.findViewById(R.id.fragment_switchboard_dashboard_ImageView);
        ViewGroup rootLayout = view.findViewById(R.id.fragment_switch_board_rl);
        LinearLayout componentsLayout = view.findViewById(R.id.fragment_switchboard_components_ll);
        int deviceFeedBackImage = 0;
        // Device type 16 gets its own feedback drawable. Every other type shares the second one.
        if(hostActivity.getDeviceType() == 16)
            deviceFeedBackImage = R.drawable.ic_thing_dark_16;
        else
            deviceFeedBackImage = R.drawable.ic_thing_dark_10;

        feedbackImage.setImageDrawable(ContextCompat.getDrawable(hostActivity, deviceFeedBackImage));

        // The listener is on the whole power layout rather than the button, so a tap anywhere in
        // the row toggles power.
        powerButtonLayout.setOnClickListener(this::togglePower);
        if(!toggles.isEmpty()) {
            // Starts with an empty state object. The real values arrive through
            // toggleAdapter.setState in applyDeviceState.
            toggleAdapter = new ToggleAdapter(hostActivity, toggles, new JSONObject(), this::sendPowerToggle);
            switchBoardFunctionRecycler.setLayoutManager(new LinearLayoutManager(hostActivity));
            switchBoardFunctionRecycler.setAdapter(toggleAdapter);
        }
        if(!dimmerConfigs.isEmpty()) {
            // The user config holds user-chosen component names. A host that is not a thing
            // dashboard gets an empty object, so the dimmers fall back to their configured labels.
            JSONObject userConfig;
            if(hostActivity instanceof ThingDashboardActivity)
                userConfig = ((ThingDashboardActivity)hostActivity).getDevice().getUserConfigJson();
            else
                userConfig = new JSONObject();
            ViewGroup componentsLayoutd = view.findViewById(R.id.fragment_switch_dimmer_component_ll);
            RelativeLayout.LayoutParams viewsLP;
            for(DimmerConfig dimmerConfig: dimmerConfigs) {
                viewsLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each dimmer gets its own view. Adding it to dimmerControls is what lets later
                // status updates and pause/resume reach it.
                DimmerComponentView componentView = new DimmerComponentView(hostActivity, dimmerConfig, userConfig);
                componentsLayoutd.addView(componentView, viewsLP);
                // The rename callback captures this view, so the confirmed name is written back to
                // the same dimmer.
                componentView.setListeners(this::sendDimmerLevel, this::sendDimmerPower, ()->renameDimmer(componentView));
                dimmerControls.add(componentView);
            }
        }
        // With no switches, the whole components block is hidden and no switch adapter is created.
        // switchAdapter then stays null, which pauseUpdates and resumeUpdates check for.
        if(switches.size() == 0)
            componentsLayout.setVisibility(View.GONE);
        else {
            componentsLayout.setVisibility(View.VISIBLE);
            RecyclerView switchRecycler = view.findViewById(R.id.fragment_switchBoard_dashboard_switches_recycler);
            // An even switch count uses a two-column grid and an odd count uses a single column.
            // Example: 4 switches fill 2 rows of 2, while 3 switches take 3 rows.
            if (switches.size() % 2 == 0)
                switchRecycler.setLayoutManager(new GridLayoutManager(hostActivity, 2));
            else
                switchRecycler.setLayoutManager(new LinearLayoutManager(hostActivity, RecyclerView.VERTICAL, false));

            if (hostActivity instanceof ThingDashboardActivity && (((ThingDashboardActivity) hostActivity).getDevice().isAdmin() || ((ThingDashboardActivity) hostActivity).getDevice().isPrimaryUser()))
                useGridLayout = true;
            else
                useGridLayout = false;
            // The new list holds the same SwitchItem objects as the map. Changes made through the
            // map, followed by refreshItem, are therefore seen by the adapter.
            List<SwitchAdapter.SwitchItem> items = new ArrayList(switches.values());
            switchAdapter = new SwitchAdapter(hostActivity, items, useGridLayout);
            // Routes each switch row event. A timer request opens the timer dialog for that key, a
            // power change sends the switch's pow value, and a rename request opens the rename
            // dialog.
            switchAdapter.setListener(new SwitchAdapter.SwitchAdapterListener() {
                @Override
                public void onTimerRequested(SwitchAdapter.SwitchItem item) {
                    showTimerDialog(item.getKey(), item.getLabel());
                }

                @Override
                public void onPowerChanged(SwitchAdapter.SwitchItem item, boolean powerOn) {
                    sendSwitchPower(item.getKey(), powerOn);
                }

                @Override
                public void onRenameRequested(SwitchAdapter.SwitchItem item) {
                    showRenameDialog(item.getKey(), item.getLabel());
                }
            });
            switchRecycler.setAdapter(switchAdapter);
        }
        if(fanComponent !=null){
            ViewGroup  componentsLayoutd = view.findViewById(R.id.fragment_switch_fan_component_ll);
            // The speed feedback row is made visible only when a fan component exists.
            // applyDeviceState and pauseUpdates toggle it afterwards.
            LinearLayout fanFeedBack = view.findViewById(R.id.fragment_switch_fan_dashboard_speed_linearLayout);
            fanSpeedText = view.findViewById(R.id.fragment_switch_fan_dashboard_speed_textView);
            fanSpeedIcon = view.findViewById(R.id.fragment__switch_fan_dashboard_Speed_imageView);
            fanFeedBack.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams viewsLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewsLP.addRule(RelativeLayout.BELOW, R.id.fragment_switchboard_components_ll);
            fanControl = new FanComponentView(hostActivity, fanComponent, hostActivity.getDeviceStatus(), fanLabel);
            componentsLayoutd.addView(fanControl, viewsLP);
            // Connects the fan's speed, power, timer and mode changes to the matching send
            // methods, and its timer and rename taps to the dialogs. The third listener slot is
            // passed as null.
            fanControl.setListeners(this::sendFanSpeed, this::sendFanPower, null,
                this::sendFanTimer, this::sendFanMode,
                this::showFanTimerDialog, this::showFanRenameDialog);
        }
        if(curtainComponent != null){
            ViewGroup  componentsLayoutd = view.findViewById(R.id.fragment_switch_curtain_component_ll);
            RelativeLayout.LayoutParams viewsLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            curtainControl = new CurtainControl(hostActivity, curtainComponent, hostActivity.getDeviceStatus());
            componentsLayoutd.addView(curtainControl, viewsLP);
            // Open, stop and close each send one action code through the curtain methods below.
            curtainControl.setCallbacks(this::openCurtain, this::stopCurtain, this::closeCurtain);
        }
        if(timerConfig != null){
            RelativeLayout.LayoutParams viewsLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timerControl = new TimerControl(hostActivity, timerConfig, hostActivity.getDeviceStatus());
            // The main timer control is added straight to the root layout rather than to one of
            // the component containers.
            rootLayout.addView(timerControl, viewsLP);
            timerControl.setCallbacks(this::showMainTimerDialog, this::sendMainTimer);
        }
        return view;
    }
    /**
     * Sends the opposite of the current power state. The state is normally the top-level "pow"
     * value, and a missing value reads as 0, so the first tap sends 1. In master mode the state
     * comes from getMasterPower, falling back to "pow" when that returns -1. Any non-zero value
     * counts as on, so a state of 2 sends {"pow":0}.
     */
    private void togglePower(View view) {
        JSONObject sendStatus = new JSONObject();
        JSONObject deviceStatus = hostActivity.getDeviceStatus();
        int devicePowerStatus = deviceStatus.optInt("pow", 0);
        if(masterMode){
            devicePowerStatus = getMasterPower(deviceStatus);
            if(devicePowerStatus == -1)
                devicePowerStatus = deviceStatus.optInt("pow", 0);
        }
        try {
            if(devicePowerStatus == 0) {
                sendStatus.put("pow", 1);
            }
            else {
                sendStatus.put("pow", 0);
            }
            hostActivity.applyStatus(sendStatus);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }
    /**
     * Converts the picker values to seconds and sends them as the timer for switchKey. Example: 1
     * hour 30 minutes gives 3600 + 1800 = 5400, sent as {"sw1.timer":5400} in the flat layout or
     * {"sw1":{"timer":5400}} in the nested one.
     */
    private void confirmTimer(NumberPicker hoursPicker, NumberPicker minutesPicker, String  switchKey, View view){
        int hoursValue = hoursPicker.getValue();
        int minValue = minutesPicker.getValue();
        hoursPicker.clearFocus();
        minutesPicker.clearFocus();
        int seconds = hoursValue * 3600;
        seconds += minValue * 60;
        // A zero duration is rejected with a toast, and the dialog stays open so the user can pick
        // again.
        if(seconds == 0){
            hostActivity.showToastText(hostActivity.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }
        JSONObject sendStatus = new JSONObject();
        try {
            if(prefixedKeys)
                sendStatus.put(switchKey+".timer", seconds);
            else {
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put("timer", seconds);
                sendStatus.put(switchKey, sectionSatus);
            }
            hostActivity.applyStatus(sendStatus);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
        // Closes the dialog once the send has been attempted, whether or not the JSON step failed.
        if(componentDialog != null && componentDialog.isShowing())
            componentDialog.dismiss();
    }
    /**
     * Resets both pickers and sends 0 as the timer value for switchKey, using the same key layout
     * as confirmTimer, then closes the dialog.
     */
    private void clearTimer(NumberPicker minutesPicker, NumberPicker hrPicker, String  switchKey, View view){
        minutesPicker.setValue(0);
        hrPicker.setValue(0);
        JSONObject sendStatus = new JSONObject();
        try {
            if(prefixedKeys)
                sendStatus.put(switchKey+".timer", 0);
            else {
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put("timer", 0);
                sendStatus.put(switchKey, sectionSatus);
            }
            hostActivity.applyStatus(sendStatus);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
        if(componentDialog != null && componentDialog.isShowing())
            componentDialog.dismiss();
    }
    /**
     * On shows the device image over the drawable background. Off shows the power-off text over a
     * flat colour. Each state hides the other's view.
     */
    private void setFeedbackVisible(boolean on){
        if (on) {
            powerOffText.setVisibility(View.INVISIBLE);
            feedbackImage.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.thing_feedback_view_background, null));
        } else {
            feedbackImage.setVisibility(View.INVISIBLE);
            powerOffText.setVisibility(View.VISIBLE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
        }
    }
    /**
     * Tints the power button with the on or off colour resource.
     */
    private void setPowerIconState(boolean on){
        if(on)
            powerButton.setColorFilter(getResources().getColor(R.color.powerOnColor));
        else
            powerButton.setColorFilter(getResources().getColor(R.color.powerOffColor));
    }
    /**
     * Pushes one status snapshot into every control that exists. The main timer, dimmers, toggles
     * and switches are always updated. The fan is updated last, so its early return on power 0
     * skips only the fan's timer, mode and speed.
     */
    private void applyDeviceState(JSONObject deviceStatus){
        if(this.timerConfig != null) {
            int passedTime = deviceStatus.optInt(this.timerConfig.getKey(), 0);
            // Re-enables the main timer here because pauseUpdates disables it and resumeUpdates
            // does not enable it again.
            timerControl.enableControls();
            timerControl.setTimer(passedTime);
        }
        if(!this.dimmerControls.isEmpty()) {
            JSONObject statusObj;
            for (DimmerComponentView controlView : this.dimmerControls) {
                // Missing values default to 1 in both layouts, so a dimmer with no status is shown
                // as on at level 1.
                int powerStatus = 1, dimLevel = 1;
                if(prefixedKeys) {
                    powerStatus = deviceStatus.optInt(controlView.getFeatureConfigDimmer().getName() + ".pow", 1);
                    dimLevel = deviceStatus.optInt(controlView.getFeatureConfigDimmer().getName() + ".dim", 1);
                }
                else {
                    statusObj = deviceStatus.optJSONObject(controlView.getFeatureConfigDimmer().getName());
                    if (statusObj != null) {
                        powerStatus = statusObj.optInt("pow", 1);
                        dimLevel = statusObj.optInt("dim", 1);
                    }
                }
                // Only dimmers that have a power feature show a power state, and their slider is
                // locked while off. Dimmers without one always keep the slider enabled.
                if(controlView.getFeatureConfigPower() != null) {
                    controlView.setDimerPower((powerStatus != 0));
                    if (powerStatus == 0)
                        controlView.disableSlider();
                    else
                        controlView.enableSlider();
                }
                else{
                    controlView.enableSlider();
                }
                // The level is applied even when the dimmer is off, so the slider keeps its last
                // position.
                controlView.setDimerProgress(dimLevel);
            }
        }
        if(!this.toggles.isEmpty())
            toggleAdapter.setState(deviceStatus);
        if(this.switches.size() != 0){
            // Each switch reads its own pow and timer values and refreshes its row.
            for(SwitchAdapter.SwitchItem si: this.switches.values())
                applySwitchState(si, deviceStatus);
        }
        try {
            if(fanComponent !=null){
                if (fanControl.getFeatureConfigFanPower() != null) {
                    int statusValue;
                    if(prefixedKeys)
                        statusValue = deviceStatus.optInt("fan." + fanControl.getFeatureConfigFanPower().getKey());
                    else
                        statusValue = deviceStatus.optJSONObject("fan") != null ? deviceStatus.optJSONObject("fan").optInt(fanControl.getFeatureConfigFanPower().getKey()) : 0;
                    // With the fan off, its controls and speed feedback are hidden, and the method
                    // returns before the fan's timer, mode and speed are read.
                    if (statusValue == 0) {
                        fanControl.setFanPower(false);
                        fanSpeedIcon.setVisibility(View.INVISIBLE);
                        fanSpeedText.setVisibility(View.INVISIBLE);
                        fanControl.hideControls();
                        return;
                    }
                    fanControl.setFanPower(true);
                    fanControl.showControls();
                    fanSpeedIcon.setVisibility(View.VISIBLE);
                    fanSpeedText.setVisibility(View.VISIBLE);
                }
                int timerValue;
                if (fanControl.getTimerFeatureConfig() != null) {
                    if(prefixedKeys)
                        timerValue = deviceStatus.optInt("fan." + fanControl.getTimerFeatureConfig().getKey(), 0);
                    else
                        timerValue = deviceStatus.getJSONObject("fan").optInt(fanControl.getTimerFeatureConfig().getKey(), 0);
                    fanControl.setTimer(timerValue);
                }
                if(fanControl.getFeatureConfigMode() != null) {
                    // The mode view is given the whole status and reads its own key from it.
                    fanControl.setMode(deviceStatus);
                }
                if(fanControl.getFeatureConfigFanSpeed() != null){
                    int fanSpeed;
                    if(prefixedKeys)
                        fanSpeed = hostActivity.getDeviceStatus().optInt("fan."+fanControl.getFeatureConfigFanSpeed().getKey(), 1);
                    else
                        fanSpeed = hostActivity.getDeviceStatus().getJSONObject("fan").optInt(fanControl.getFeatureConfigFanSpeed().getKey(), 1);
                    fanControl.setSpeed(fanSpeed);
                    fanSpeedText.setText(getResources().getString(R.string.fragment_dashboard_tv_feedbackView_speed, fanSpeed));
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * An empty component key makes sendComponentTimer read and write the timer key at the top
     * level of the status.
     */
    private void sendMainTimer(int seconds){
        sendComponentTimer("", this.timerConfig.getKey(), seconds);
    }
    private void sendFanTimer(int seconds){
        // Sent under the "fan" section, as "fan.<key>" in the flat layout or {"fan":{<key>:…}} in
        // the nested one.
        sendComponentTimer("fan", this.fanControl.getTimerFeatureConfig().getKey(), seconds);
    }
    /**
     * Sends the speed under the fan's speed key inside the "fan" section. applyStatus is called
     * even after a JSON error, with whatever the payload holds.
     */
    private void sendFanSpeed(int speedVal){
        JSONObject payload = new JSONObject();
        try {
            if(prefixedKeys)
                payload.put("fan."+this.fanControl.getFeatureConfigFanSpeed().getKey(), speedVal);
            else{
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put(this.fanControl.getFeatureConfigFanSpeed().getKey(), speedVal);
                payload.put("fan", sectionSatus);
            }
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
        hostActivity.applyStatus(payload);
    }
    private void showMainTimerDialog(){
        try {
            showTimerDialog(this.timerConfig.getKey(), this.timerConfig.getLabel());
        } catch (JSONException err) {
            Logger2.error(err.toString());
        }
    }
    private void renameDimmer(DimmerComponentView componentView){
        // The dimmer's configured name serves as the component key for the rename request and the
        // user-config entry.
        showDimmerRenameDialog(componentView.getFeatureConfigDimmer().getName(), componentView);
    }
    private void showFanRenameDialog(){
        // The dialog is prefilled with fanLabel, which tracks renames made in this fragment. The
        // fan's timer dialog title comes from fanControl.getFanLabel instead.
        showRenameDialog(this.fanControl.getFanKey(), this.fanLabel);
    }
    private void showFanTimerDialog(){
        showTimerDialog(this.fanControl.getFanKey(), this.fanControl.getFanLabel());
    }
    /**
     * Sends action 1. In the flat layout the key is "<curtain name>.action". In the nested layout
     * a bare top-level "action" key is sent.
     */
    private void openCurtain(){
        try {
            JSONObject payload = new JSONObject();
            if(prefixedKeys)
                payload.put(this.curtainControl.getCurtainConfig().getName()+".action", 1);
            else {
                payload.put("action", 1);
            }
            hostActivity.applyStatus(payload);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }
    /**
     * Sends action 2, with the same key choice as openCurtain.
     */
    private void stopCurtain(){
        try {
            JSONObject payload = new JSONObject();
            if(prefixedKeys)
                payload.put(this.curtainControl.getCurtainConfig().getName()+".action", 2);
            else {
                payload.put("action", 2);
            }
            hostActivity.applyStatus(payload);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }
    /**
     * Sends action 0, with the same key choice as openCurtain.
     */
    private void closeCurtain(){
        try {
            JSONObject payload = new JSONObject();
            if(prefixedKeys)
                payload.put(this.curtainControl.getCurtainConfig().getName()+".action", 0);
            else {
                payload.put("action", 0);
            }
            hostActivity.applyStatus(payload);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Applies a new device state to the whole dashboard. Updates are ignored when there is no
     * host, no state, or the host is finishing.
     */
    @Override
    public void updateDevice(DeviceState deviceState){
        if(hostActivity == null || deviceState == null || hostActivity.isFinishing())
            return;
        JSONObject deviceStatus;
        try {
            // A failed conversion is treated as an empty status. That status then reads as power 0
            // below.
            deviceStatus = deviceState.toJson();
        } catch (JSONException | NullPointerException err) {
            deviceStatus = new JSONObject();
        }
        // Hides the feedback image first. setFeedbackVisible(true) shows it again when the device
        // turns out to be on.
        hideFeedback();
        int devicePower;
        try{
            // getInt throws when "pow" is missing, which is treated as off.
            devicePower = deviceStatus.getInt("pow");
        }catch (JSONException err){
            devicePower = 0;
        }
        Context context = getContext();
        // Stops when the fragment has no context, because the setters below load colours and
        // drawables through getResources.
        Resources resources = (context != null) ? context.getResources() : null;
        if (resources == null)
            return;
        // Master mode never pauses or resumes the controls and always applies the state. A result
        // of -1 shows the feedback area but leaves the power icon as it was.
        if (masterMode) {
            //master mode handles powers of all switches. When any one is on then mark the device on
            devicePower = getMasterPower(deviceStatus);
            if (devicePower == -1) {
                setFeedbackVisible(true);
            } else if (devicePower == 0) {
                setPowerIconState(false);
                setFeedbackVisible(false);
            } else {
                setPowerIconState(true);
                setFeedbackVisible(true);
            }
            applyDeviceState(deviceStatus);
        }
        else if (devicePower == 0) {
            setPowerIconState(false);
            setFeedbackVisible(false);
            pauseUpdates();
        } else {
            setPowerIconState(true);
            setFeedbackVisible(true);
            // Controls are re-enabled before the new values are written to them.
            resumeUpdates();
            applyDeviceState(deviceStatus);
        }
    }

    /**
     * Disables every control that exists, including the main timer, and hides the fan's speed
     * feedback. resumeUpdates undoes all of this except the timer, which applyDeviceState
     * re-enables.
     */
    public void pauseUpdates(){
        if(switchAdapter !=null)
            switchAdapter.pause();
        if(timerConfig != null) {
            timerControl.disableControls();
        }
        if(!this.toggles.isEmpty())
            toggleAdapter.disableAll();
        if(!this.dimmerControls.isEmpty()){
            for (DimmerComponentView controlView : this.dimmerControls) {
              controlView.disableControls();
            }
        }
        if(fanComponent !=null && fanControl !=null) {
            fanSpeedIcon.setVisibility(View.INVISIBLE);
            fanSpeedText.setVisibility(View.INVISIBLE);
            fanControl.disableControls();
        }
    }
    /**
     * Re-enables switches, dimmers, the fan and toggles. It is called from updateDevice just
     * before applyDeviceState.
     */
    public void resumeUpdates(){
        if(switchAdapter !=null)
            switchAdapter.resume();
        if(!this.dimmerControls.isEmpty()){
            for (DimmerComponentView controlView : this.dimmerControls) {
                controlView.enableControls();
            }
        }
        if(fanComponent !=null && fanControl !=null) {
            fanSpeedIcon.setVisibility(View.VISIBLE);
            fanSpeedText.setVisibility(View.VISIBLE);
            fanControl.enableControls();
        }
        if(!this.toggles.isEmpty())
            toggleAdapter.enableAll();
    }
    /**
     * A group host is always shown as online, while a thing host reports its own isOnline. Any
     * host that is not a group is cast to ThingDashboardActivity. The dashboard is then redrawn
     * from the host's current model.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(hostActivity instanceof GroupDashboardActivity)
            showOfflineMessage(true, hostActivity.getDeviceName());
        else
            showOfflineMessage(((ThingDashboardActivity) hostActivity).isOnline(), hostActivity.getDeviceName());
        updateDevice(hostActivity.getThingModel());
    }

    /**
     * Hides the feedback image and, when a main timer exists, the timer control's own feedback.
     */
    public void hideFeedback(){
        feedbackImage.setVisibility(View.INVISIBLE);
        if(timerConfig != null) {
            timerControl.hideFeedback();
        }
    }
    /**
     * Only valid on a thing dashboard; it does nothing on any other host. componentDialog is one
     * shared field, so opening a dialog replaces the reference to an earlier one.
     */
    public void showRenameDialog(final String componentKey, final String componentLabel){
        if (!(hostActivity instanceof ThingDashboardActivity)) return;
        final ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) hostActivity;
        componentDialog = new Dialog(thingDashboardActivity);
        // The dialog has no title bar and cannot be dismissed by back or an outside tap, so it
        // closes only through its buttons or the rename callbacks.
        componentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        componentDialog.setCancelable(false);
        componentDialog.setContentView(R.layout.dialog_update_component_name);
        Window window = componentDialog.getWindow();
        // Without a window the method returns and the dialog is never shown, though
        // componentDialog already refers to it.
        if(window==null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Button confirmActionBtn = componentDialog.findViewById(R.id.dialog_component_name_update_action_btn);
        final Button cancelActionBtn = componentDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        final EditText componentNameEt = componentDialog.findViewById(R.id.dialog_component_name_et);
        componentNameEt.setText(componentLabel);
        // The confirm button receives both buttons, so the handler can disable them while a
        // request runs and re-enable them on error.
        confirmActionBtn.setOnClickListener(v -> onRenameConfirm(componentNameEt, confirmActionBtn, cancelActionBtn, thingDashboardActivity, componentKey, v));
        cancelActionBtn.setOnClickListener(this::dismissRenameDialog);
        componentDialog.show();
    }
    /**
     * Works like showRenameDialog, but is prefilled with the view's current label and routes the
     * confirm to the dimmer handlers, which update that view.
     */
    public void showDimmerRenameDialog(final String componentKey, DimmerComponentView componentView){
        if (!(hostActivity instanceof ThingDashboardActivity)) return;
        final ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) hostActivity;
        componentDialog = new Dialog(thingDashboardActivity);
        componentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        componentDialog.setCancelable(false);
        componentDialog.setContentView(R.layout.dialog_update_component_name);
        Window window = componentDialog.getWindow();
        if(window==null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Button confirmActionBtn = componentDialog.findViewById(R.id.dialog_component_name_update_action_btn);
        final Button cancelActionBtn = componentDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        final EditText componentNameEt = componentDialog.findViewById(R.id.dialog_component_name_et);
        componentNameEt.setText(componentView.getDimerLabel());
        confirmActionBtn.setOnClickListener(v -> onDimmerRenameConfirm(componentNameEt, confirmActionBtn, cancelActionBtn, thingDashboardActivity, componentKey, componentView, v));
        cancelActionBtn.setOnClickListener(this::dismissDimmerRenameDialog);
        componentDialog.show();
    }
    /**
     * Validates the new name, then applies it through one of two paths. In internet mode it calls
     * the API. Otherwise it queues the change for later sync and applies it locally straight away.
     */
    private void onRenameConfirm(EditText componentNameEt, Button confirmActionBtn, Button cancelActionBtn, ThingDashboardActivity thingDashboardActivity, String componentKey, View view){
        if(componentNameEt.getText() == null){
            componentNameEt.setError(hostActivity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        final String updatedComponentName = componentNameEt.getText().toString();
        // An empty name gets the warning text. A non-empty name shorter than 2 or longer than 15
        // characters gets the length message. Example: "A" and a 16-character name are both
        // rejected.
        if (updatedComponentName.isEmpty()){
            componentNameEt.setError(hostActivity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        if( updatedComponentName.length() <2 || updatedComponentName.length() >15 ) {
            componentNameEt.requestFocus();
            componentNameEt.setError(hostActivity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }
        componentNameEt.clearFocus();
        // Both buttons are disabled and the confirm button shows the updating text until the
        // request finishes.
        confirmActionBtn.setText(hostActivity.getString(R.string.app_updating_action_txt));
        confirmActionBtn.setEnabled(false);
        cancelActionBtn.setEnabled(false);
        // Outside internet mode, the change is stored as a PendingRequest of type
        // "update_component_name" carrying the session, udid, name and component key. A pending
        // sync is scheduled if none is already scheduled.
        if(!thingDashboardActivity.isInternetMode()){
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("sessionId", thingDashboardActivity.getSessionToken());
                requestParams.put("udid", thingDashboardActivity.getDevice().getUdid());
                requestParams.put("name", updatedComponentName);
                requestParams.put("component", componentKey);
                AppDatabase appDatabase = AppDatabase.getInstance(hostActivity);
                PendingRequest pendingRequest = new PendingRequest("update_component_name",
                        requestParams.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(pendingRequest);
                // The key is compared case-insensitively with the fan's key. Any other key goes to
                // updateSwitchLabel, which ignores keys that are not switches.
                if(fanComponent !=null && componentKey.equalsIgnoreCase(fanControl.getFanKey())) {
                    fanControl.setFanLabel(updatedComponentName);
                    fanLabel = updatedComponentName;
                }
                else
                    updateSwitchLabel(componentKey, updatedComponentName);
                // The user config stores the custom name under the component key. Writing it back
                // to the device and saving the thing keeps the name across restarts.
                JSONObject userConfig = ((ThingDashboardActivity) hostActivity).getDevice().getUserConfigJson();
                try {
                    userConfig.put(componentKey, updatedComponentName);
                } catch (JSONException err) {
                    Logger2.error(err.toString());
                }
                thingDashboardActivity.getDevice().setUserConfigFromJson(userConfig);
                AppStorage.saveThing(hostActivity, thingDashboardActivity.getDevice());
                if (!IACEApp.getInstance().isPendingSyncScheduled(hostActivity))
                    IACEApp.getInstance().schedulePendingSync();
            } catch (JSONException e) {
                Logger2.error(e.toString());
            }
            // In this path the dialog closes without waiting, because the rename is already
            // applied locally.
            componentDialog.dismiss();
            return;
        }
        // In internet mode, success goes to applyRename and failure goes to onRenameError. Both
        // receive the validated name and key.
        ApiClient.updateComponentName(thingDashboardActivity.getSessionToken(), thingDashboardActivity.getDevice().getUdid(),
            componentKey, updatedComponentName,response ->  applyRename(componentKey, updatedComponentName, thingDashboardActivity, response),
            error -> onRenameError(confirmActionBtn, cancelActionBtn, thingDashboardActivity, updatedComponentName, componentKey, error));
    }
    /**
     * Applies a confirmed rename locally in the same way as the queued path, but without creating
     * a PendingRequest, then closes the dialog.
     */
    private void applyRename(String componentKey, String updatedComponentName, ThingDashboardActivity thingDashboardActivity, String response) {
        if(fanComponent !=null && componentKey.equalsIgnoreCase(fanControl.getFanKey())) {
            fanControl.setFanLabel(updatedComponentName);
            fanLabel = updatedComponentName;
        }
        else
            updateSwitchLabel(componentKey, updatedComponentName);
        JSONObject userConfig = ((ThingDashboardActivity) hostActivity).getDevice().getUserConfigJson();
        try {
            userConfig.put(componentKey, updatedComponentName);
        } catch (JSONException err) {
            Logger2.error(err.toString());
        }
        thingDashboardActivity.getDevice().setUserConfigFromJson(userConfig);
        AppStorage.saveThing(hostActivity, thingDashboardActivity.getDevice());
        componentDialog.dismiss();
    }
    /**
     * Restores both buttons, then handles the error by kind. With no connection, the rename is
     * queued and applied locally as in the queued path. A timeout or client error only changes the
     * message that is logged. The dialog is closed for every kind.
     */
    private void onRenameError(Button confirmActionBtn, Button cancelActionBtn, ThingDashboardActivity thingDashboardActivity, String updatedComponentName, String componentKey, VolleyError error) {
        confirmActionBtn.setText(hostActivity.getString(R.string.activity_thing_update_txt));
        confirmActionBtn.setEnabled(true);
        cancelActionBtn.setEnabled(true);
        CharSequence errorMessage = hostActivity.getText(R.string.app_server_error);
        if( error instanceof NoConnectionError ){
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("sessionId", thingDashboardActivity.getSessionToken());
                requestParams.put("udid", thingDashboardActivity.getDevice().getUdid());
                requestParams.put("name", updatedComponentName);
                requestParams.put("component", componentKey);
                AppDatabase appDatabase = AppDatabase.getInstance(hostActivity);
                PendingRequest pendingRequest = new PendingRequest("update_component_name",
                        requestParams.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(pendingRequest);
                if(fanComponent !=null && componentKey.equalsIgnoreCase(fanControl.getFanKey())) {
                    fanControl.setFanLabel(updatedComponentName);
                    fanLabel = updatedComponentName;
                }
                else
                    updateSwitchLabel(componentKey, updatedComponentName);
                JSONObject userConfig = ((ThingDashboardActivity) hostActivity).getDevice().getUserConfigJson();
                try {
                    userConfig.put(componentKey, updatedComponentName);
                } catch (JSONException err) {
                    Logger2.error(err.toString());
                }
                thingDashboardActivity.getDevice().setUserConfigFromJson(userConfig);
                AppStorage.saveThing(hostActivity, thingDashboardActivity.getDevice());
                if (!IACEApp.getInstance().isPendingSyncScheduled(hostActivity))
                    IACEApp.getInstance().schedulePendingSync();
            } catch (JSONException e) {
                Logger2.error(e.toString());
            }
        }
        else if( error instanceof TimeoutError ) {
            errorMessage = hostActivity.getText(R.string.app_timeout_error);
        }
        else if( error instanceof ClientError ) {
            // For a client error the response body, decoded as UTF-8, becomes the logged message.
            byte[] errorBody = error.networkResponse.data;
            if( errorBody != null ) {
                errorMessage = new String(errorBody, StandardCharsets.UTF_8);
                Logger2.error(errorMessage.toString());
            }
        }
        Logger2.warn(errorMessage.toString());
        componentDialog.dismiss();
    }
    /**
     * Closes whichever dialog componentDialog currently refers to.
     */
    private void dismissRenameDialog(View view){
        componentDialog.dismiss();
    }
    /**
     * Uses the same validation and queue-or-API choice as onRenameConfirm, but always writes the
     * new label to the given dimmer view rather than to the fan or a switch.
     */
    private void onDimmerRenameConfirm(EditText componentNameEt, Button confirmActionBtn, Button cancelActionBtn, ThingDashboardActivity thingDashboardActivity, String componentKey, DimmerComponentView componentView, View view){
        if(componentNameEt.getText() == null){
            componentNameEt.setError(hostActivity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        final String updatedComponentName = componentNameEt.getText().toString();
        if (updatedComponentName.isEmpty()){
            componentNameEt.setError(hostActivity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        if( updatedComponentName.length() <2 || updatedComponentName.length() >15 ) {
            componentNameEt.requestFocus();
            componentNameEt.setError(hostActivity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }
        componentNameEt.clearFocus();
        confirmActionBtn.setText(hostActivity.getString(R.string.app_updating_action_txt));
        confirmActionBtn.setEnabled(false);
        cancelActionBtn.setEnabled(false);
        if(!thingDashboardActivity.isInternetMode()){
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("sessionId", thingDashboardActivity.getSessionToken());
                requestParams.put("udid", thingDashboardActivity.getDevice().getUdid());
                requestParams.put("name", updatedComponentName);
                requestParams.put("component", componentKey);
                AppDatabase appDatabase = AppDatabase.getInstance(hostActivity);
                PendingRequest pendingRequest = new PendingRequest("update_component_name",
                    requestParams.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(pendingRequest);
                componentView.setDimerLabel(updatedComponentName);
                JSONObject userConfig = ((ThingDashboardActivity) hostActivity).getDevice().getUserConfigJson();
                try {
                    userConfig.put(componentKey, updatedComponentName);
                } catch (JSONException err) {
                    Logger2.error(err.toString());
                }
                thingDashboardActivity.getDevice().setUserConfigFromJson(userConfig);
                AppStorage.saveThing(hostActivity, thingDashboardActivity.getDevice());
                if (!IACEApp.getInstance().isPendingSyncScheduled(hostActivity))
                    IACEApp.getInstance().schedulePendingSync();
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
            componentDialog.dismiss();
            return;
        }
        ApiClient.updateComponentName(thingDashboardActivity.getSessionToken(), thingDashboardActivity.getDevice().getUdid(),
            componentKey, updatedComponentName,response ->  applyDimmerRename(componentView,  updatedComponentName, componentKey, thingDashboardActivity, response),
            error -> onDimmerRenameError(confirmActionBtn, cancelActionBtn, thingDashboardActivity, updatedComponentName, componentKey, componentView, error));
    }
    /**
     * On API success it sets the dimmer's label, stores the name in the user config, saves the
     * thing and closes the dialog.
     */
    private void applyDimmerRename(DimmerComponentView componentView, String updatedComponentName, String componentKey, ThingDashboardActivity thingDashboardActivity, String response) {
        componentView.setDimerLabel(updatedComponentName);
        JSONObject userConfig = ((ThingDashboardActivity) hostActivity).getDevice().getUserConfigJson();
        try {
            userConfig.put(componentKey, updatedComponentName);
        } catch (JSONException err) {
            Logger2.error(err.toString());
        }
        thingDashboardActivity.getDevice().setUserConfigFromJson(userConfig);
        AppStorage.saveThing(hostActivity, thingDashboardActivity.getDevice());
        componentDialog.dismiss();
    }
    /**
     * Mirrors onRenameError for a dimmer. With no connection, the rename is queued and applied to
     * the dimmer view. Other errors only change the logged message, and the dialog closes in every
     * case.
     */
    private void onDimmerRenameError(Button confirmActionBtn, Button cancelActionBtn, ThingDashboardActivity thingDashboardActivity, String updatedComponentName, String componentKey, DimmerComponentView componentView, VolleyError error) {
        confirmActionBtn.setText(hostActivity.getString(R.string.activity_thing_update_txt));
        confirmActionBtn.setEnabled(true);
        cancelActionBtn.setEnabled(true);
        CharSequence errorMessage = hostActivity.getText(R.string.app_server_error);
        if( error instanceof NoConnectionError ){
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("sessionId", thingDashboardActivity.getSessionToken());
                requestParams.put("udid", thingDashboardActivity.getDevice().getUdid());
                requestParams.put("name", updatedComponentName);
                requestParams.put("component", componentKey);
                AppDatabase appDatabase = AppDatabase.getInstance(hostActivity);
                PendingRequest pendingRequest = new PendingRequest("update_component_name",
                        requestParams.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(pendingRequest);

                componentView.setDimerLabel(updatedComponentName);
                JSONObject userConfig = ((ThingDashboardActivity) hostActivity).getDevice().getUserConfigJson();
                try {
                    userConfig.put(componentKey, updatedComponentName);
                } catch (JSONException err) {
                    Logger2.error(err.toString());
                }
                thingDashboardActivity.getDevice().setUserConfigFromJson(userConfig);
                AppStorage.saveThing(hostActivity, thingDashboardActivity.getDevice());
                if (!IACEApp.getInstance().isPendingSyncScheduled(hostActivity))
                    IACEApp.getInstance().schedulePendingSync();
            } catch (JSONException e) {
                Logger2.error(e.toString());
            }
        }
        else if( error instanceof TimeoutError ) {
            errorMessage = hostActivity.getText(R.string.app_timeout_error);
        }
        else if( error instanceof ClientError ) {
            byte[] errorBody = error.networkResponse.data;
            if( errorBody != null ) {
                errorMessage = new String(errorBody, StandardCharsets.UTF_8);
                Logger2.warn(errorMessage.toString());
            }
        }
        Logger2.warn(errorMessage.toString());
        componentDialog.dismiss();
    }
    /**
     * Closes whichever dialog componentDialog currently refers to.
     */
    private void dismissDimmerRenameDialog(View view){
        componentDialog.dismiss();
    }
    /**
     * Sends the dimmer level under the dimmer's name. Example: level 40 on "d1" is {"d1.dim":40}
     * in the flat layout and {"d1":{"dim":40}} in the nested one.
     */
    private void sendDimmerLevel(int level, DimmerConfig dimmerConfig){
        JSONObject sendStatus = new JSONObject();
        try {
            if(prefixedKeys)
                sendStatus.put(dimmerConfig.getName()+".dim", level);
            else {
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put("dim", level);
                sendStatus.put(dimmerConfig.getName(), sectionSatus);
            }
            hostActivity.applyStatus(sendStatus);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }
    /**
     * Sends 1 or 0 as the dimmer's pow value, using the same key layouts as sendDimmerLevel.
     */
    private void sendDimmerPower(boolean powerLevel, DimmerConfig dimmerConfig){
        JSONObject sendStatus = new JSONObject();
        try {
            if(prefixedKeys)
                sendStatus.put(dimmerConfig.getName()+".pow", powerLevel?1:0);
            else {
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put("pow", powerLevel?1:0);
                sendStatus.put(dimmerConfig.getName(), sectionSatus);
            }
            hostActivity.applyStatus(sendStatus);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }
    /**
     * Sends the switch's pow value as 1 or 0. applyStatus sits outside the try, so it runs even
     * after a JSON error.
     */
    private void sendSwitchPower(String switchKey, boolean powerLevel){
        JSONObject sendStatus = new JSONObject();
        try {
            if(prefixedKeys)
                sendStatus.put(switchKey+".pow", powerLevel?1:0);
            else {
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put("pow", powerLevel ? 1 : 0);
                sendStatus.put(switchKey, sectionSatus);
            }
        }
        catch (JSONException e) {
            Logger2.warn(e.toString());
        }
        hostActivity.applyStatus(sendStatus);
    }
    /**
     * Toggle keys are always sent at the top level as 1 or 0, whatever prefixedKeys is set to.
     */
    private void sendPowerToggle(String toggleKey, boolean toggleStatus){
        JSONObject sendStatus = new JSONObject();
        try {
            if(toggleStatus)
                sendStatus.put(toggleKey, 1);
            else
                sendStatus.put(toggleKey, 0);
            hostActivity.applyStatus(sendStatus);
        }
        catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }
    /**
     * Opens a timer picker for any switch, the fan or the main timer, on any host type. Unlike the
     * rename dialogs it can be cancelled. The pickers allow 0–8 hours and 0–59 minutes, and the
     * hour handler caps the total at 8:00, which is 28800 seconds.
     */
    public void showTimerDialog(final String switchKey, String switchName){
        componentDialog = new Dialog(hostActivity);
        componentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        componentDialog.setCancelable(true);
        componentDialog.setContentView(R.layout.dialog_switch_timer);
        Window window = componentDialog.getWindow();
        if(window==null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final NumberPicker hrNumberPicker = componentDialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        final NumberPicker minNumberPicker = componentDialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        final TextView switchNameTv = componentDialog.findViewById(R.id.dialog_switch_timer_textView);
        final RelativeLayout setTimerLayout = componentDialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        final RelativeLayout resetTimerLayout = componentDialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);
        switchNameTv.setText(switchName);
        hrNumberPicker.setMaxValue(8);
        hrNumberPicker.setMinValue(0);
        minNumberPicker.setMaxValue(59);
        minNumberPicker.setMinValue(0);
        JSONObject deviceStatus = hostActivity.getDeviceStatus();
        int remainingTimerSeconds;
        // The flat layout reads the value as a string and parses it. The nested layout reads an
        // int from the switch's object, and a missing object counts as 0.
        if(prefixedKeys)
            remainingTimerSeconds = Integer.parseInt(deviceStatus.optString(switchKey+".timer", "0"));
        else {
            JSONObject switchStatus = deviceStatus.optJSONObject(switchKey);
            if (switchStatus != null) {
                remainingTimerSeconds = switchStatus.optInt("timer", 0);
            }
            else
                remainingTimerSeconds = 0;
        }
        // A running timer is shown as whole hours and minutes, with leftover seconds dropped.
        // Example: 5430 s gives 5430/3600 = 1 hour, remainder 1830, and 1830/60 = 30 minutes. The
        // reset button appears only while a timer is running.
        if(remainingTimerSeconds != 0){
            int hours, mins;
            hours = remainingTimerSeconds / 3600;
            mins = remainingTimerSeconds % 3600; //get the remainder
            mins = mins /60;
            hrNumberPicker.setValue(hours);
            minNumberPicker.setValue(mins);
            resetTimerLayout.setVisibility(View.VISIBLE);
        }
        else{
            hrNumberPicker.setValue(0);
            minNumberPicker.setValue(0);
            resetTimerLayout.setVisibility(View.GONE);
        }
        hrNumberPicker.setOnValueChangedListener(( picker, oldVal, newValue) -> onHourChanged(minNumberPicker, picker, oldVal, newValue) );
        minNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onMinuteChanged(hrNumberPicker, minNumberPicker, picker, oldVal, newVal) );
        setTimerLayout.setOnClickListener(v -> confirmTimer(hrNumberPicker, minNumberPicker, switchKey, v));
        resetTimerLayout.setOnClickListener(v -> clearTimer(minNumberPicker, hrNumberPicker, switchKey, v));
        componentDialog.show();
    }
    /**
     * Picking 8 hours forces the minutes to 0, so the pickers cannot go past 8:00.
     */
    private static void onHourChanged(NumberPicker minNumberPicker, NumberPicker hrNumberPicker, int oldVal, int newVal){
        if(newVal == 8){
            minNumberPicker.setValue(0);
        }
    }
    /**
     * While the hours are at 8, any change to the minutes snaps them back to 0.
     */
    private static void onMinuteChanged(NumberPicker hrNumberPicker, NumberPicker minNumberPicker, NumberPicker numberPicker, int oldVal, int newVal){
        if(hrNumberPicker.getValue() == 8)
            minNumberPicker.setValue(0);
    }
    /**
     * Sent only when it differs from the current mode. The current mode is read where it is
     * written, so a missing value (-1) always sends. Nested mode also puts the mode at the top level,
     * not inside "fan".
     */
    public void sendFanMode(int mode){
        JSONObject payload = new JSONObject();
        try {
            int deviceMode = hostActivity.getDeviceStatus().optInt((prefixedKeys ? "fan." : "") + this.fanControl.getFeatureConfigMode().getKey(), -1);
            if(deviceMode != mode) {
                if(prefixedKeys)
                    payload.put("fan."+this.fanControl.getFeatureConfigMode().getKey(), mode);
                else
                    payload.put(this.fanControl.getFeatureConfigMode().getKey(), mode);
                hostActivity.applyStatus(payload);
            }
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }
    /**
     * Sends 1 or 0 under the fan's power key inside the "fan" section, as "fan.<key>" in the flat
     * layout or {"fan":{<key>:…}} in the nested one.
     */
    public void sendFanPower(boolean powerLevel){
        JSONObject payload = new JSONObject();
        try {
            if(prefixedKeys)
                payload.put("fan."+this.fanControl.getFeatureConfigFanPower().getKey(), powerLevel?1:0);
            else{
                JSONObject sectionSatus = new JSONObject();
                sectionSatus.put(this.fanControl.getFeatureConfigFanPower().getKey(), powerLevel?1:0);
                payload.put("fan", sectionSatus);
            }
            hostActivity.applyStatus(payload);
        }
        catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }
    /**
     * Keys that are not switches are ignored. The put stores the same object back, and refreshItem
     * redraws its row.
     */
    public void updateSwitchLabel(String componentKey, String newLabel){
        SwitchAdapter.SwitchItem sw = this.switches.get(componentKey);
        if (sw != null) {
            sw.setLabel(newLabel);
            switches.put(componentKey, sw);
            switchAdapter.refreshItem(sw);
        }
    }
    /**
     * Reads pow and timer for one switch, treating missing values as 0, and redraws its row.
     * Example: nested {"sw1":{"pow":1,"timer":600}} sets power 1 and timer 600.
     */
    public void applySwitchState(SwitchAdapter.SwitchItem swItem, JSONObject deviceStatus){
        int swPow, swTmr;
        if(prefixedKeys){
            swPow = deviceStatus.optInt(swItem.getKey() + ".pow", 0);
            swTmr = deviceStatus.optInt(swItem.getKey() + ".timer", 0);
        }
        else {
            JSONObject switchObject = deviceStatus.optJSONObject(swItem.getKey());
            if (switchObject != null) {
                swPow = switchObject.optInt("pow", 0);
                swTmr = switchObject.optInt("timer", 0);
            } else {
                swPow = 0;
                swTmr = 0;
            }
        }
        swItem.setPower(swPow);
        swItem.setTimer(swTmr);
        switchAdapter.refreshItem(swItem);
    }
    /**
     * Reads the current value from the same key that will be written: "component.feature" in the
     * flat layout, feature inside the component's object in the nested one, or the bare feature
     * key when componentKey is null or empty. Example: a fan timer at 3600 and a pick of 3600
     * sends 0, while a pick of 1800 sends 1800.
     */
    public void sendComponentTimer(String componentKey, String featureKey, int seconds){
        JSONObject deviceStatus = hostActivity.getDeviceStatus();
        JSONObject payload = new JSONObject();
        int currentValue;
        if(componentKey != null && !componentKey.isEmpty()){
            if(prefixedKeys)
                currentValue = deviceStatus.optInt(componentKey + "." + featureKey, 0);
            else {
                JSONObject componentStatus = deviceStatus.optJSONObject(componentKey);
                currentValue = 0;
                if (componentStatus != null)
                    currentValue = componentStatus.optInt(featureKey, 0);
            }
        }
        else
            currentValue = deviceStatus.optInt(featureKey, 0);
        // selecting the value that is already active switches it off
        if(currentValue == seconds)
            seconds = 0;
        try {
            if(componentKey != null && !componentKey.isEmpty()){
                if(prefixedKeys)
                    payload.put(componentKey + "." + featureKey, seconds);
                else {
                    JSONObject sectionSatus = new JSONObject();
                    sectionSatus.put(featureKey, seconds);
                    payload.put(componentKey, sectionSatus);
                }
            }
            else
                payload.put(featureKey, seconds);
            hostActivity.applyStatus(payload);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity, onCreate returns before any list is created.
        hostActivity = (DeviceBaseActivity) getActivity();
        if( hostActivity == null )
            return;
        this.toggles = new ArrayList<>();
        this.dimmerConfigs = new ArrayList<>();
        this.dimmerControls = new ArrayList<>();
        this.switches = new LinkedHashMap<>();
        // The configuration is parsed from the host's readDeviceStatus, while updates and sends
        // later use getDeviceStatus.
        JSONObject deviceStatus = hostActivity.readDeviceStatus();
        if(deviceStatus !=null) {
            Iterator<String> keyIterator = deviceStatus.keys();
            String key;
            ComponentInfo deviceComponent;
            DimmerConfig dimmerConfig;
            ToggleConfig toggleConfig;
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                try {
                    // Each top-level value that is a JSON object is read as a typed component.
                    // Plain values such as a top-level "pow" make getJSONObject throw and are
                    // skipped silently. A later "timer" entry replaces an earlier one.
                    deviceComponent = new ComponentInfo(key, deviceStatus.getJSONObject(key));
                    if (deviceComponent.getType().equalsIgnoreCase("timer"))
                        this.timerConfig = new TimerItem(key, deviceStatus.getJSONObject(key));
                    else if (deviceComponent.getType().equalsIgnoreCase("dimmer")) {
                        dimmerConfig = new DimmerConfig(key, deviceStatus.getJSONObject(key));
                        this.dimmerConfigs.add(dimmerConfig);
                    }  else if (deviceComponent.getType().equalsIgnoreCase("toggle")) {
                        toggleConfig = new ToggleConfig(key, deviceStatus.getJSONObject(key));
                        this.toggles.add(toggleConfig);
                    } else if (deviceComponent.getType().equalsIgnoreCase("power")) {
                        masterMode = deviceComponent.getValue().equalsIgnoreCase("master");
                    }
                }catch (JSONException err){
                }
            }
            JSONObject userConfig;
            if(hostActivity instanceof ThingDashboardActivity) {
                Device device = ((ThingDashboardActivity) (hostActivity)).getDevice();
                if (device == null) {
                    // A thing dashboard with no device navigates back and skips the rest of
                    // onCreate, including the prefixedKeys setup.
                    hostActivity.onBackPressed();
                    return;
                }
                userConfig = device.getUserConfigJson();
            }
            else
                userConfig = new JSONObject();

            // A missing "components" array is treated as empty, which leaves no switches, fan or
            // curtain.
            JSONArray componentsArray = deviceStatus.optJSONArray("components");
            if(componentsArray == null)
                componentsArray = new JSONArray();
            // Replaces the map created above, so only switches from this array remain.
            switches = new LinkedHashMap<>();
            String switchKey;
            for( int i = 0; i < componentsArray.length(); i++ ) {
                try {
                    JSONObject componentData = componentsArray.getJSONObject(i);
                    switchKey = componentData.optString("type", "");
                    // The component's "type" decides its role. Curtains, fans and dimmers are
                    // stored separately and skip the switch branch.
                    if (switchKey.equalsIgnoreCase("curtain")) {
                        curtainComponent = componentData;
                        continue;
                    }
                    if (switchKey.equalsIgnoreCase("fan")) {
                        fanComponent = componentData;
                        // The fan's "name" is its user-config key. A custom name there takes
                        // priority over the component's "label".
                        switchKey = fanComponent.optString("name");
                        if(userConfig.has(switchKey))
                            fanLabel = userConfig.getString(switchKey);
                        else
                            fanLabel = fanComponent.optString("label");
                        continue;
                    }
                    if (switchKey.equalsIgnoreCase("dimmer")) {
                        // Dimmers from this array are appended after any found as top-level status
                        // entries.
                        dimmerConfig = new DimmerConfig(componentData.getString("name"), componentData);
                        this.dimmerConfigs.add(dimmerConfig);
                        continue;
                    }
                    // Anything else becomes a switch whose label is the user-config value under
                    // its name and whose power and timer start at 0. An entry with no "name"
                    // throws, is logged and is skipped. A repeated name replaces the earlier item
                    // but keeps its place in the map order.
                    SwitchAdapter.SwitchItem sw = new SwitchAdapter.SwitchItem(componentData, userConfig.optString(componentData.getString("name")), 0, 0);
                    switches.put(componentData.getString("name"), sw);
                }
                catch (JSONException err){
                    Logger2.error(err.toString());
                }
            }
        }
        // Runs after parsing, which does not depend on it. Only a thing dashboard whose device is
        // a bridge uses the flat layout, so group hosts always use the nested one.
        prefixedKeys = false;
        useGridLayout = false;
        if(hostActivity instanceof ThingDashboardActivity)
            prefixedKeys = ((ThingDashboardActivity)hostActivity).getDevice().isBridge();
    }
    /**
     * Returns -1 when the activity is gone or finishing. A group uses the top-level "pow" value
     * with a default of 0. A thing dashboard asks its device to resolve the power state from the
     * whole status.
     */
    private int getMasterPower(JSONObject deviceStatus){
        int actualSpeed;
        DeviceBaseActivity baseActivity = (DeviceBaseActivity) getActivity();
        if(baseActivity == null || baseActivity.isFinishing())
            return -1;
        if(baseActivity instanceof GroupDashboardActivity)
            return deviceStatus.optInt("pow", 0);

        Device device = ((ThingDashboardActivity)baseActivity).getDevice();
        actualSpeed = device.resolvePowerState(deviceStatus);
        return actualSpeed;
    }
}

/*
 * Shows an air conditioner's current state and turns each user action into a small partial-status
 * JSON object passed to the host activity's applyStatus. onCreate builds an AcState from the
 * host's stored status and thing model, merges the device's saved scene settings into AcState's
 * scene maps, and creates a MetricsPoller when metrics exist. onCreateView binds the views and
 * wires the listeners; all of them read acState, so they depend on onCreate having finished its
 * setup. updateDevice repaints every row from a DeviceState, and onResume calls it before starting
 * the poller. The scene dialog posts the full scene map to the server; on success it re-applies
 * the scene and saves the updated device settings to AppStorage.
 */
package ac.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.ThingFunctionAdapter;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.base.AppStorage;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import device.route.MetricsPoller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import z9.MetricItem;
import z9.SceneControllerInfo;
import z9.TimerItem;

/**
 * Holds view references for the whole screen plus the parsed AcState. Listeners and updateDevice
 * both work through the host activity: reads come from activity.getDeviceStatus(), and writes go
 * to activity.applyStatus() as objects holding only the changed keys.
 */
public class AcDashboardFragment extends DashboardFragment {
    /**
     * Tag for every log line written by this fragment.
     */
    public static final String TAG = AcDashboardFragment.class.getSimpleName();

    /**
     * Host activity, cast once in onCreate. Every listener and refresh calls through it, and
     * onResume also casts it further to ThingDashboardActivity for non-group hosts.
     */
    private DeviceBaseActivity activity;
    /**
     * Parsed capabilities and state helpers. It stays unset when onCreate returns early on an
     * empty status string.
     */
    private AcState acState;
    /**
     * Device settings for a single-device host, or an empty object for other hosts. The saved
     * "scene" entries are read from here in onCreate.
     */
    private JSONObject thingState;
    /**
     * Stays null unless the host is a ThingDashboardActivity and AcState reports metrics. onResume
     * and onPause skip the start and stop calls when it is null.
     */
    private MetricsPoller pollTimer;
    /**
     * True only for a single-device host whose AcState has timers.
     */
    private boolean hasTimers;

    private RelativeLayout feedbackLayout;

    private ImageButton powerButton;
    private TextView powerOffText;

    private LinearLayout coolerModesLayout;
    private RecyclerView modesRecycler;

    private RelativeLayout timerLayout;
    private RecyclerView timerRecycler;

    private LinearLayout powerLayout;
    private TextView roomTempText;
    private ImageView roomTempIcon;

    /**
     * Kept in a field so the asynchronous success and error handlers can dismiss the most recently
     * opened edit dialog.
     */
    private Dialog editSceneDialog;

    private SeekBar speedSeekBar;
    private TextView speedMinLabel;
    private TextView speedMaxLabel;

    private RecyclerView swingRecycler;
    private TextView onTimerText;
    private TextView offTimerText;
    private EditText tempEditText;
    private Button tempDecreaseButton;
    private Button tempIncreaseButton;
    private ImageView acIcon;
    private RelativeLayout caondaLayout;
    private RelativeLayout swingLayout;
    private RelativeLayout offTimerLayout;
    private RelativeLayout onTimerLayout;
    private RelativeLayout cleanFilterLayout;
    private TextView faultCodeText;
    private RelativeLayout speedLayout;
    private TextView speedText;

    /**
     * Created in onCreateView only when AcState has scenes and the title lookup succeeds. Later
     * calls are guarded by acState.hasScenes().
     */
    private SceneAdapter sceneAdapter;
    /**
     * Created only when AcState has modes. Every later use is guarded by acState.hasModes().
     */
    private ThingFunctionAdapter modeAdapter;


    public AcDashboardFragment() {}

    /**
     * Reads the stored status, builds acState, picks the settings source for the host type, and
     * folds saved scene definitions into AcState before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host that is not a DeviceBaseActivity makes this cast throw ClassCastException, so the
        // fragment must be placed in such an activity.
        activity = (DeviceBaseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            JSONObject state = activity.readDeviceStatus();
            // An empty status string stops setup here, which leaves acState, thingState and
            // pollTimer unset.
            if (state.toString().isEmpty()) {
                return;
            }
            acState = new AcState(state, activity.getThingModel());

            // Only a single-device dashboard has a Device with settings. A group dashboard gets an
            // empty object, so the scene merge below finds no "scene" key.
            if (activity instanceof ThingDashboardActivity) {
                Device device = ((ThingDashboardActivity) activity).getDevice();
                if (device == null) {
                    // Without a device there is nothing to show, so the screen is left right away.
                    activity.onBackPressed();
                    return;
                }
                thingState = device.getSettings();
            } else {
                thingState = new JSONObject();
            }
            
            // Each key under "scene" in the settings becomes a FunctionItem built from its saved
            // JSON and AcState's default name for that key. The name map is then overwritten with
            // the item's label, so renamed scenes show their saved label. A missing "scene"
            // object, or a key with no default name, throws JSONException. The exception is
            // logged, and scenes merged before that point are kept.
            if (acState.hasScenes()) {
                try {
                    JSONObject states = thingState.getJSONObject("scene");
                    Iterator<String> keys = states.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject val = states.getJSONObject(key);
                        FunctionItem item = new FunctionItem(key, acState.getSceneNames().getString(key), val);
                        acState.getScenes().put(key, item);
                        acState.getSceneNames().put(key, item.getLabel());
                    }
                } catch(JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
            // Timers are considered only for a single-device host. For groups the flag stays false
            // whatever AcState reports.
            hasTimers = false;
            if (activity instanceof ThingDashboardActivity) {
                hasTimers = acState.hasTimers();
            }
            // The poller is created only when metrics exist and the host is a single-device
            // dashboard. onResume starts it and onPause stops it.
            if (!acState.getMetrics().isEmpty() && activity instanceof ThingDashboardActivity) {
                // The poller is bound to the device's udid. It is created here but not started
                // until onResume.
                pollTimer = new MetricsPoller(((ThingDashboardActivity) activity).getDevice().getUdid(), 100000);
            }
        }
    }

    /**
     * Inflates the layout, looks up each view, hides sections whose function AcState lacks, and
     * wires listeners. The visible values are filled later by updateDevice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ac_dashboard, container, false);
        feedbackLayout = view.findViewById(R.id.fragment_ac_dashboard_feedback_layout);

        powerButton = view.findViewById(R.id.fragment_ac_dashboard_power_imageView);
        coolerModesLayout = view.findViewById(R.id.fragment_ac_dashboard_cooler_modes);
        modesRecycler = view.findViewById(R.id.fragment_ac_dashboard_modes_recyclerView);
        timerLayout = view.findViewById(R.id.fragment_ac_dashboard_timer_relativeLayout);
        timerRecycler = view.findViewById(R.id.fragment_ac_dashboard_timer_recyclerView);
        powerLayout = view.findViewById(R.id.fragment_ac_dashboard_powerLayout);
        roomTempText = view.findViewById(R.id.fragment_ac_dashboard_roomTemp_textView);
        roomTempIcon = view.findViewById(R.id.fragment_ac_dashboard_roomTemp_imageView);
        onTimerText = view.findViewById(R.id.fragment_ac_dashboard_ontimerIndicator_textView);
        LinearLayout fanSpeedLayout = view.findViewById(R.id.ac_dashboard_speed_LL);
        swingRecycler = view.findViewById(R.id.fragment_ac_dashboard_swing_recyclerView);
        tempEditText = view.findViewById(R.id.fragment_ac_dashboard_temp_editText);
        caondaLayout = view.findViewById(R.id.fragment_ac_dash_caonda_RL);
        swingLayout = view.findViewById(R.id.fragment_ac_dash_swing_RL);
        acIcon = view.findViewById(R.id.ac_frag_dash_ac_iv);
        offTimerLayout = view.findViewById(R.id.ac_off_timer_RL);
        onTimerLayout = view.findViewById(R.id.ac_on_timer_RL);
        faultCodeText = view.findViewById(R.id.ac_dash_flt_tv);


        offTimerText = view.findViewById(R.id.fragment_ac_dashboard_offtimerIndicator_textView);
        speedSeekBar = view.findViewById(R.id.fragment_ac_dashboard_speed_seekbar);
        speedMinLabel = view.findViewById(R.id.fragment_ac_dashboard_speed_seekbar_min_label);
        speedMaxLabel = view.findViewById(R.id.fragment_ac_dashboard_speed_seekbar_max_label);
        LinearLayout temperatureLayout = view.findViewById(R.id.ac_temprature_Ll);
        RelativeLayout scenesLayout = view.findViewById(R.id.fragment_ac_dashboard_scenes_relativeLayout);
        TextView scenesTitleText = view.findViewById(R.id.fragment_ac_dashboard_ac_scenes_textView);
        RecyclerView scenesRecycler = view.findViewById(R.id.fragment_ac_dashboard_scenes_recyclerView);
        cleanFilterLayout = view.findViewById(R.id.ac_dash_clean_filter_RL);
        speedLayout = view.findViewById(R.id.ac_dash_speed_RL);
        speedText = view.findViewById(R.id.ac_dash_speed_tv);

        // With no filter function the clean-filter row stays hidden for the fragment's life.
        // updateDevice only toggles this row when a filter function exists.
        if (acState.getFilterFunction() == null) cleanFilterLayout.setVisibility(View.GONE);

        // Register listener/callback for switching power on / off
        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject field = new JSONObject();
                try {
                    // The toggle reads "pow" from the live device status. A missing key counts as
                    // 0 (off), so the first tap then sends {"pow":1}.
                    if (activity.getDeviceStatus().optInt("pow", 0) == 0) {
                        field.put("pow", 1);
                    }
                    else {
                        field.put("pow", 0);
                    }
                    activity.applyStatus(field);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });


        // Modes appear as a two-column grid. The adapter's callback hands the tapped value to
        // setMode, which drops taps on the mode already active.
        if (!acState.hasModes()) {
            coolerModesLayout.setVisibility(View.GONE);
        }
        else {
            coolerModesLayout.setVisibility(View.VISIBLE);
            // Set up AC modes
            modeAdapter = new ThingFunctionAdapter(activity, acState.getModeFunction(), activity.getDeviceStatus(), (mode) -> {
                setMode(mode);
            });
            modesRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            modesRecycler.setAdapter(modeAdapter);
        }

        powerOffText = view.findViewById(R.id.fragment_ac_dashboard_powerOff_textView);
        // Set up fan speed seekbar
        int minSpeed = 0;
        // When there is no speed function the seek bar row is hidden, and maxSpeed falls back to 3
        // only so the clamp in the listener below has a value.
        int maxSpeed;
        if (!acState.hasSpeed()) {
            fanSpeedLayout.setVisibility(View.GONE);
            maxSpeed = 3;
        }
        else {
            fanSpeedLayout.setVisibility(View.VISIBLE);
            minSpeed = acState.getMinSpeed();
            maxSpeed = acState.getMaxSpeed();
            speedMinLabel.setText(String.valueOf(minSpeed));
            speedMaxLabel.setText(String.valueOf(maxSpeed));
            // The numeric end labels are filled but kept invisible. populateSpeedLabels draws one
            // label per step under the bar instead.
            speedMinLabel.setVisibility(View.INVISIBLE);
            speedMaxLabel.setVisibility(View.INVISIBLE);
            // setMax leaves the bar's lower end at 0, so values below the speed minimum are
            // possible while dragging. The listener below pulls them back up to the minimum.
            speedSeekBar.setMax(maxSpeed);
        }

        // Effectively-final copies that the anonymous listener can capture.
        int finalMinSpeed = minSpeed;
        int finalMaxSpeed = maxSpeed;
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Sends the speed only when the drag ends, not on every progress change, so a single
            // drag produces one status update.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject field = new JSONObject();
                try {
                    int progress = seekBar.getProgress();
                    // The clamp is written back to the bar before the value is read again, so the
                    // clamped value is the one sent. For example, with min 1 and max 5, a drag to
                    // 0 resets the bar to 1 and sends 1.
                    if (progress <= finalMinSpeed) {
                        speedSeekBar.setProgress(finalMinSpeed);
                    }
                    if (progress >= finalMaxSpeed) {
                        speedSeekBar.setProgress(finalMaxSpeed);
                    }
                    // Uses the speed function's own key, so the field name follows the thing model
                    // rather than a fixed string.
                    field.put(acState.getSpeedFunction().getKey(), speedSeekBar.getProgress());
                    activity.applyStatus(field);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        // Set up temperature
        if (acState.getTemperatureFunction() != null) {
            temperatureLayout.setVisibility(View.VISIBLE);
        } else {
            temperatureLayout.setVisibility(View.GONE);
        }
        // 17 and 30 apply only when there is no temperature function. Otherwise the range's "min"
        // and "max" replace them, falling back to 16 and 30 for a missing key.
        int minTemp = 17;
        int maxTemp = 30;
        try {
            if (acState.getTemperatureFunction() != null) {
                minTemp = acState.getTemperatureFunction().getRange().optInt("min", 16);
                maxTemp = acState.getTemperatureFunction().getRange().optInt("max", 30);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        int finalMinTemp = minTemp;
        int finalMaxTemp = maxTemp;
        tempIncreaseButton = view.findViewById(R.id.fragment_ac_dashboard_tempIncrease_button);
        // Raises the set point by one. It starts from the device's temperature value, or
        // finalMinTemp if that is absent.
        tempIncreaseButton.setOnClickListener((view2) -> {
            JSONObject field = new JSONObject();
            try {
                int temp = activity.getDeviceStatus().optInt(acState.getTemperatureFunction().getKey(), finalMinTemp);
                // The scene key is re-derived from the current thing model on each tap. A key
                // other than "0" means a scene is active, and that scene's stored temperature
                // replaces the device value.
                String modeId = acState.parseState(activity.getThingModel()).getSceneKey();
                if (!modeId.equalsIgnoreCase("0")) {
                    try {
                        FunctionItem modeObj = acState.getScenes().get(modeId);
                        // An unknown scene, or one with no stored states, ends the tap without
                        // sending anything.
                        if (modeObj == null) return;
                        if (modeObj.getStates() == null || modeObj.getStates().length() == 0) return;
                        JSONObject modeTemp = modeObj.getStates().getJSONObject(0);
                        // Only the first state entry of a scene holds the scene's values. If it
                        // lacks the temperature key, the exception is logged and the device value
                        // is kept.
                        temp = modeTemp.getInt(acState.getTemperatureFunction().getKey());
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }
                try {
                    // A temperature of 0 is replaced by the range maximum (30 if absent). The max
                    // check below then stops the increase at the top of the range.
                    if (temp == 0 && acState.getTemperatureFunction() != null) {
                        temp = acState.getTemperatureFunction().getRange().optInt("max", 30);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
                // At or above the maximum nothing is sent. For example, with max 30, a value of 24
                // sends 25, and a value of 30 returns here.
                if (temp >= finalMaxTemp) return;
                temp++;
                field.put(acState.getTemperatureFunction().getKey(), temp);
                activity.applyStatus(field);
            } catch (JSONException e) {
                Log.w(TAG, e.toString());
            }
        });

        // Set speed labels on the seekBar
        LinearLayout speedLabelsLayout = view.findViewById(R.id.ac_speed_ll);
        // Posting defers the call until the bar has been laid out. Before layout getWidth()
        // returns 0, which would give every label a width of 0.
        speedSeekBar.post(() -> populateSpeedLabels(speedLabelsLayout));

        tempDecreaseButton = view.findViewById(R.id.fragment_ac_dashboard_tempDecrease_button);
        // Lowers the set point by one, resolving the starting value the same way as the increase
        // button: device value, then active scene value, then range max for 0.
        tempDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject field = new JSONObject();
                try {
                    int temp = activity.getDeviceStatus().optInt(acState.getTemperatureFunction().getKey(), finalMinTemp);
                    String modeId = acState.parseState(activity.getThingModel()).getSceneKey();
                    if (!modeId.equalsIgnoreCase("0")) {
                        try {
                            FunctionItem modeObj = acState.getScenes().get(modeId);
                            if (modeObj == null) return;
                            if (modeObj.getStates() == null || modeObj.getStates().length() == 0) return;
                            JSONObject modeTemp = modeObj.getStates().getJSONObject(0);
                            temp = modeTemp.getInt(acState.getTemperatureFunction().getKey());
                        } catch (JSONException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                    try {
                        if (temp == 0 && acState.getTemperatureFunction() != null) {
                            temp = acState.getTemperatureFunction().getRange().optInt("max", 30);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                    // At or below the minimum nothing is sent. For example, with min 16, a value
                    // of 17 sends 16, and a value of 16 returns here.
                    if (temp <= finalMinTemp) return;
                    temp--;
                    field.put(acState.getTemperatureFunction().getKey(), temp);
                    activity.applyStatus(field);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        // Set up scenes

        if (!acState.hasScenes()) {
            // Without scenes the whole section is hidden and sceneAdapter stays null.
            scenesLayout.setVisibility(View.GONE);
        }
        else {
            scenesLayout.setVisibility(View.VISIBLE);
            // Set scenes title
            SceneControllerInfo sceneInfo = acState.getSceneController();
            try {
                // The title lookup can throw JSONException. In that case the adapter below is not
                // created and the recycler stays empty.
                scenesTitleText.setText(sceneInfo.getTitle());

                // Initialize adapter, with passed scenesMap
                sceneAdapter = new SceneAdapter(activity, acState.getSceneNames(), acState.getScenes(), activity.getDeviceStatus(), new SceneAdapter.Listener() {
                    // Selecting a scene sends {"scene":{"value":<scene name>,"states":<stored
                    // states>}}, the same shape that sendSceneState builds.
                    @Override
                    public void onSceneSelected(String sceneKey) {
                        try {
                            FunctionItem scene = acState.getScenes().get(sceneKey);
                            JSONObject field = new JSONObject();
                            JSONObject state = new JSONObject();
                            state.put("value", scene.getName());
                            state.put("states", scene.getStates());
                            field.put("scene", state);
                            activity.applyStatus(field);
                        } catch (JSONException e) {
                            Log.d(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onSceneEdit(String sceneKey) {
                        // The edit dialog gets the same FunctionItem instance held in AcState's
                        // scene map, so edits made in the dialog are made to that shared object.
                        FunctionItem scene = acState.getScenes().get(sceneKey);
                        showEditSceneDialog(scene);
                    }
                });

                // Scenes are shown in a two-column grid, like the modes.
                scenesRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
                scenesRecycler.setAdapter(sceneAdapter);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Repaints the screen from one DeviceState. The steps run in this order: reset indicators,
     * temperature text, then the powered-on or powered-off branch, where later steps may re-hide
     * rows shown by earlier ones.
     */
    @Override
    public void updateDevice(DeviceState latestState) {
        if (activity == null || latestState == null) {
            return;
        }

        // Clears the mode highlights first, so only the mode chosen in this pass is highlighted
        // afterwards.
        resetPowerIcon();
        Context context = getContext();
        Resources resources = context == null ? null : context.getResources();
        // A detached fragment has no context, so the refresh stops before any colour or drawable
        // lookup.
        if (resources == null) return;

        // The temperature, power, timer, speed, mode and fault values used below all come from
        // this parsed snapshot.
        AcState.ConfigState cnf = acState.parseState(latestState);

        // Set temperature
        String curModeId = cnf.getSceneKey();
        if (acState.getTemperatureFunction() != null && cnf.getTemperature() != 0) {  // Current temperature can be 0. So the following will be false
            int degrees = cnf.getTemperature();
            tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, degrees));
        }
        // If current temperature is natively zero, get it using the current scene
        else if (!curModeId.equalsIgnoreCase("0")){
            try {
                FunctionItem modeObj = acState.getScenes().get(curModeId);
                // If the current scene is unknown or has no states, the temperature is left as is.
                // Power, timers and controls below are still refreshed for this state.
                if (modeObj != null && modeObj.getStates() != null && modeObj.getStates().length() != 0) {
                    JSONObject modeTemp = modeObj.getStates().getJSONObject(0);
                    // Check the scene state for the temperature key and update
                    if (acState.getTemperatureFunction() != null && modeTemp.has(acState.getTemperatureFunction().getKey())) {
                        tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, modeTemp.getInt(acState.getTemperatureFunction().getKey())));
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
        else {
            // With temperature 0 and no active scene (key "0"), the text shows the range maximum,
            // 30 if the range lacks "max".
            try {
                if (acState.getTemperatureFunction() != null) {
                    int temp = acState.getTemperatureFunction().getRange().optInt("max", 30);
                    tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, temp));
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }

        // Check if device is switched on or off
        if (cnf.isPowerOn()) {
            // Ac is on
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            // Powered-on branch. Rows are shown first and then narrowed by the filter, lock and
            // fault checks at its end.
            powerOffText.setVisibility(View.INVISIBLE);
            acIcon.setVisibility(View.VISIBLE);

            feedbackLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.thing_feedback_view_background));
            // Controls are re-enabled before the lock check further down, which can disable them
            // again. Reversing this order would let a locked unit accept input.
            enableControls();
            // Speed
            if (acState.hasSpeed()) {
                speedSeekBar.setProgress(cnf.getSpeed());
            }

            // Both timer rows start hidden, and only timers with a nonzero value are shown again.
            // A 0 value means the timer is not set and is skipped.
            onTimerLayout.setVisibility(View.INVISIBLE);
            offTimerLayout.setVisibility(View.INVISIBLE);
            // Show hidden timer layout
            if (acState.hasTimers()) {
                for (TimerItem timer : acState.getTimers()) {
                    // Timer keys are matched case-insensitively. Keys other than "ontimer" and
                    // "offtimer" are ignored.
                    if (timer.getKey().equalsIgnoreCase("ontimer")) {
                        int timerVal = cnf.getTimer(timer.getKey());
                        if (timerVal == 0) continue;
                        onTimerLayout.setVisibility(View.VISIBLE);
                        // formatDuration turns the remaining seconds into text. For example, 5400
                        // becomes "1h 30m".
                        onTimerText.setText(getString(R.string.ac_dash_on_timer_left, formatDuration(timerVal)));
                    }
                    else if (timer.getKey().equalsIgnoreCase("offtimer")) {
                        int timerVal = cnf.getTimer(timer.getKey());
                        if (timerVal == 0) continue;
                        offTimerLayout.setVisibility(View.VISIBLE);
                        offTimerText.setText(getString(R.string.ac_dash_off_timer_left, formatDuration(timerVal)));
                    }
                }
            }

            // Cooler mode
            if (acState.hasModes()) {
                // The highlight is re-applied here because resetPowerIcon cleared all indicators
                // at the start of the refresh.
                modeAdapter.highlightMode(cnf.getMode());
            }

            if (acState.hasSpeedLabel()) {
                speedLayout.setVisibility(View.VISIBLE);
                speedText.setText(cnf.getSpeedLabel());
            } else {
                speedLayout.setVisibility(View.INVISIBLE);
            }

            // Hide swing and caonda if unnecessary
            if (cnf.isSwingOn()) swingLayout.setVisibility(View.VISIBLE);
            else swingLayout.setVisibility(View.INVISIBLE);
            if (cnf.isCaondaOn()) caondaLayout.setVisibility(View.VISIBLE);
            else caondaLayout.setVisibility(View.INVISIBLE);

            // Control metrics
            if (!acState.getMetrics().isEmpty()) {
                // Metrics before "room temperature" hide the room temperature views. The loop
                // stops at "room temperature", so a later metric cannot hide them again.
                for (MetricItem metric: acState.getMetrics()) {
                    try {
                        // Labels are compared case-insensitively with "room temperature". The room
                        // reading is shown with a degree Celsius suffix.
                        if (metric.getLabel().equalsIgnoreCase("room temperature")) {
                            roomTempIcon.setVisibility(View.VISIBLE);
                            roomTempText.setVisibility(View.VISIBLE);
                            int tempRoom_ = cnf.getRoomTemperature();
                            roomTempText.setText(tempRoom_ + " \u00B0C");
                            break;
                        }
                        else {
                            roomTempIcon.setVisibility(View.GONE);
                            roomTempText.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }

            // Control show scenes
            if (acState.hasScenes()) {
                // Gives the scene adapter the live status so it can mark the scene now in effect.
                sceneAdapter.updateState(activity.getDeviceStatus());
            }

            // When a known scene is active, its first stored state overrides the temperature, mode
            // and speed drawn above. A value missing from the scene leaves the live value on
            // screen.
            if (!curModeId.equalsIgnoreCase("0")){
                try {
                    FunctionItem modeObj = acState.getScenes().get(curModeId);
                    if (modeObj != null && modeObj.getStates() != null && modeObj.getStates().length() != 0) {
                        JSONObject modeTemp = modeObj.getStates().getJSONObject(0);
                        // Check the scene state for keys and update
                        if (acState.getTemperatureFunction() != null && modeTemp.has(acState.getTemperatureFunction().getKey())) {
                            tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, modeTemp.getInt(acState.getTemperatureFunction().getKey())));
                        }
                        if (acState.getModeFunction() != null && modeTemp.has(acState.getModeFunction().getKey())) {
                            // Indicators are cleared before highlighting so the mode from the live
                            // status and the mode from the scene are not both lit. The default of
                            // 1 applies only when the stored value is not numeric.
                            modeAdapter.resetIndicators();
                            modeAdapter.highlightMode(modeTemp.optInt(acState.getModeFunction().getKey(), 1));
                        }
                        if (acState.getSpeedFunction() != null && modeTemp.has(acState.getSpeedFunction().getKey())) {
                            // The key was checked with has() above, so the fallback of 1 applies
                            // only when the stored value is not a number.
                            int speed = modeTemp.optInt(acState.getSpeedFunction().getKey(), 1);
                            speedSeekBar.setProgress(speed);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }

            if (acState.getFilterFunction() != null) {
                // A filter alert of 1 takes the timer rows and speed label off screen so the
                // clean-filter row stands out. The fault check below can still override this.
                if(cnf.getFilterAlert() == 1) {
                    cleanFilterLayout.setVisibility(View.VISIBLE);
                    onTimerLayout.setVisibility(View.GONE);
                    offTimerLayout.setVisibility(View.GONE);
                    speedLayout.setVisibility(View.INVISIBLE);
                } else {
                    cleanFilterLayout.setVisibility(View.GONE);
                }
            }


            if (acState.getLockFunction() != null) {
                // A lock state of 1 disables every control after enableControls ran above. Any
                // other value leaves the controls enabled.
                if (cnf.getLockState() == 1 )
                    disableControls();
            }

            // A non-empty fault code runs last, so its hiding of the swing, caonda, timer, filter
            // and speed rows wins over everything set before it in this branch.
            if (cnf.getFaultCode() != null && !cnf.getFaultCode().isEmpty()) {
                faultCodeText.setVisibility(View.VISIBLE);
                swingLayout.setVisibility(View.GONE);
                caondaLayout.setVisibility(View.GONE);
                onTimerLayout.setVisibility(View.INVISIBLE);
                offTimerLayout.setVisibility(View.INVISIBLE);
                cleanFilterLayout.setVisibility(View.INVISIBLE);
                speedLayout.setVisibility(View.INVISIBLE);

                faultCodeText.setText(activity.getString(R.string.ac_dash_fault_code_tv,cnf.getFaultCode()));
            } else {
                faultCodeText.setVisibility(View.INVISIBLE);
            }
        } else {
            // Handle ac power off visibility
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            // Powered-off branch. Room temperature, the AC icon, swing, caonda, fault and filter
            // rows are hidden, and all controls are disabled.
            powerOffText.setVisibility(View.VISIBLE);
            roomTempText.setVisibility(View.GONE);
            roomTempIcon.setVisibility(View.GONE);

            // Only the on-timer can still apply while the unit is off. It is read by the fixed key
            // "ontimer" rather than through AcState's timer list.
            int timerVal = cnf.getTimer("ontimer");
            if (timerVal != 0) {
                onTimerLayout.setVisibility(View.VISIBLE);
                onTimerText.setText(getString(R.string.ac_dash_on_timer_left, formatDuration(timerVal)));
            }
            else {
                onTimerLayout.setVisibility(View.INVISIBLE);
            }
            offTimerLayout.setVisibility(View.INVISIBLE);
            swingLayout.setVisibility(View.INVISIBLE);
            caondaLayout.setVisibility(View.INVISIBLE);
            faultCodeText.setVisibility(View.INVISIBLE);
            acIcon.setVisibility(View.INVISIBLE);
            speedLayout.setVisibility(View.GONE);

            cleanFilterLayout.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            disableControls();
        }


    }

    @Override
    public void onResume() {
        // A group dashboard is always shown as online. Any other host is cast to
        // ThingDashboardActivity for its own online flag.
        if (activity instanceof GroupDashboardActivity) {
            showOfflineMessage(true, activity.getDeviceName());
        }
        else {
            showOfflineMessage(((ThingDashboardActivity) activity).isOnline(), activity.getDeviceName());
        }
        // Paints the current model before the poller starts, so the screen is filled even before
        // the first poll completes.
        updateDevice(activity.getThingModel());
        if (pollTimer != null) pollTimer.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stopping here balances the start in onResume, so polling runs only while the fragment is
        // resumed.
        if (pollTimer != null) pollTimer.stop();
        super.onPause();
    }

    /**
     * Buttons and the seek bar are always turned off. The adapters are touched only if they were
     * created, which the hasModes and hasScenes flags guard.
     */
    private void disableControls() {
        tempDecreaseButton.setEnabled(false);
        tempIncreaseButton.setEnabled(false);
        speedSeekBar.setEnabled(false);
        if (acState.hasModes()) modeAdapter.disableAll();
        if (acState.hasScenes()) sceneAdapter.disable();
    }

    private void enableControls() {
        tempDecreaseButton.setEnabled(true);
        tempIncreaseButton.setEnabled(true);
        speedSeekBar.setEnabled(true);
        if (acState.hasModes()) modeAdapter.enableAll();
        if (acState.hasScenes()) sceneAdapter.enable();
    }

    /**
     * Sends {"mode":value} unless the live status already has that value. A missing "mode" reads
     * as -1, so the first selection is always sent.
     */
    private void setMode(int modeVal) {
        JSONObject field = new JSONObject();
        try {
            if(modeVal == activity.getDeviceStatus().optInt("mode", -1)) {
                return;
            }
            field.put("mode", modeVal);
            activity.applyStatus(field);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Turns whole seconds into hours and minutes. Leftover seconds are dropped by integer
     * division.
     */
    private String formatDuration(int seconds) {
        if (seconds == 0) return "";
        int h = seconds / 3600;
        // Examples: 5400 gives h=1 and m=30, shown as "1h 30m". 3600 gives "1h", 90 gives "1m",
        // and 45 gives "0m".
        int m = (seconds / 60) % 60;
        if (h == 0) return (m + "m");
        else if (m == 0) return (h + "h");
        return (h + "h " + m + "m");
    }

    /**
     * Builds a fresh dialog on each call. It shows the scene's name and any of temperature, fan
     * speed and mode that AcState supports, each with a switch that says whether the scene sets
     * that value.
     */
    private void showEditSceneDialog(FunctionItem scene) {
        editSceneDialog = new Dialog(activity);
        editSceneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editSceneDialog.setCancelable(true);
        editSceneDialog.setContentView(R.layout.dialog_ac_edit_scene);
        Window window = editSceneDialog.getWindow();
        // Without a window, the method returns before any listener is wired, and the dialog is not
        // shown.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout tempLayout = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_layout);
        SwitchCompat tempSwitch =  editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_switch);
        EditText tempEdit =   editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_editText);
        Button tempMinus = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_minus);
        Button tempPlus =  editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_plus);

        RelativeLayout acMode =   editSceneDialog.findViewById(R.id.dialog_ac_scene_mode_rl);
        Spinner ac_modes =         editSceneDialog.findViewById(R.id.dialog_ac_scene_mode_spinner);
        SwitchCompat ac_modeSwitch = editSceneDialog.findViewById(R.id.dialog_ac_scene_mode_switch);

        RelativeLayout ac_seekbar_rl = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_rl);
        SwitchCompat ac_speed_switch = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_toggle);
        RelativeLayout ac_speed_rl = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_bar_rl);

        TextView ac_min_speed = editSceneDialog.findViewById(R.id.dialog_ac_scene_min_speed_tv);
        TextView ac_max_speed = editSceneDialog.findViewById(R.id.dialog_ac_scene_max_speed_tv);

        SeekBar ac_speed_seekbar = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_seekbar);

        TextInputEditText sceneName =        editSceneDialog.findViewById(R.id.dialog_ac_scene_sceneName_edt);
        IconButton saveScene = editSceneDialog.findViewById(R.id.dialog_device_config_ac_saveChanges_button);
        Button cancelButton = editSceneDialog.findViewById(R.id.dialog_device_config_ac_cancel_button);





        // Nothing to edit without a scene
        if (scene == null) return;
        // A null scene returns above before anything is filled in, so no dialog appears for it.
        sceneName.setText(scene.getLabel());
        // Get state values of the scene
        JSONObject sceneState = new JSONObject();
        if (scene.getStates() != null && scene.getStates().length() != 0) {
            try {
                sceneState = scene.getStates().getJSONObject(0); // Only the first state entry of the scene is edited
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
        // Mutable holders the lambdas can share. Both start at 0 and hold the temperature and
        // speed that saveScene reads when the scene is saved.
        AtomicInteger sceneTempAtomic = new AtomicInteger();
        AtomicInteger sceneSpeedAtomic = new AtomicInteger();
        List<String> acModesList = new ArrayList<>();
        // acModesMap maps each lowercase label to its numeric mode value, so saveScene can turn
        // the spinner text back into a value. acModesList holds uppercase labels in "values"
        // order, for the spinner.
        Map<String, Integer> acModesMap = new HashMap<>();

        String acModeKey = "";
        if (acState.hasModes()) {
            acMode.setVisibility(View.VISIBLE);
            try {
                JSONObject modesSettings = acState.getModeFunction().getConfig();
                // Labels are keyed by the decimal string of each value. For example, values [0,1]
                // with labels {"0":"Cool","1":"Heat"} give the map {"cool":0,"heat":1} and the
                // list ["COOL","HEAT"].
                if (modesSettings.has("values") && modesSettings.has("labels") && modesSettings.get("values") instanceof JSONArray) {
                    for (int i=0; i< modesSettings.getJSONArray("values").length(); i++) {
                        if (modesSettings.getJSONObject("labels").has(String.valueOf(modesSettings.getJSONArray("values").getInt(i)))) {
                            acModesMap.put(modesSettings.getJSONObject("labels").getString(String.valueOf(modesSettings.getJSONArray("values").getInt(i))).toLowerCase(), modesSettings.getJSONArray("values").getInt(i));
                        }
                    }
                }
                acModeKey = acState.getModeFunction().getKey();
                JSONObject states = acState.getModeFunction().getConfig();
                JSONObject labels = states.getJSONObject("labels");
                JSONArray values = states.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    String val = values.getString(i);
                    if (labels.has(val)) acModesList.add(labels.getString(val).toUpperCase());
                }
                // Set up the spinner
                ac_modes.setAdapter(new ArrayAdapter<String>(editSceneDialog.getContext(), R.layout.support_simple_spinner_dropdown_item, acModesList));
                acMode.setVisibility(View.VISIBLE);
                ac_modeSwitch.setVisibility(View.VISIBLE);
                // Setting the switch to the state it already has does not notify the listener
                // again, so these calls inside the listener do not loop.
                ac_modeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        ac_modes.setVisibility(View.VISIBLE);
                        ac_modeSwitch.setChecked(true);
                    }
                    else {
                        ac_modes.setVisibility(View.GONE);
                        ac_modeSwitch.setChecked(false);
                    }
                });
                // Check whether acMode is included
                if (sceneState.has(acModeKey)) {
                    // The scene's stored mode value is turned into its label, upper-cased and
                    // looked up in the list. A label that is not found leaves the spinner on its
                    // default entry.
                    ac_modeSwitch.setChecked(true);
                    int modeIndex = acModesList.indexOf(labels.getString(sceneState.getString(acModeKey)).toUpperCase());
                    if (modeIndex != -1) {
                        ac_modes.setSelection(modeIndex);
                    }
                } else {
                    ac_modeSwitch.setChecked(false);
                    ac_modes.setVisibility(View.GONE);
                }
            } catch (JSONException | NullPointerException e) {
                // NullPointerException is caught as well, for example when the mode config is
                // absent. Whatever was set up before the exception stays in place.
                Log.e(TAG, e.toString());
            }

        } // End of handling acModes
        else acMode.setVisibility(View.GONE);


        String tempKey = "";
        if (acState.getTemperatureFunction() != null) {
            tempLayout.setVisibility(View.VISIBLE);
            // 0 and 1 are used only when the range lacks "min" or "max", since getInt throws and
            // leaves these values.
            int minTemp = 0;
            int maxTemp = 1;
            try {
                tempKey = acState.getTemperatureFunction().getKey();
                JSONObject tempSettings = acState.getTemperatureFunction().getRange();
                minTemp = tempSettings.getInt("min");
                maxTemp = tempSettings.getInt("max");
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }

            tempLayout.setVisibility(View.VISIBLE);

            int finalMinTemp = minTemp;
            int finalMaxTemp = maxTemp;
            String finalTempKey = tempKey;
            JSONObject finalSceneState = sceneState;
            // Turning the switch on reloads the scene's stored temperature, or the minimum, into
            // both the holder and the text. Any plus or minus steps taken before the switch was
            // turned off are discarded.
            tempSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    tempEdit.setVisibility(View.VISIBLE);
                    tempMinus.setVisibility(View.VISIBLE);
                    tempPlus.setVisibility(View.VISIBLE);
                    sceneTempAtomic.set(finalSceneState.optInt(finalTempKey, finalMinTemp));
                    tempEdit.setText(finalSceneState.optInt(finalTempKey, finalMinTemp) + " \u00B0C");
                }
                else {
                    tempEdit.setVisibility(View.GONE);
                    tempMinus.setVisibility(View.GONE);
                    tempPlus.setVisibility(View.GONE);
                }
            });


            // The holder, not the text field, holds the value. Each step updates both, and stops
            // at the range maximum.
            tempPlus.setOnClickListener(v -> {
                // Null check for tempEdit text
                if (tempEdit.getText() == null) return;
                // Get value from sceneTemperature
                int temp = sceneTempAtomic.get();
                if (temp >= finalMaxTemp) return;
                sceneTempAtomic.set(++temp);
                tempEdit.setText(temp + " \u00B0C");
            });

            tempMinus.setOnClickListener(v -> {
                // Null check for tempEdit text
                if (tempEdit.getText() == null) return;
                // Get value from sceneTemperature
                int temp = sceneTempAtomic.get();
                // The lower bound mirrors the plus button: at the minimum, a tap does nothing.
                if (temp <= finalMinTemp) return;
                sceneTempAtomic.set(--temp);
                tempEdit.setText(temp + " \u00B0C");
            });

            // Check whether temperature is included
            if (sceneState.has(tempKey)) {
                // The listener is registered before this call. If the switch changes state here,
                // the listener also loads sceneTempAtomic from the scene; if the scene has no
                // temperature, the holder stays 0 until the switch is turned on.
                tempSwitch.setChecked(true);
                tempEdit.setText(sceneState.optInt(tempKey, minTemp) + " \u00B0C");
            }
            else {
                tempSwitch.setChecked(false);
                tempEdit.setVisibility(View.GONE);
                tempMinus.setVisibility(View.GONE);
                tempPlus.setVisibility(View.GONE);
            }

        } // End of handling temp
        else tempLayout.setVisibility(View.GONE);


        String fanSpeedKey = "";
        if (acState.hasSpeed()) {
            ac_seekbar_rl.setVisibility(View.VISIBLE);
            try {
                fanSpeedKey = acState.getSpeedFunction().getKey();
                JSONObject fanSpeedSettings = acState.getSpeedFunction().getRange();
                int minSpeed = fanSpeedSettings.getInt("min");
                int maxSpeed = fanSpeedSettings.getInt("max");
                ac_min_speed.setText(String.valueOf(minSpeed));
                ac_max_speed.setText(String.valueOf(maxSpeed));
                // Only the maximum is applied to the bar. The minimum appears as a label only, so
                // the dialog's bar can be dragged down to 0.
                ac_speed_seekbar.setMax(maxSpeed);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }

            ac_speed_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
               if (isChecked) {
                   ac_speed_rl.setVisibility(View.VISIBLE);
               } else {
                   ac_speed_rl.setVisibility(View.GONE);
               }
            });

            ac_speed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The holder changes only when a drag ends. Changing the progress from code
                    // does not call this.
                    sceneSpeedAtomic.set(seekBar.getProgress());
                }
            });

            // Check whether acSpeed is included
            if (sceneState.has(fanSpeedKey)) {
                ac_speed_switch.setChecked(true);
                ac_speed_rl.setVisibility(View.VISIBLE);
                // The holder is set directly because setProgress does not trigger
                // onStopTrackingTouch. The bar then shows the stored speed, or 0.
                sceneSpeedAtomic.set(sceneState.optInt(fanSpeedKey, 0));
                ac_speed_seekbar.setProgress(sceneSpeedAtomic.get());
            } else {
                ac_speed_switch.setChecked(false);
                ac_speed_rl.setVisibility(View.GONE);
            }

        } // End of handling ac_speed
        else {
            ac_seekbar_rl.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(v -> {
            editSceneDialog.dismiss();
        });


        // Effectively-final copies for the save lambda, since these locals were reassigned above.
        String finalAcModeKey = acModeKey;
        String finalFanSpeedKey = fanSpeedKey;
        Map<String, Integer> finalAcModesMap = acModesMap;
        String finalTempKey1 = tempKey;
        // All dialog state goes to saveScene. Validation and the request happen there.
        saveScene.setOnClickListener(v -> {
            saveScene(
                    sceneName,
                    scene,
                    tempSwitch,
                    finalTempKey1,
                    sceneTempAtomic,
                    ac_speed_switch,
                    finalFanSpeedKey,
                    sceneSpeedAtomic,
                    ac_modeSwitch,
                    ac_modes,
                    finalAcModesMap,
                    finalAcModeKey,
                    saveScene,
                    v);
        });

        // Show the dialog
        if (!activity.isFinishing()) {
            // A finishing activity cannot host a new window, so the dialog is shown only while the
            // activity is alive.
            editSceneDialog.show();
        }
    }

    /**
     * Checks the name, rewrites the scene's label and states from the switches, then sends the
     * full scene map to the server.
     */
    private void saveScene(
            TextInputEditText sceneName,

            FunctionItem scene,

            SwitchCompat tempSwitch,
            String finalTempKey,
            AtomicInteger sceneTemp,

            SwitchCompat fanSpeedSwitch,
            String finalFanSpeedKey,
            AtomicInteger sceneSpeed,

            SwitchCompat acModeSwitch,
            Spinner acModesSpinner,
            Map<String, Integer> finalAcModesMap,
            String finalAcModeKey,

            IconButton saveScene,
            View v) {


        // Set scene name
        if (sceneName.getText() != null) {
            String sName = sceneName.getText().toString().trim();
            // The trimmed name must have 3 to 15 characters. Otherwise the error is shown on the
            // field and nothing is changed or sent.
            if (sName.length() < 3 || sName.length() > 15) {
                sceneName.setError("\"Scene name must be of 3 to 15 letters\"");
                return;
            }
            // This changes the shared FunctionItem in AcState's scene map, so the new label is in
            // memory before the server answers.
            scene.setLabel(sName);
        }

        // Only the switches that are on add keys. For example, temperature on at 22, speed off and
        // mode on give one object holding the temperature key and the mode key.
        JSONObject states = new JSONObject();
        JSONArray arr = new JSONArray();
        // Put the enabled values into the scene state
        try {
            // Put temperature inside device states
            if (tempSwitch.isChecked()) {
                states.put(finalTempKey, sceneTemp.get());
            }
            if (fanSpeedSwitch.isChecked()) {
                states.put(finalFanSpeedKey, sceneSpeed.get());
            }
            if (acModeSwitch.isChecked()) {
                // The spinner shows upper-case labels, so the lower-cased text is the lookup key.
                // An unmatched label leaves the mode out of the scene.
                String mode = (String) acModesSpinner.getSelectedItem();
                if (!finalAcModesMap.isEmpty() && finalAcModesMap.containsKey(mode.toLowerCase())) {
                    states.put(finalAcModeKey, finalAcModesMap.get(mode.toLowerCase()).intValue());
                }
            }
            arr.put(states);
            // The scene's states become a one-element array. Any further state entries the scene
            // had are replaced.
            scene.setStates(arr);
        } catch(JSONException e) {
            Log.d(TAG, e.toString());
        }

        final JSONObject params = new JSONObject();
        final JSONObject scenes = new JSONObject();
        // For other hosts nothing is sent, and the dialog stays open.
        if (activity instanceof ThingDashboardActivity) {
            try {
                // Every saved scene is copied and then the edited one is overwritten, so the
                // request carries the whole scene map rather than only the changed entry.
                if (((ThingDashboardActivity) activity).getDevice().getSettings().has("scene")) {
                    JSONObject sSettings = ((ThingDashboardActivity) activity).getDevice().getSettings().getJSONObject("scene");
                    Iterator<String> keys = sSettings.keys();
                    while (keys.hasNext()) {
                        String sName = keys.next();
                        JSONObject scn_i = sSettings.getJSONObject(sName);
                        scenes.put(sName, scn_i);
                    }
                }
                scenes.put(scene.getName(), scene.toJson()); // Here put again the updated one
                // Modify the params accordingly
                params.put("udid", ((ThingDashboardActivity) activity).getDevice().getUdid());
                // The request body is {"udid":<device udid>,"key":"scene","value":<full scene
                // map>}.
                params.put("key", "scene");
                params.put("value", scenes);

                sendSceneRequest(params, scene, saveScene);
                Log.d(TAG, params.toString());
            } catch (JSONException e) {
                activity.showSubtitleDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
                Log.d(TAG, e.toString());
            }
        }

    }

    private void sendSceneRequest(
            JSONObject params,
            FunctionItem scene,
            IconButton butSaveScene) {
        // Set UI up accordingly
        butSaveScene.setText(getString(R.string.dialog_change_room_btn_txt));
        // The button is disabled while the request runs, so repeated taps cannot send it twice.
        // Success enables it again, and failure closes the dialog.
        butSaveScene.setEnabled(false);
        if (activity instanceof ThingDashboardActivity) {
            // Volley calls back with either the response string or a VolleyError, which go to
            // applySceneUpdate and showRequestError.
            ApiClient.updateThingProperty(activity.getSessionToken(),
                    params,
                    response -> applySceneUpdate(butSaveScene, scene, response),
                    this::showRequestError
            );
        }
    }

    /**
     * Runs after the server accepts the scene. It applies the scene to the device, rebuilds the
     * device's "scene" settings with the edited entry, persists the device, and closes the dialog.
     */
    private void applySceneUpdate(IconButton butSaveScene, FunctionItem scene, String sceneResp) {
        butSaveScene.setEnabled(true);
        // Update scene state
        sendSceneState(scene);
        // Update device object and internal storage
        try {
            // The settings are read again here rather than reused from saveScene, and the merge is
            // repeated on that object.
            JSONObject sSettings = ((ThingDashboardActivity) activity).getDevice().getSettings();
            JSONObject scenes = new JSONObject();
            Log.d(TAG, sSettings.toString());
            if (sSettings.has("scene")) {
                JSONObject scn = sSettings.getJSONObject("scene");
                Iterator<String> keys = scn.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    scenes.put(key, sSettings.getJSONObject("scene").getJSONObject(key));
                }
            }

            // The edited scene replaces its old entry under the same name. Other scenes are
            // carried over unchanged.
            scenes.put(scene.getName(), scene.toJson());
            sSettings.put("scene", scenes);
            ((ThingDashboardActivity) activity).getDevice().setSettings(sSettings.toString());
            // The settings string is written back to the Device before saving, so the stored
            // device carries the new scene map.
            AppStorage.saveThing(activity, ((ThingDashboardActivity) activity).getDevice());
        } catch (JSONException e) {
            activity.showSubtitleDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG, e.toString());
        }
        // Dismiss dialog
        if (editSceneDialog != null && editSceneDialog.isShowing()) editSceneDialog.dismiss();
    }

    private void showRequestError(VolleyError error) {
        // The dialog is closed first, whatever the error, and then a message is chosen from the
        // error type.
        Log.e(TAG, error.toString());
        // Dismiss dialog
        if (editSceneDialog != null && editSceneDialog.isShowing()) editSceneDialog.dismiss();
        // The generic server message is the fallback. Connection and timeout errors get their own
        // strings.
        CharSequence errorMessage = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            errorMessage = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            errorMessage = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            // For a client error the response body becomes the message. If there is no body, the
            // generic server message stays.
            byte[] data = error.networkResponse.data;
            if (data != null) {
                errorMessage = new String(data, StandardCharsets.UTF_8);
                Log.e(TAG, errorMessage.toString());
            }
        }

        try {
            // A JSON body with a "message" field shows that field. Any other text, including the
            // fallback strings, fails to parse and is shown as it is.
            JSONObject errorObject = new JSONObject(errorMessage.toString());
            Log.e(TAG, errorMessage.toString());
            activity.showSubtitleDialog(errorObject.getString("message"));
        } catch (JSONException e) {
            activity.showSubtitleDialog(errorMessage.toString());
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Applies a scene to the device using the same {"scene":{"value","states"}} shape as tapping a
     * scene.
     */
    public void sendSceneState(FunctionItem scene) {
        JSONObject field = new JSONObject();
        JSONObject state = new JSONObject();
        try {
            // With a null scene the inner object stays empty, so {"scene":{}} is sent.
            if(scene != null) {
                state.put("value", scene.getName());
                state.put("states", scene.getStates());
            }
            field.put("scene", state);
            activity.applyStatus(field);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    private void resetPowerIcon() {
        // Black is a neutral start. updateDevice then sets the on or off colour during the same
        // refresh.
        powerButton.setColorFilter(Color.BLACK);
        if (acState.hasModes()) modeAdapter.resetIndicators();
    }

    private void populateSpeedLabels(LinearLayout speedLabelsLayout) {
        // Without a speed function there are no steps to label.
        if (acState.getSpeedFunction() == null) return;
        // Get labels for descriptive speed
        Map<String, String> labels = new HashMap<>();
        try {
            // A missing "labels" object throws. The map stays empty and every label then falls
            // back through the catch below.
            JSONObject labels_ = acState.getSpeedFunction().getOptions().getJSONObject("labels");
            Log.d(TAG, labels_.toString());
            Iterator<String> keys = labels_.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = labels_.optString(key, "");
                labels.put(key, val);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // Only the drawable track counts, so the bar's left and right padding are subtracted from
        // its width.
        int seekBarWidth = speedSeekBar.getWidth() - speedSeekBar.getPaddingLeft() - speedSeekBar.getPaddingRight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The loop is inclusive, so a max speed of 3 adds four labels (0 to 3). Each label is
        // seekBarWidth / (maxSpeed + 1) wide, so a 600 px track gives 150 px per label.
        for (int i = 0; i <= acState.getMaxSpeed(); i++) {
            // Labels are appended without clearing the layout, so each call adds another row of
            // labels.
            TextView valueText = new TextView(activity);
            valueText.setLayoutParams(params);
            try {
                // Labels are looked up by the step number as a string. A missing entry passes null
                // to Room.displayName, and any exception from that call falls back to the plain
                // number.
                valueText.setText(Room.displayName(labels.get(String.valueOf(i))));
            }
            catch (Exception ex) {
                valueText.setText(String.valueOf(i));
            }
            valueText.setWidth(seekBarWidth / (acState.getMaxSpeed() + 1));
            valueText.setTextSize(12f);
            speedLabelsLayout.addView(valueText);
        }
    }

}

/*
 * Builds an air purifier dashboard from a device's control config and keeps it in step with device
 * state. onCreate reads the config once into mode, timer, fan speed, power, toggle and metric
 * items plus a filter list. onCreateView then shows only the sections that have an item and wires
 * each control to a handler that sends a small JSON update through the activity's applyStatus.
 * updateDevice pushes each new device state into the adapters, seek bar and power display, and
 * disables controls while the power value is 0. onResume refreshes the views and starts the
 * metrics poller, and onPause stops it.
 */
package app.obrorio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;
import app.dashboard.ThingFunctionAdapter;
import app.ui.Navigator;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import device.route.MetricsPoller;

import fan.dashboard.ToggleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.FanSpeedConfig;
import z9.MetricItem;
import z9.ModeConfig;
import z9.PowerItem;
import z9.TimerItem;
import z9.ToggleConfig;

public class AirPurifierDashboardFragment extends DashboardFragment {

    /**
     * Host activity, set in onCreate; updateDevice returns early while it is null.
     */
    private DeviceBaseActivity activity;
    private static final String logTag= AirPurifierDashboardFragment.class.getSimpleName();


    private TextView powerOffText;
    private ImageView powerImageView;
    private RelativeLayout feedbackLayout;


    /**
     * Rebuilt in onCreate. An empty list means no toggle section, so functionsAdapter stays null
     * and the enable and disable helpers skip it.
     */
    private List<ToggleConfig> toggleItems= new ArrayList<ToggleConfig>();
    private  ModeConfig modeItem;
    /**
     * Holds only the last toggle parsed; the full set is in toggleItems.
     */
    private ToggleConfig toggleItem;
    private TimerItem timerItem;
    private PowerItem powerItem;
    private FanSpeedConfig fanSpeedItem;
    private List<MetricItem> metricItems= new ArrayList<MetricItem>();
    /**
     * The config's "components" array. Null or empty hides the filter section and leaves
     * filterAdapter null.
     */
    private JSONArray filtersConfig;

    private ToggleAdapter functionsAdapter;
    private SeekBar speedSeekBar;
    private TextView maxSpeedText, minSpeedText;
    private ImageButton powerButton;
    private FanTimerAdapter timerAdapter;
    private ThingFunctionAdapter modesAdapter;
    private ObroRioAttributeAdapter attributeAdapter;
    private FilterListAdapter filterAdapter;

    /**
     * Created only for a ThingDashboardActivity with at least one metric, so it is null otherwise;
     * started in onResume and stopped in onPause.
     */
    private MetricsPoller refreshTimer;


    /**
     * Each adapter exists only when its config item was parsed, so every call is guarded by the
     * same null or empty check used in onCreateView. The power control is not touched here, so the
     * device can still be switched back on.
     */
    private  void disableControls(){
        if(this.modeItem!=null){
            this.modesAdapter.disableAll();
        }
        if(this.timerItem!=null){
            this.timerAdapter.disableButtons();
        }
        if(this.fanSpeedItem!=null){
            this.speedSeekBar.setEnabled(false);
        }
        if(!this.toggleItems.isEmpty()){
            this.functionsAdapter.disableAll();
        }

    }

    /**
     * Counterpart of disableControls, called by updateDevice when the power value is nonzero, with
     * the same guards.
     */
    private  void enableControls(){
        if(this.modeItem!=null){
            this.modesAdapter.enableAll();
        }
        if(this.timerItem!=null){
            this.timerAdapter.enableButtons();
        }
        if(this.fanSpeedItem!=null){
            this.speedSeekBar.setEnabled(true);
        }
        if(!this.toggleItems.isEmpty()){
            this.functionsAdapter.enableAll();
        }

    }




    /**
     * Flips the power key: a current value of 0, or a missing key, sends 1, and any other value
     * sends 0. For example, a state holding 1 under the power key sends {key: 0}. Only that one
     * key is sent.
     */
    private void onPowerClicked(View view){
        JSONObject status= new JSONObject();
        try{
            try {
                // If reading the status throws a NullPointerException, it is logged and the empty
                // object is kept, so the toggle then treats the device as off and sends 1.
                status= activity.getDeviceStatus();

            }catch (NullPointerException e){
                Logger2.warn(e.toString());
            }
            int curValue= status.optInt(this.powerItem.getKey(),0);
            JSONObject value= new JSONObject();
            if(curValue==0){
                value.put(this.powerItem.getKey(), 1);
            }
            else {
                value.put(this.powerItem.getKey(), 0);
            }
            this.activity.applyStatus(value);

        }catch (JSONException e){
            Logger2.warn(e.toString());
        }
    }

    /**
     * Called by the mode adapter with the chosen level, and sends it only if it differs from the
     * current state. A missing key reads as -1, so any non-negative level is sent in that case.
     */
    private void setModeLevel(int value){
        JSONObject status= this.activity.getDeviceStatus();
        JSONObject toSend= new JSONObject();

        try{
            if(status.optInt(this.modeItem.getKey(),-1)!=value){
                toSend.put(this.modeItem.getKey(),value);
                this.activity.applyStatus(toSend);
            }

        }catch (JSONException e){
            Logger2.error(e.toString());

        }
    }

    /**
     * Selecting the active timer level again sends 0, turning the timer off; any other level is
     * sent as is. Example: with current 2, a tap on 2 sends 0 and a tap on 4 sends 4. A missing
     * key reads as 0.
     */
    private  void setTimerLevel(int level){
        JSONObject status= this.activity.getDeviceStatus();
        JSONObject enableValues= new JSONObject();

        try{

            if(status.optInt(this.timerItem.getKey(),0)==level){
                enableValues.put(this.timerItem.getKey(), 0);
            }
            else {
                enableValues.put(this.timerItem.getKey(),level);
            }

            this.activity.applyStatus(enableValues);

        }catch (JSONException e){
            Log.e(logTag,e.toString());
        }

    }

    /**
     * Callback for the toggle adapter. It maps the switch state to 1 or 0 under the toggle's own
     * key and sends just that key.
     */
    private void setToggleState(String key, boolean status){
        JSONObject status2set= new JSONObject();
        try{
            if(status){
                status2set.put(key,1);
            }
            else {
                status2set.put(key,0);
            }
            this.activity.applyStatus(status2set);

        }catch (JSONException e){
            Logger2.error(e.toString());
        }
    }

    /**
     * Adds maxLevel+1 labels, one for each step from 0 to maxLevel, each as wide as the track
     * divided by maxLevel. Example: a 500px track with max 5 gives six 100px labels. It returns
     * early without a fan speed control or when maxLevel is 0.
     */
    private void buildSpeedLabels(int maxLevel, LinearLayout infoLayout){


        if(this.fanSpeedItem==null || maxLevel==0){
            return;
        }

        JSONObject labelsFromConfig;
        Map<String,String> labels= new HashMap<String,String>();

        try{

            // If the config has no "labels" object, the JSONException is logged and the map stays
            // empty, so labels.get returns null for every step.
            labelsFromConfig= this.fanSpeedItem.getConfig().getJSONObject("labels");
            Logger2.debug(labelsFromConfig.toString());

            Iterator<String> it = labelsFromConfig.keys();

            while(it.hasNext()){
                String key= it.next();
                labels.put(key, labelsFromConfig.optString(key,""));
            }


        }catch (JSONException e){
            Logger2.error(e.toString());
        }



        // Usable track width, excluding the bar's horizontal padding, split evenly so each label
        // sits under one step. Integer division drops the remainder; for example, 503px over max 5
        // gives 100px labels.
        int parentWidth= speedSeekBar.getWidth()-speedSeekBar.getPaddingLeft()-speedSeekBar.getPaddingRight();
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for(int i=0; i<=maxLevel;i++){
            TextView textView = new TextView(this.activity);
            textView.setLayoutParams(linearLayoutParams);

            // Any exception from the lookup or the display-name conversion falls back to the step
            // number itself.
            try{
                textView.setText(Room.displayName(labels.get(String.valueOf(i))));
            }catch (Exception e){
                textView.setText(String.valueOf(i));
            }

            textView.setWidth(parentWidth/maxLevel);
            textView.setTextSize(12);
            infoLayout.addView(textView);
        }
    }




    @Override
    public void onPause(){
        super.onPause();
        // Stops polling while the fragment is paused; onResume restarts it.
        if(this.refreshTimer!= null){
            this.refreshTimer.stop();
        }
    }

    @Override
    public void onResume(){
        super.onResume();


        // Group dashboards always pass true as the online flag. Any other host is cast to
        // ThingDashboardActivity, so the fragment expects one of these two host types.
        DeviceBaseActivity tempActivity= this.activity;
        if(activity instanceof GroupDashboardActivity){
            String groupName= this.activity.getDeviceName();
            this.showOfflineMessage(true,groupName);
        }
        else {
            ThingDashboardActivity activity2= (ThingDashboardActivity) tempActivity;
            boolean isOnline= activity2.isOnline();
            String deviceName= this.activity.getDeviceName();
            this.showOfflineMessage(isOnline, deviceName);
        }

        // Redraws from the activity's current model before polling resumes.
        DeviceState model= this.activity.getThingModel();
        this.updateDevice(model);

        if(this.refreshTimer!=null){
            this.refreshTimer.start();
        }

    }

    /**
     * Applies one device state to every section. It returns without changes if there is no
     * activity, no state or no context. When a power item exists and its value is 0 or missing, it
     * shows the power-off look and disables controls. It then returns before the seek bar,
     * adapters, metrics and filters are updated.
     */
    @Override
    public  void updateDevice(DeviceState value){

        if(this.activity== null){
            return;
        }
        if(value== null){
            return;
        }
        Resources resources;
        Context context= this.getContext();
        if (context!= null){
            resources = this.getContext().getResources();
        }
        else {
            Log.w(logTag,"Context lost");
            resources= null;
        }
        if(resources== null){
            return;
        }

        // Clears the mode and timer indicators before the adapters get the new state below. On the
        // power-off path they stay cleared, since setState is not reached.
        this.resetModes();

        JSONObject status;
        try{
            // A state that fails to serialize is treated as empty, so every key reads its default
            // below, which means power off when a power item exists.
            status= value.toJson();
        }catch (JSONException | NullPointerException e){
            Logger2.error(e.toString());
            status= new JSONObject();
        }

        // Without a power item, the device is always drawn as on. Controls are neither enabled nor
        // disabled here, so they keep their current state.
        if(this.powerItem==null){

            this.powerButton.setColorFilter(ContextCompat.getColor(this.activity, R.color.powerOnColor));
            this.powerOffText.setVisibility(View.GONE);
            this.powerImageView.setVisibility(View.VISIBLE);
            this.feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient,null));
        }
        else {

            // A missing power key reads as 0, so the device is shown as off.
            int isOn= status.optInt(this.powerItem.getKey(), 0);
            if(isOn==0){
                this.powerButton.setColorFilter(ContextCompat.getColor(this.activity,R.color.powerOffColor));
                this.powerOffText.setVisibility(View.VISIBLE);
                this.powerImageView.setVisibility(View.INVISIBLE);
                this.feedbackLayout.setBackgroundColor(this.getResources().getColor(R.color.feedbackViewOff));
                this.disableControls();
                return;
            }
            else{
                this.powerButton.setColorFilter(ContextCompat.getColor(this.activity,R.color.powerOnColor));
                this.powerOffText.setVisibility(View.GONE);
                this.powerImageView.setVisibility(View.VISIBLE);
                this.feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient,null));
                this.enableControls();
            }

        }


        if(this.fanSpeedItem!=null){
            // A missing key sets the bar to 0.
            int curLevel= status.optInt(this.fanSpeedItem.getKey(),0);
            this.speedSeekBar.setProgress(curLevel);

        }


        if(this.modeItem!=null){
            this.modesAdapter.setState(status);
        }
        if(this.timerItem!=null){
            this.timerAdapter.updateState(status);
        }
        if(!this.toggleItems.isEmpty()){
            this.functionsAdapter.setState(status);
        }

        JSONObject config;
        try{
            // A second toJson call feeds the metric and filter adapters, which look values up by
            // key in this object.
            config= value.toJson();
        }catch (JSONException | NullPointerException e){
            config= new JSONObject();
        }
        // attributeAdapter is created unconditionally in onCreateView, while filterAdapter exists
        // only when components were configured.
        this.attributeAdapter.setConfig(config);
        if(this.filterAdapter!=null){
            this.filterAdapter.setConfig(config);
        }





    }

    /**
     * Clears the mode and timer indicators. Each call is guarded because its adapter exists only
     * when the item was parsed.
     */
    public void resetModes(){

        if(this.modeItem!= null){
            this.modesAdapter.resetIndicators();
        }
        if(this.timerItem!=null){
            this.timerAdapter.resetIndicators();
        }

    }

    /**
     * Parses the control config once. Mode, timer, fan speed and power keep only the last key of
     * their type. Toggles and metrics accumulate in key iteration order. With no activity or config
     * it returns early and both lists stay empty.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // readDeviceStatus is used here as the control config: each top-level key maps to an
        // object with a "type" field.
        this.activity= (DeviceBaseActivity) this.getActivity();
        JSONObject ctrlConfig;

        if(this.activity==null){
            return;
        }

        ctrlConfig= activity.readDeviceStatus();
        if(ctrlConfig== null){
            Log.e(logTag,"No Config defined. UI cannot be generated");
            // With no config, the host is navigated back instead of building the dashboard.
            Navigator.goBack(this.activity);
            return;
        }

        // Both lists are replaced here, so items from an earlier parse are dropped.
        this.metricItems= new ArrayList<MetricItem>();
        this.toggleItems= new ArrayList<ToggleConfig>();

        Iterator<String> keys= ctrlConfig.keys();
        while (keys.hasNext()){
            String key= keys.next();

            try{
                // A value that is not an object, or has no string "type", throws JSONException and
                // the key is skipped. Unknown types are ignored.
                JSONObject item= ctrlConfig.getJSONObject(key);
                String type= item.getString("type");

                if(type.equalsIgnoreCase("mode")){
                    this.modeItem= new ModeConfig(key,ctrlConfig.getJSONObject(key));
                }
                else if(type.equalsIgnoreCase("toggle")){

                    this.toggleItem= new ToggleConfig(key, ctrlConfig.getJSONObject(key));
                    this.toggleItems.add(this.toggleItem);

                }
                else if (type.equalsIgnoreCase("timer")){
                    this.timerItem= new TimerItem(key, ctrlConfig.getJSONObject(key));

                }
                else if (type.equalsIgnoreCase("fanSpeed")){
                    this.fanSpeedItem= new FanSpeedConfig(key,ctrlConfig.getJSONObject(key));

                }
                else if (type.equalsIgnoreCase("power")){
                    this.powerItem= new PowerItem(key, ctrlConfig.getJSONObject(key));
                }
                else if(type.equalsIgnoreCase("metric")){
                    this.metricItems.add(new MetricItem(key, item));
                }

            }catch (JSONException e){
                continue;
            }
        }

        // The "components" value is an array, so getJSONObject in the loop throws for it and it is
        // skipped there. It is read separately here as the filter list.
        this.filtersConfig= ctrlConfig.optJSONArray("components");


        if (this.activity instanceof ThingDashboardActivity && !this.metricItems.isEmpty()){
            // Polls every 60,000 ms, that is one minute, for the device identified by its udid.
            this.refreshTimer= new MetricsPoller(((ThingDashboardActivity) this.activity).getDevice().getUdid(), 1*60*1000);
        }



    }

    /**
     * Relies on onCreate having parsed the config. Each section is hidden when its item is absent,
     * and its adapter is created only otherwise. Adapters start with an empty state object and get
     * real values when onResume calls updateDevice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView= inflater.inflate(R.layout.fragment_air_purifier_dashboard,container,false);


        this.powerOffText= rootView.findViewById(R.id.fragment_air_purifier_dashboard_powerOff_textView);
        this.powerImageView= rootView.findViewById(R.id.fragment_air_purifier_dashboard_imageView);
        this.feedbackLayout= rootView.findViewById(R.id.fragment_air_purifier_dashboard_FeedbackLayout);

        RecyclerView timerRecyclerView= rootView.findViewById(R.id.fragment_air_purifier_dashboard_timer_recyclerView);
        LinearLayout timerLayout= rootView.findViewById(R.id.fragment_air_purifier_dashboard_timer_linearLayout);
        LinearLayout modesLinear= rootView.findViewById(R.id.fragment_air_purifier_dashboard_modes_linearLayout);
        RecyclerView modesRecycler= rootView.findViewById(R.id.fragment_air_purifier_dashboard_modes_relativeLayout);
        RelativeLayout speedRelative= rootView.findViewById(R.id.air_purifier_speed_bar_RL);
        this.speedSeekBar= rootView.findViewById(R.id.air_purifier_speed_Seekbar);
        this.minSpeedText= rootView.findViewById(R.id.air_purifier_min_fan_speed);
        this.maxSpeedText= rootView.findViewById(R.id.air_purifier_max_fan_speed);
        this.powerButton= rootView.findViewById(R.id.fragment_air_purifier_dashboard_powerOnOff_imageView);
        LinearLayout functionsLinear= rootView.findViewById(R.id.fragment_air_purifier_dashboard_functions_linearLayout);
        RecyclerView functionsRecyclerView= rootView.findViewById(R.id.fragment_air_purifier_dashboard_functions_recyclerView);
        CardView powerCardView= rootView.findViewById(R.id.fragment_air_purifier_dashboard_powerOnOff_cardView);


        // Without a power item, the whole power card is hidden and no click handler is attached.
        if (this.powerItem== null){
            powerCardView.setVisibility(View.GONE);

        }
        else {
            LinearLayout powerLinear= rootView.findViewById(R.id.fragment_air_purifier_dashboard_btnPower_linearLayout);
            powerCardView.setVisibility(View.VISIBLE);
            powerLinear.setOnClickListener(this::onPowerClicked);
        }


        if (this.modeItem==null){
            modesLinear.setVisibility(View.GONE);
        }
        else {
            modesRecycler.setNestedScrollingEnabled(false);
            // Two-column grid of mode buttons; a selection calls setModeLevel with the chosen
            // value.
            this.modesAdapter= new ThingFunctionAdapter(this.activity, this.modeItem, new JSONObject(), this::setModeLevel);

            GridLayoutManager gridLayoutManager= new GridLayoutManager(this.activity, 2,RecyclerView.VERTICAL,false);
            modesRecycler.setLayoutManager(gridLayoutManager);
            modesRecycler.setAdapter(this.modesAdapter);
        }

        if (this.timerItem== null){
            timerLayout.setVisibility(View.GONE);
        }
        else {
            timerRecyclerView.setNestedScrollingEnabled(false);
            // Same two-column grid as the modes; taps go to setTimerLevel.
            this.timerAdapter= new FanTimerAdapter(this.activity, this.timerItem, new JSONObject(), this::setTimerLevel);
            GridLayoutManager gridLayoutManager= new GridLayoutManager(this.activity, 2, RecyclerView.VERTICAL,false);
            timerRecyclerView.setLayoutManager(gridLayoutManager);
            timerRecyclerView.setAdapter(this.timerAdapter);
        }

        if(this.toggleItems.isEmpty()){
            functionsLinear.setVisibility(View.GONE);

        }
        else {
            functionsLinear.setVisibility(View.VISIBLE);
            functionsRecyclerView.setNestedScrollingEnabled(false);
            // One row per toggle, in config key order; setToggleState receives the toggle key and
            // its new state.
            this.functionsAdapter= new ToggleAdapter(this.activity, this.toggleItems, new JSONObject(),this::setToggleState);

            functionsRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
            functionsRecyclerView.setAdapter(this.functionsAdapter);
        }

        // These stay 0 when there is no fan speed item or the range cannot be read. A max of 0
        // then makes buildSpeedLabels return without adding labels.
        int maxFanSpeedValue=0;
        int minFanSpeedValue=0;


        if (this.fanSpeedItem== null){
            speedRelative.setVisibility(View.GONE);
        }
        else {


            speedRelative.setVisibility(View.VISIBLE);

            JSONObject values;

            try {
                values= this.fanSpeedItem.getRange();
                // Missing range keys default to max 5 and min 1. The min label shows a fixed
                // string, not the number.
                maxFanSpeedValue= values.optInt("max",5);
                minFanSpeedValue= values.optInt("min",1);

                this.maxSpeedText.setText(String.valueOf(maxFanSpeedValue));
                this.minSpeedText.setText(activity.getString(R.string.fan_widget_intensity_min_tv));
                this.speedSeekBar.setMax(maxFanSpeedValue);

            }catch (JSONException e){
                Logger2.debug(e.toString());
            }

        }

        // Copies for capture by the listener and the posted runnable, which require effectively
        // final locals.
        int finalMaxFanSpeedValue= maxFanSpeedValue;
        int finalMinFanSpeedValue = minFanSpeedValue;
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Sends the speed only when the drag ends, after clamping the bar to the configured
            // range. Example with min 1 and max 5: a release at 0 moves the bar to 1 and sends 1,
            // and a release at 3 sends 3.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject newSpeed= new JSONObject();
                try{

                    int aFlag= seekBar.getProgress();
                    if(aFlag<= finalMinFanSpeedValue){
                        speedSeekBar.setProgress(finalMinFanSpeedValue);
                    }
                    if(aFlag>= finalMaxFanSpeedValue){
                        speedSeekBar.setProgress(finalMaxFanSpeedValue);
                    }
                    newSpeed.put(fanSpeedItem.getKey(),speedSeekBar.getProgress());
                    activity.applyStatus(newSpeed);

                }catch (JSONException e){
                    Log.w(logTag,e.toString());
                }
            }
        });

        LinearLayout infoLayout= rootView.findViewById(R.id.air_purifier_speed_ll);
        // Posted so buildSpeedLabels runs on a later UI pass, after the bar has been laid out and
        // getWidth returns its measured size instead of 0.
        speedSeekBar.post(()-> buildSpeedLabels(finalMaxFanSpeedValue,infoLayout));

        RecyclerView attributeRecyclerView= rootView.findViewById(R.id.fragment_air_purifier_attributes_recyclerview);
        GridLayoutManager gridLayoutManager2= new GridLayoutManager(this.activity,2);
        attributeRecyclerView.setLayoutManager(gridLayoutManager2);

        // Shares the metricItems list built in onCreate. It is created even with no metrics
        // because updateDevice calls it without a check.
        this.attributeAdapter= new ObroRioAttributeAdapter(this.metricItems, new JSONObject());
        attributeRecyclerView.setAdapter(this.attributeAdapter);

        LinearLayout filterLinear= rootView.findViewById(R.id.fragment_air_purifier_filters_linearlayout);
        RecyclerView filterRecycler= rootView.findViewById(R.id.fragment_air_purifier_filter_recyclerview);

        // The filter header and list are hidden or shown together.
        if(this.filtersConfig==null || this.filtersConfig.length()==0){
            filterLinear.setVisibility(View.GONE);
            filterRecycler.setVisibility(View.GONE);

        }
        else {
            filterLinear.setVisibility(View.VISIBLE);
            filterRecycler.setVisibility(View.VISIBLE);
            GridLayoutManager gridLayoutManager3= new GridLayoutManager(this.activity,2);
            filterRecycler.setLayoutManager(gridLayoutManager3);
            this.filterAdapter= new FilterListAdapter(this.filtersConfig, new JSONObject());
            filterRecycler.setAdapter(this.filterAdapter);
        }

        return rootView;
    }

}

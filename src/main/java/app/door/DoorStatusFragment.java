/*
 * Shows a door sensor's open or closed state and its battery level on a dashboard. onCreate caches
 * the host activity and collects metric components from the device status. onCreateView looks up
 * the four views. onResume then passes the host's device state to updateDevice, which sets the
 * icons, texts and tint from the state's "value" object. updateDevice writes to the views, so
 * onCreateView must have run first.
 */
package app.door;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dashboard.DashboardFragment;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;
import z9.ComponentInfo;
import z9.MetricItem;

public class DoorStatusFragment extends DashboardFragment {
    private DeviceBaseActivity host;
    private List<MetricItem> metrics;
    private MetricItem selectedMetric;
    private static final String TAG = app.door.DoorStatusFragment.class.getSimpleName();
    private TextView doorStatusView;
    private TextView batteryStatusView;
    private ImageView batteryIcon;
    private ImageView doorIcon;

    public DoorStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the views each time the fragment comes back to the foreground, using the state
        // the host holds at that moment.
        updateDevice(host.getThingModel());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_door,container,false);
        doorStatusView = v.findViewById(R.id.fragment_door_sensor_status);
        batteryStatusView = v.findViewById(R.id.fragment_battery_dashboard_Show_status);
        batteryIcon = v.findViewById(R.id.fragment_battery_dashboard_batteryIndicator);
        doorIcon = v.findViewById(R.id.fragment_door_sensor_dashboard_imageView);
        return v;
    }

    @Override
    public void updateDevice(DeviceState deviceState) {
        // Missing state, a null JSON form, or an absent or empty "value" object each leave the
        // views unchanged.
        if(deviceState == null){
            return;
        }
        try {
            JSONObject deviceJson = deviceState.toJson();
            if (deviceJson == null) {
                return;
            }
            JSONObject value = deviceJson.optJSONObject("value");
            if(value == null || value.length() == 0){
                return;
            }
            // optInt falls back to 0, so a missing "door" key shows the closed icon and text; any
            // nonzero value, such as 1, shows open.
            if(value.optInt("door",0) == 0){//closed
               doorIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), com.rrkabel.smart.R.drawable.ic_door_lock_closed, null));
               doorStatusView.setText(R.string.fragment_door_closed_tv);
            }
            else{//open
               doorIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), com.rrkabel.smart.R.drawable.ic_door_lock_open, null));
               doorStatusView.setText(R.string.fragment_door_open_tv);

            }
            // Battery codes map 0 or a missing key to critical in red, 1 to low in yellow, and
            // every other value, for example 2 or -1, to good in green; SRC_ATOP tints only the
            // icon's drawn pixels.
            int batteryStatus = value.optInt("battery",0);
            if(batteryStatus == 0){
                batteryIcon.setColorFilter(ContextCompat.getColor(host, R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                batteryStatusView.setText(R.string.fragment_door_battery_status_critical_tv);

            }
            else if(batteryStatus == 1){
                batteryStatusView.setText(R.string.fragment_door_battery_status_low_tv);
                batteryIcon.setColorFilter(ContextCompat.getColor(host, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_ATOP);

            }
            else{
                batteryStatusView.setText(R.string.fragment_door_battery_status_good_tv);
                batteryIcon.setColorFilter(ContextCompat.getColor(host, R.color.green), android.graphics.PorterDuff.Mode.SRC_ATOP);

            }

        } catch (JSONException e) {
            // A JSONException is only logged, and the views keep what they showed before.
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.host = (DeviceBaseActivity) getActivity();
        // With no host the method stops early, and metrics stays null.
        if(host == null){
            return;
        }
        this.metrics = new ArrayList<>();
        JSONObject values = host.readDeviceStatus();
        if (values != null) {
            // Each top-level key is handled on its own: a key whose entry can't be read as a JSON
            // object is logged and skipped, and only components typed "metric" are kept.
            Iterator<String> sensors = values.keys();
            while (sensors.hasNext()) {
                String key = sensors.next();
                try {
                    ComponentInfo sensor = new ComponentInfo(key, values.getJSONObject(key));
                    if (sensor.getType().equals("metric")) {
                        // selectedMetric is overwritten on every match, so it ends up as the last
                        // metric found in key iteration order.
                        selectedMetric = new MetricItem(key, values.getJSONObject(key));
                        metrics.add(selectedMetric);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "thing config is" + metrics.toString());
            }
        }
    }
}

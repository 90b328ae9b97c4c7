/*
 * Shows a freezer dashboard with a power toggle, a temperature line, meter rows and a grid of
 * further metrics. onCreate reads the device definitions from the host activity. It picks the
 * power entry and the generic metrics, and creates a poller for single devices. onCreateView
 * builds the views and the adapter from those results, so it depends on onCreate having run first.
 * updateDevice redraws everything from a DeviceState, onResume calls it once before starting the
 * poller, and onPause stops the poller. The power button sends a toggled value back through the
 * host activity's applyStatus.
 */
package app.freezer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import logging.Logger2;
import z9.MetricItem;
import z9.PowerItem;
import device.route.MetricsPoller;
import app.ui.Navigator;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FreezerDashboardFragment extends DashboardFragment {

    private TextView powerOffText;
    private TextView temperatureText;
    private ConstraintLayout feedbackLayout;
    private ImageView statusImage;
    private ImageButton powerButton;
    /**
     * Host activity cast to DeviceBaseActivity; it is set in onCreate and set again on each
     * updateDevice.
     */
    private DeviceBaseActivity dashboardActivity;
    /**
     * Created only when the host is a ThingDashboardActivity, so it stays null on a group
     * dashboard; the lifecycle methods check for that.
     */
    private MetricsPoller poller;
    /**
     * Definition entry whose type is "power". When it is null, the power card is hidden.
     */
    private PowerItem powerAttribute;
    /**
     * Metric definitions shown in the grid, leaving out the five keys that have their own views.
     */
    private List<MetricItem> attributes;
    private AttributeAdapter attributeAdapter;
    private TextView voltageValue;
    private TextView currentValue;
    private TextView powerValue;
    private TextView voltageLabel;
    private TextView currentLabel;
    private TextView powerLabel;
    private TextView powerFactorLabel;
    private TextView powerFactorValue;

    public FreezerDashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Returns early when the fragment is detached or gets no state. The state JSON is read twice:
     * into deviceState for the power key and into thingLabels for the readings. Each falls back to
     * an empty object if conversion fails. When powered on, applyPowerState first shows every
     * meter row, then each row is hidden again unless readDeviceStatus has its key.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void updateDevice(DeviceState thingsModel) {

        if (getActivity() == null) {
            return;
        }
        if (thingsModel == null) {
            return;
        }

        dashboardActivity = (DeviceBaseActivity) getActivity();

        JSONObject deviceState;
        JSONObject thingLabels;
        try {
            deviceState = thingsModel.toJson();
        } catch (JSONException | NullPointerException exception) {
            deviceState = new JSONObject();
        }

        try {
            thingLabels = thingsModel.toJson();
        } catch (JSONException | NullPointerException exception) {
            thingLabels = new JSONObject();
        }


        // Without a power attribute the device is treated as powered on
        int power = 1;
        if (powerAttribute != null) {
            // A missing power key reads as 0, so the device shows as off until the state carries
            // that key.
            power = deviceState.optInt(powerAttribute.getKey(), 0);

            applyPowerState(power);


            if (power != 0) {

                // The definitions decide which meter rows exist; the numbers shown come from
                // thingLabels.
                JSONObject jsonObject = dashboardActivity.readDeviceStatus();


                if (jsonObject.has("mv")) {
                    Double value = thingLabels.optDouble("mv", 0);
                    voltageLabel.setVisibility(View.VISIBLE);
                    voltageValue.setVisibility(View.VISIBLE);
                    // Locale.ENGLISH keeps a dot as the decimal separator on any device locale.
                    // Whole volts are shown, so 229.6 becomes "230 V".
                    voltageValue.setText(String.format(Locale.ENGLISH, "%.0f", value) + " V");
                } else {
                    voltageLabel.setVisibility(View.GONE);
                    voltageValue.setVisibility(View.GONE);

                }


                if (jsonObject.has("mi")) {
                    Double value = thingLabels.optDouble("mi", 0);
                    currentLabel.setVisibility(View.VISIBLE);
                    currentValue.setVisibility(View.VISIBLE);
                    // One decimal place, so 0.46 becomes "0.5 A".
                    currentValue.setText(String.format(Locale.ENGLISH, "%.1f", value) + " A");
                } else {
                    currentLabel.setVisibility(View.GONE);
                    currentValue.setVisibility(View.GONE);

                }


                if (jsonObject.has("mp")) {
                    Double value = thingLabels.optDouble("mp", 0);
                    powerLabel.setVisibility(View.VISIBLE);
                    powerValue.setVisibility(View.VISIBLE);
                    // One decimal place, so 87.34 becomes "87.3 W".
                    powerValue.setText(String.format(Locale.ENGLISH, "%.1f", value) + " W");
                } else {
                    powerLabel.setVisibility(View.GONE);
                    powerValue.setVisibility(View.GONE);

                }

                if (jsonObject.has("mpf")) {
                    Double value = thingLabels.optDouble("mpf", 0);
                    powerFactorLabel.setVisibility(View.VISIBLE);
                    powerFactorValue.setVisibility(View.VISIBLE);
                    // Two decimals and no unit, so 0.876 becomes "0.88".
                    powerFactorValue.setText(String.format(Locale.ENGLISH, "%.2f", value));
                } else {
                    powerFactorLabel.setVisibility(View.GONE);
                    powerFactorValue.setVisibility(View.GONE);
                }


            }
        }



        // When off, the temperature text keeps its last value but stays hidden by applyPowerState.
        if (power != 0) {
            // optInt drops any fraction, so -18.7 shows as "-18 ℃", and a missing reading shows "0
            // ℃".
            int temperature = thingLabels.optInt("ctemp", 0);
            String text = temperature + " \u2103";
            temperatureText.setText(text);

        }


        // The grid is refreshed on every call, whether the device is on or off.
        attributeAdapter.updateValues(thingLabels);
    }

    /**
     * Stops polling while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        if (poller != null)
            poller.stop();
        super.onPause();
    }

    /**
     * Any host that is not a group dashboard is cast to ThingDashboardActivity to read its online
     * flag; a group is always passed as online. The views are drawn from the activity's stored
     * model before polling starts again.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean flag;
        if (dashboardActivity instanceof GroupDashboardActivity) {
            flag = true;
        } else {
            flag = ((ThingDashboardActivity) dashboardActivity).isOnline();

        }
        showOfflineMessage(flag, dashboardActivity.getDeviceName());

        updateDevice(dashboardActivity.getThingModel());
        if (poller != null)
            poller.start();
    }


    /**
     * With no host activity nothing is set up. With no definitions the user is sent back, and the
     * fields built below stay unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dashboardActivity = (DeviceBaseActivity) getActivity();

        if (dashboardActivity == null)
            return;
        JSONObject deviceState = dashboardActivity.readDeviceStatus();

        if (deviceState == null) {
            Navigator.goBack(dashboardActivity);
            return;
        }

        attributes = new ArrayList<>();
        // Each key must map to a definition object with a "type". Entries that are not objects or
        // have no type throw and are skipped by the catch.
        Iterator<String> keys = deviceState.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject json = deviceState.getJSONObject(key);
                String type = json.getString("type");

                if (type.equalsIgnoreCase("power")) {
                    // If several entries have type power, the last one iterated is kept.
                    powerAttribute = new PowerItem(key, deviceState.getJSONObject(key));
                } else if (type.equalsIgnoreCase("metric")) {
                    // These keys are drawn by the dedicated views in updateDevice, so they are
                    // kept out of the grid.
                    if (key.equalsIgnoreCase("mp") || key.equalsIgnoreCase("mpf") ||
                            key.equalsIgnoreCase("mi") || key.equalsIgnoreCase("mv") || key.equalsIgnoreCase("ctemp"))
                        continue;
                    attributes.add(new MetricItem(key, json));
                }
            } catch (JSONException exception) {
                // attributes without a valid definition are skipped
            }
        }
        if (dashboardActivity instanceof ThingDashboardActivity) {


            // Polling is keyed by the device's udid, so group dashboards get no poller.
            poller = new MetricsPoller(((ThingDashboardActivity) dashboardActivity).getDevice().getUdid());
        }

    }

    /**
     * Relies on powerAttribute and attributes from onCreate. The click listener is attached only
     * when a power entry exists, which is what lets onPowerClicked use powerAttribute without a
     * null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.fragment_freezer_dashboard, container, false);

        statusImage = fragmentView.findViewById(R.id.fragment_freezer_dashboard_imageView);
        powerOffText = fragmentView.findViewById(R.id.fragment_freezer_dashboard_PowerOff_textView);
        temperatureText = fragmentView.findViewById(R.id.fragment_freezer_dash_temperature_tv);
        feedbackLayout = fragmentView.findViewById(R.id.fragment_freezer_dashboard_feedbackLayout);
        voltageLabel = fragmentView.findViewById(R.id.fragment_freezer_voltage);
        voltageValue = fragmentView.findViewById(R.id.fragment_freezer_voltage_value_tv);
        powerLabel = fragmentView.findViewById(R.id.fragment_freezer_power);
        powerValue = fragmentView.findViewById(R.id.fragment_freezer_power_value_tv);
        currentLabel = fragmentView.findViewById(R.id.fragment_freezer_current);
        currentValue = fragmentView.findViewById(R.id.fragment_freezer_current_value_tv);
        powerFactorLabel = fragmentView.findViewById(R.id.fragment_freezer_power_factor);
        powerFactorValue = fragmentView.findViewById(R.id.fragment_freezer_power_factor_value_tv);

        CardView powerCardView = fragmentView.findViewById(R.id.fragment_freezer_dashboard_powerOnOff_cardView);
        powerButton = fragmentView.findViewById(R.id.fragment_freezer_dashboard_powerOnOff);
        if (powerAttribute == null) {
            powerCardView.setVisibility(View.GONE);

        } else {
            LinearLayout btnPower = fragmentView.findViewById(R.id.fragment_freezer_dashboard_btnPower_linearLayout);
            powerCardView.setVisibility(View.VISIBLE);
            btnPower.setOnClickListener(this::onPowerClicked);
        }

        RecyclerView attributeList = fragmentView.findViewById(R.id.fragment_freezer_attributes_recyclerview);
        attributeList.setLayoutManager(new GridLayoutManager(dashboardActivity, 2));
        // The adapter starts with an empty reading object, so every grid value shows "-" until
        // updateDevice supplies readings.
        attributeAdapter = new AttributeAdapter(attributes, new JSONObject());
        attributeList.setAdapter(attributeAdapter);
        return fragmentView;
    }


    /**
     * Flips the power value read from the activity's current status: 0 or a missing key sends 1,
     * and any other value sends 0. Only the power key is sent. If reading the status throws
     * NullPointerException, an empty status is used, so the click sends 1.
     */
    private void onPowerClicked(View view) {
        JSONObject update = new JSONObject();
        try {
            JSONObject devState;
            try {
                devState = dashboardActivity.getDeviceStatus();
            } catch (NullPointerException exception) {
                Logger2.logException(exception);
                devState = new JSONObject();
            }

            int currPower = devState.optInt(powerAttribute.getKey(), 0);

            if (currPower == 0) {
                update.put(powerAttribute.getKey(), 1);
            } else {
                update.put(powerAttribute.getKey(), 0);
            }

            dashboardActivity.applyStatus(update);

        } catch (JSONException exception) {
            Logger2.logException(exception);
        }
    }

    /**
     * Switches the whole view between its off and on looks. Turning on makes every meter row
     * visible. updateDevice runs this first and then hides the rows whose keys are absent, so
     * calling it alone would show rows with no data.
     */
    private void applyPowerState(int power) {
        if (power == 0) {
            powerButton.setColorFilter(ContextCompat.getColor(dashboardActivity, R.color.powerOffColor));
            powerOffText.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.INVISIBLE);
            temperatureText.setVisibility(View.GONE);

            voltageLabel.setVisibility(View.GONE);
            voltageValue.setVisibility(View.GONE);
            powerLabel.setVisibility(View.GONE);
            powerValue.setVisibility(View.GONE);
            currentLabel.setVisibility(View.GONE);
            currentValue.setVisibility(View.GONE);
            powerFactorLabel.setVisibility(View.GONE);
            powerFactorValue.setVisibility(View.GONE);


            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
        } else {
            powerButton.setColorFilter(ContextCompat.getColor(dashboardActivity, R.color.powerOnColor));
            powerOffText.setVisibility(View.GONE);
            statusImage.setVisibility(View.VISIBLE);
            temperatureText.setVisibility(View.VISIBLE);
            voltageLabel.setVisibility(View.VISIBLE);
            voltageValue.setVisibility(View.VISIBLE);
            powerLabel.setVisibility(View.VISIBLE);
            powerValue.setVisibility(View.VISIBLE);
            currentLabel.setVisibility(View.VISIBLE);
            currentValue.setVisibility(View.VISIBLE);
            powerFactorLabel.setVisibility(View.VISIBLE);
            powerFactorValue.setVisibility(View.VISIBLE);

            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient, null));
        }
    }


}

/*
 * Builds a device dashboard from the configuration the hosting activity provides and keeps it in
 * step with the device's live state. onCreate splits the config's entries by their "type" into one
 * power item and a list of metric items, and it collects the filter "components". It must run
 * before onCreateView, which reads these fields to wire the power button and the two grid
 * adapters. updateDevice pushes each new device state into the power UI, the PPM readout and both
 * adapters, and it relies on the views and adapters that onCreateView created. onResume refreshes
 * the screen and starts the metrics poller, and onPause and onDestroyView stop it.
 */
package obrorio;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import app.ui.Navigator;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.route.MetricsPoller;

import logging.Logger2;

import androidx.core.content.res.ResourcesCompat;

import z9.MetricItem;
import z9.PowerItem;

public class PurifierDashboardFragment extends DashboardFragment {

    private RelativeLayout feedbackLayout;
    private ImageButton powerButton;

    private TextView valueLabelView;
    private TextView powerOffView;
    private TextView ppmView;
    private ImageView purifierImage;

    private DeviceBaseActivity activity;
    private MetricsPoller poller;

    private AttributeAdapter attributeAdapter;
    private FilterAdapter filterAdapter;

    /**
     * Only one dialog is kept at a time. showUcRoDialog dismisses any open one before replacing
     * it.
     */
    private Dialog errorDialog;

    /**
     * Null when the config has no entry of type "power". In that case the power card is hidden and
     * the PPM readout is always shown.
     */
    private PowerItem powerItem;
    private List<MetricItem> metricItems;
    private JSONArray filterComponents;

    /**
     * The View parameter lets this serve as a click listener. Internal callers pass null.
     */
    private void dismissErrorDialog(View view) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    private void togglePower(View v) {
        JSONObject delta = new JSONObject();
        try {
            JSONObject status;
            try {
                // If the status lookup throws NullPointerException, it falls back to an empty
                // object, so the previous state reads as 0 and the toggle turns the device on.
                status = this.activity.getDeviceStatus();
            } catch (NullPointerException e) {
                Logger2.warn(e.toString());
                status = new JSONObject();
            }

            int prevState = status.optInt(powerItem.getKey(), 0);
            if (prevState == 0) {
                // If previous State is Off, then turn it to ON
                delta.put(powerItem.getKey(), 1);
            } else {
                // If previous State is ON, then turn it to OFF
                delta.put(powerItem.getKey(), 0);
            }
            // The delta holds only the power key, so just that one attribute is sent to the
            // activity.
            this.activity.applyStatus(delta);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }

    private void showUcRoDialog() {
        // Showing a dialog for an activity that is finishing or destroyed can fail, so the dialog
        // is skipped while the activity or this fragment is being torn down.
        if (activity.isFinishing() || activity.isDestroyed() || isRemoving()) {
            return;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = new Dialog(getContext());
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);
        Window window = errorDialog.getWindow();
        // Without a window the dialog cannot be laid out, so it is never shown.
        if (window == null) {
            return;
        }
        // The transparent background lets the custom layout's own shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button button = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView textView = errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView subTextView = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);

        textView.setText(R.string.fragment_water_purifier_uc_ro_info_title);
        subTextView.setText(R.string.fragment_water_purifier_uc_ro_info_content);
        errorDialog.setCancelable(true);
        button.setOnClickListener(this::dismissErrorDialog);
        errorDialog.show();
    }

    private void updatePowerState(int i) {
        // 0 to Off ||  Anything else ON
        if (i == 0) {
            // Off state: the purifier image is made INVISIBLE so it keeps its space, while the PPM
            // text and its label are removed from the layout.
            powerButton.setColorFilter(androidx.core.content.ContextCompat.getColor(activity, R.color.powerOffColor));
            powerOffView.setVisibility(View.VISIBLE);
            purifierImage.setVisibility(View.INVISIBLE);
            ppmView.setVisibility(View.GONE);
            valueLabelView.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
        } else {
            powerButton.setColorFilter(androidx.core.content.ContextCompat.getColor(activity, R.color.powerOnColor));
            powerOffView.setVisibility(View.GONE);
            purifierImage.setVisibility(View.VISIBLE);
            ppmView.setVisibility(View.VISIBLE);
            valueLabelView.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient, null));
        }
    }


    @Override
    public void onPause() {
        // Polling stops while the fragment is not in the foreground, and onResume starts it again.
        if (poller != null) {
            poller.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (poller != null) {
            poller.stop();
        }
        // Passing null is acceptable because the view argument is ignored. This keeps the dialog
        // from outliving the fragment's view.
        dismissErrorDialog(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards always pass true instead of asking for an online state, and they never
        // get the info dialog.
        if (this.activity instanceof GroupDashboardActivity) {
            this.showOfflineMessage(true, this.activity.getDeviceName());
        } else {
            this.showOfflineMessage(((ThingDashboardActivity) this.activity).isOnline(), this.activity.getDeviceName());
            // UC RO models get an info dialog
            if ("5640250007224320,5725896654716928,5755434486988800,5758670845509632"
                    .contains(((ThingDashboardActivity) this.activity).getDevice().getModelId())) {
                Logger2.debug("This is a UC RO");
                showUcRoDialog();
            }
        }
        // The screen is refreshed from the activity's current state before polling resumes, so it
        // does not wait for the first poll.
        updateDevice(this.activity.getThingModel());
        if (this.poller != null) {
            this.poller.start();
        }
    }

    @Override
    public void updateDevice(DeviceState deviceState) {
       // Returns when the fragment is detached or there is no state, leaving the UI as it was.
       if (getActivity() == null) {
            return;
        } else if (deviceState == null) {
            return;
        }
        // The activity is read again on every update, so togglePower and updatePowerState use the
        // current host.
        activity = (DeviceBaseActivity) getActivity();
        JSONObject status;
        try {
            status = deviceState.toJson();
        } catch (JSONException | NullPointerException e) {
            Logger2.error(e.toString());
            status = new JSONObject();
        }

        // Both objects come from the same toJson call. Power is read from status, while PPM and
        // the adapters read from config.
        JSONObject config;
        try {
            config = deviceState.toJson();
        } catch (JSONException | NullPointerException e) {
            config = new JSONObject();
        }

        // Update Power.
        boolean displayPPM = true;
        if (powerItem != null) {
            int statusPower = status.optInt(powerItem.getKey(), 0);
            updatePowerState(statusPower);
            // PPM is hidden only when a power item exists and its status is 0. Without a power
            // item, the PPM text is always updated.
            if (statusPower == 0) {
                displayPPM = false;
            }
        }

        if (displayPPM) {
            // A missing "tdsout" shows as "0 PPM", and a reading of 42 shows as "42 PPM".
            String ppmText = config.optInt("tdsout", 0) + " PPM";
            ppmView.setText(ppmText);
        }

        // Update MetricItem
        attributeAdapter.updateConfig(config);
        // filterAdapter stays null when the config lists no filter components.
        if (filterAdapter != null) {
            filterAdapter.updateConfig(config);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DeviceBaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        JSONObject readConfigObj = activity.readDeviceStatus();
        if (readConfigObj == null) {
            Logger2.error("No Config defined. UI cannot be generated");
            // There is nothing to build without a config, so the user is sent back.
            Navigator.goBack(activity);
            return;
        }
        metricItems = new ArrayList<>();
        Iterator<String> keys = readConfigObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Entries that are not JSON objects or have no "type" throw here and are skipped,
                // which includes the "components" array that is read separately below.
                JSONObject obj = readConfigObj.getJSONObject(key);
                String entryType = obj.getString("type");
                if (entryType.equalsIgnoreCase("power")) {
                    // Keys are visited in the JSON object's iteration order, so if several entries
                    // have type "power", the last one visited wins.
                    powerItem = new PowerItem(key, readConfigObj.getJSONObject(key));
                } else if (entryType.equalsIgnoreCase("metric") && !key.equalsIgnoreCase("tdsout")) {
                    metricItems.add(new MetricItem(key, obj));
                }
            } catch (JSONException e) {
                // Entries that cannot be parsed are skipped.
            }
        }
        filterComponents = readConfigObj.optJSONArray("components");

        // A poller is made only for single-device dashboards with at least one metric. Otherwise
        // poller stays null, and the lifecycle methods check for that.
        if (activity instanceof ThingDashboardActivity && !metricItems.isEmpty()) {
            DeviceState state = (((ThingDashboardActivity) activity).getThingModel());
            String modelURN = state.getUdid();
            poller = new MetricsPoller(modelURN, 60000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentLayout = inflater.inflate(R.layout.fragment_water_purifier_dashboard, container, false);

        purifierImage = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_imageView);
        powerOffView = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_powerOff_textView);
        powerButton = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_powerOnOff);
        feedbackLayout = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_feedbackLayout);
        ppmView = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_showTime_textView);
        valueLabelView = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_value_label);
        CardView powerCardView = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_powerOnOff_cardView);

        // Without a power item the card is hidden and no click handler is set, so togglePower is
        // never called with a null powerItem.
        if (powerItem == null) {
            powerCardView.setVisibility(View.GONE);
        } else {
            LinearLayout cardBox = fragmentLayout.findViewById(R.id.fragment_obroRio_dashboard_PowerButton_linearLayout);
            powerCardView.setVisibility(View.VISIBLE);
            cardBox.setOnClickListener(this::togglePower);
        }

        RecyclerView attributesRecycler = fragmentLayout.findViewById(R.id.fragment_water_purifier_attributes_recyclerview);
        attributesRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
        // Seeded with an empty config, so each value shows "-" until the first updateDevice call.
        attributeAdapter = new AttributeAdapter(metricItems, new JSONObject());
        attributesRecycler.setAdapter(attributeAdapter);

        LinearLayout linearLayout = fragmentLayout.findViewById(R.id.fragment_water_purifier_filters_linearlayout);
        RecyclerView filtersRecycler = fragmentLayout.findViewById(R.id.fragment_water_purifier_filter_recyclerview);
        // A missing or empty components array hides the whole filter section and leaves
        // filterAdapter null.
        if (filterComponents == null || filterComponents.length() == 0) {
            linearLayout.setVisibility(View.GONE);
            filtersRecycler.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            filtersRecycler.setVisibility(View.VISIBLE);
            filtersRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
            filterAdapter = new FilterAdapter(filterComponents, new JSONObject());
            filtersRecycler.setAdapter(filterAdapter);
        }

        return fragmentLayout;
    }
}

/*
 * Drives a light's dashboard inside a DeviceBaseActivity host. onCreate scans the device status
 * for the keys of the colour (colorRGB or colorHSV), colour-temperature and scenes components.
 * onCreateView hides the controls that have no key, and each remaining control sends a single
 * key/value pair through host.applyStatus when the user acts. updateDevice, also called from
 * onResume, refreshes the power colouring, intensity, colour and temperature. The scenes button
 * replaces the dashboard in the fragment container with CyleBexFragment and is wired only on a
 * ThingDashboardActivity host.
 */
package app.led;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.cylebex.CyleBexFragment;
import app.dashboard.DashboardFragment;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.util.Iterator;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard of a light (types 1, 8, 9, 19): power, intensity "i", colour and colour temperature
 * (when the config has them) and the scenes page (app.cylebex) when it has a "scenes" component.
 */
public class LedDashboardFragment extends DashboardFragment {

    /**
     * Cast from the activity in onCreate; every send and status lookup goes through it.
     */
    private DeviceBaseActivity host;
    /**
     * Component keys found by the scan in onCreate; null means the light lacks that control. If
     * several components share a type, the last one iterated wins.
     */
    private String colorKey;
    private String colorTempKey;
    private boolean hasScenes;
    private ImageButton powerButton;
    private TextView powerOffText;
    private TextView intensityText;
    private SeekBar intensityBar;
    private SeekBar colorTempBar;
    private ColorSeekBar colorBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (DeviceBaseActivity) getActivity();
        JSONObject config = host.readDeviceStatus();
        if (config == null) {
            // With no status, both keys stay null and hasScenes stays false, so the colour,
            // temperature and scenes controls are all hidden.
            return;
        }
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject component = config.optJSONObject(key);
            String type = component == null ? "" : component.optString("type");
            if (type.equalsIgnoreCase("colorRGB") || type.equalsIgnoreCase("colorHSV")) {
                colorKey = key;
            } else if (type.equalsIgnoreCase("colorTemp")) {
                colorTempKey = key;
            } else if (type.equalsIgnoreCase("scenes")) {
                hasScenes = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_led_dashboard, container, false);
        powerButton = view.findViewById(R.id.led_dash_power_btn);
        powerOffText = view.findViewById(R.id.led_dash_powerOff_tv);
        intensityText = view.findViewById(R.id.led_dash_intensity_tv);
        intensityBar = view.findViewById(R.id.led_dash_intensity_sb);
        colorBar = view.findViewById(R.id.led_dash_color_csb);
        colorTempBar = view.findViewById(R.id.led_dash_colorTemp_sb);
        Button scenesButton = view.findViewById(R.id.led_dash_scenes_btn);

        // Toggles based on the host's current status, not the button colour. A missing pow counts
        // as off, so the first tap sends 1.
        powerButton.setOnClickListener(v -> send("pow", host.getDeviceStatus().optInt("pow", 0) == 0 ? 1 : 0));
        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows at least 1, matching what onStopTrackingTouch sends for a bar at
                // 0.
                intensityText.setText(getString(R.string.dialog_led_tv_instensity_value, Math.max(1, progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only on release, so a drag does not send one command per step.
                send("i", Math.max(1, seekBar.getProgress()));
            }
        });
        if (colorKey == null) {
            colorBar.setVisibility(View.GONE);
        } else {
            // Masking drops the alpha byte so only the 24-bit RGB value is sent; for example,
            // 0xFFFF8000 is sent as 0xFF8000. This fires on every colour change, not only on
            // release.
            colorBar.setOnColorChangeListener((position, color) -> send(colorKey, color & 0xFFFFFF));
        }
        if (colorTempKey == null) {
            colorTempBar.setVisibility(View.GONE);
        } else {
            // 0..100 maps to 6000..3000 K, as in the scene editor.
            colorTempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Each step is 30 K; for example, progress 50 sends 6000 - 1500 = 4500.
                    send(colorTempKey, 6000 - seekBar.getProgress() * 30);
                }
            });
        }
        // openScenes casts the host to ThingDashboardActivity, so the button is wired only for
        // that kind of host.
        if (hasScenes && host instanceof ThingDashboardActivity) {
            scenesButton.setOnClickListener(this::openScenes);
        } else {
            scenesButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host instanceof GroupDashboardActivity) {
            // Group hosts always pass true here; any other host is cast to ThingDashboardActivity
            // and passes its isOnline().
            showOfflineMessage(true, host.getDeviceName());
        } else {
            showOfflineMessage(((ThingDashboardActivity) host).isOnline(), host.getDeviceName());
        }
        updateDevice(host.getThingModel());
    }

    @Override
    public void updateDevice(DeviceState deviceState) {
        // Returns early when there is no host, no state or no context, which covers calls made
        // before onCreate or after the fragment detaches.
        if (host == null || deviceState == null || getContext() == null) {
            return;
        }
        JSONObject state = deviceState.getState();
        boolean on = state.optInt("pow", 0) != 0;
        powerButton.setColorFilter(ContextCompat.getColor(getContext(), on ? R.color.powerOnColor : R.color.powerOffColor));
        powerOffText.setVisibility(on ? View.GONE : View.VISIBLE);
        // While the light is off, its controls are disabled rather than hidden, so their last
        // values stay visible.
        intensityBar.setEnabled(on);
        colorBar.setEnabled(on);
        colorTempBar.setEnabled(on);
        // A state without "i" shows full intensity (100).
        intensityBar.setProgress(state.optInt("i", 100));
        if (colorKey != null && state.has(colorKey)) {
            // Restores the opaque alpha that was masked off when sending, so the bar gets a full
            // ARGB colour.
            colorBar.setColor(0xFF000000 | state.optInt(colorKey));
        }
        if (colorTempKey != null && state.has(colorTempKey)) {
            // Reverses the send mapping: 4500 K gives (6000 - 4500) / 30 = 50. Integer division
            // truncates temperatures that fall between 30 K steps.
            colorTempBar.setProgress((6000 - state.optInt(colorTempKey)) / 30);
        }
    }

    private void send(String key, int value) {
        try {
            // Each call sends a one-key object such as {"i":40}.
            host.applyStatus(new JSONObject().put(key, value));
        } catch (JSONException e) {
            Logger2.warn(e);
        }
    }

    private void openScenes(View view) {
        CyleBexFragment scenes = new CyleBexFragment();
        // commit() is asynchronous, so the replacement happens after this method returns; the host
        // is then given the scenes fragment as its active fragment.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.activity_dashboard_fragment_container, scenes).commit();
        ((ThingDashboardActivity) host).setActiveFragment(scenes);
    }
}

/*
 * Edits the on/off value of each plain switch in a scene and keeps the results in a private copy
 * of the scene state, which the caller reads back with getSceneState. The constructor copies the
 * state and filters the components once. Binding reads each switch's value from the copy and
 * writes it back on every toggle. The copy uses a flat dotted key or a nested object, depending on
 * device.isBridge().
 */
package app.dashboard2;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plain switches of a scene (every component that is not a fan, curtain or dimmer), each with
 * its on/off value in the scene: "s1.pow" on a bridge, {"s1":{"pow":..}} otherwise.
 */
public class SwitchSceneAdapter extends RecyclerView.Adapter<SwitchSceneAdapter.SwitchHolder> {

    private final Context context;
    private final List<JSONObject> switches = new ArrayList<>();
    private final JSONObject sceneState;
    private final Device device;

    public SwitchSceneAdapter(Context context, JSONArray components, JSONObject sceneState, Device device) {
        this.context = context;
        this.device = device;
        JSONObject state;
        try {
            // The string round-trip gives a separate object, so toggles never change the caller's
            // JSON. A null sceneState throws NullPointerException here, which is caught and yields
            // an empty state.
            state = new JSONObject(sceneState.toString());
        } catch (JSONException | NullPointerException e) {
            state = new JSONObject();
        }
        this.sceneState = state;
        // A null components array gives no rows, and entries that are not JSON objects are
        // skipped.
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            String type = component == null ? "" : component.optString("type");
            // Types are compared ignoring case, so "Dimmer" or "FAN" are excluded too.
            if (component != null && !type.equalsIgnoreCase("fan") && !type.equalsIgnoreCase("curtain") && !type.equalsIgnoreCase("dimmer")) {
                switches.add(component);
            }
        }
    }

    /** The scene state with the switch values as set here. */
    public JSONObject getSceneState() {
        return sceneState;
    }

    @Override
    public SwitchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SwitchCompat view = new SwitchCompat(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SwitchHolder(view);
    }

    @Override
    public void onBindViewHolder(SwitchHolder holder, int position) {
        JSONObject component = switches.get(position);
        String name = component.optString("name");
        // Detached before setChecked so that restoring a recycled row does not run the previous
        // row's listener and write a value under the wrong name.
        holder.view.setOnCheckedChangeListener(null);
        // Label precedence: the user's name in the device's user config, then the component's
        // "label", then the raw name.
        holder.view.setText(device.getUserConfigJson().optString(name, component.optString("label", name)));
        holder.view.setChecked(readPower(name) == 1);
        holder.view.setOnCheckedChangeListener((button, on) -> writePower(name, on ? 1 : 0));
    }

    @Override
    public int getItemCount() {
        return switches.size();
    }

    private int readPower(String name) {
        if (device.isBridge()) {
            // Missing values read as 0 (off). For example, on a bridge {"s1.pow":1} checks the s1
            // switch.
            return sceneState.optInt(name + ".pow", 0);
        }
        JSONObject nested = sceneState.optJSONObject(name);
        return nested == null ? 0 : nested.optInt("pow", 0);
    }

    private void writePower(String name, int power) {
        try {
            if (device.isBridge()) {
                sceneState.put(name + ".pow", power);
            } else {
                // Replaces the whole nested object for the name, so it holds only pow afterwards.
                sceneState.put(name, new JSONObject().put("pow", power));
            }
        } catch (JSONException e) {
            // If the put fails, the failure is logged and the toggle is not recorded in the state.
            Logger2.warn(e);
        }
    }

    static class SwitchHolder extends RecyclerView.ViewHolder {
        final SwitchCompat view;

        SwitchHolder(SwitchCompat view) {
            super(view);
            this.view = view;
        }
    }
}

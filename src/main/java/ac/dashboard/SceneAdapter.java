/*
 * Lists an AC's scenes as buttons in a RecyclerView, binding each row from two parallel lists
 * built once in the constructor and from the latest device state. The fragment pushes new state
 * through updateState and switches interaction with enable and disable. Each of these rebinds
 * every row, which recomputes the indicator and the enabled flag. Taps and long taps go straight
 * to the Listener with the scene key.
 */
package ac.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button per AC scene: a tap applies the scene, a long tap edits it. The active scene (state
 * "scene" {"value": key}) carries the on indicator.
 */
public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.SceneViewHolder> {

    public interface Listener {
        void onSceneSelected(String key);

        void onSceneEdit(String key);
    }

    /**
     * keys and names stay index-aligned: position i shows names[i] and reports keys[i].
     */
    private final List<String> keys = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final Listener listener;
    private JSONObject state;
    private boolean enabled = true;

    /** Throws when a scene has no name in sceneNames. */
    public SceneAdapter(DeviceBaseActivity context, JSONObject sceneNames, Map<String, FunctionItem> scenes, JSONObject state, Listener listener) throws JSONException {
        // Row order follows the scenes map's iteration order; sceneNames only supplies labels, so
        // a name without a scene is never shown.
        for (String key : scenes.keySet()) {
            names.add(sceneNames.getString(key));
            keys.add(key);
        }
        this.state = state;
        this.listener = listener;
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SceneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false));
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, int position) {
        String key = keys.get(position);
        JSONObject scene = state.optJSONObject("scene");
        // With {"scene":{"value":"2"}} the row for key "2" is on and every other row is off.
        boolean active = scene != null && key.equals(scene.optString("value"));
        holder.button.setText(names.get(position));
        holder.button.setCompoundDrawablesWithIntrinsicBounds(active ? R.drawable.ic_state_button_indicator_on : R.drawable.ic_state_button_indicator_off, 0, 0, 0);
        holder.button.setEnabled(enabled);
        holder.button.setOnClickListener(v -> listener.onSceneSelected(key));
        // Returning true consumes the long press, so the click listener does not also fire.
        holder.button.setOnLongClickListener(v -> {
            listener.onSceneEdit(key);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    /**
     * Replaces the whole state; every row recomputes its indicator when it is rebound.
     */
    public void updateState(JSONObject state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public void enable() {
        enabled = true;
        notifyDataSetChanged();
    }

    public void disable() {
        enabled = false;
        notifyDataSetChanged();
    }

    public static class SceneViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        SceneViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }
}

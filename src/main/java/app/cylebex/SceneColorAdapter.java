/*
 * Draws each SceneState of a light scene as a round dot, coloured from its RGB value or, failing
 * that, its colour temperature, and keeps one state selected by reference. Tapping a dot selects
 * it, rebinds all dots to move the thick border and passes the state to the listener. The
 * setSelected methods then write into that state's JSON and redraw. setStates swaps the list when
 * the scene changes and drops a selection that is no longer in it.
 */
package app.cylebex;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.led.ColorMath;

import com.galvoza.smartthings.things.ui.ThingDashboardActivity;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

import org.json.JSONException;

import z9.LedScene;
import z9.SceneState;

/** The colour states of a light scene as dots; a tap selects one, the setters edit the selected one. */
public class SceneColorAdapter extends RecyclerView.Adapter<SceneColorAdapter.StateHolder> {

    public interface SceneColorListener {
        /** showColorConfig is true when the tapped state was already selected (the editor toggles its panel). */
        void onStateSelected(SceneState state, boolean showColorConfig);
    }

    private final ThingDashboardActivity activity;
    private final View colorConfigView;
    private final SceneColorListener listener;
    /**
     * Starts as the scene's list, or as a new empty list when the scene is null.
     */
    private List<SceneState> states;
    /**
     * Null until the first tap; while it is null the setters do nothing.
     */
    private SceneState selected;

    public SceneColorAdapter(LedScene scene, ThingDashboardActivity activity, View colorConfigView, SceneColorListener listener) {
        this.activity = activity;
        this.colorConfigView = colorConfigView;
        this.listener = listener;
        this.states = scene != null ? scene.getStates() : new ArrayList<>();
    }

    public SceneState getSelectedState() {
        return selected;
    }

    public void setSelectedColorTemp(int kelvin) {
        put("colorTemp", kelvin);
    }

    public void setSelectedIntensity(int intensity) {
        put("i", intensity);
    }

    /** color is "#RRGGBB". */
    public void setSelectedColor(String color) {
        // parseColor returns an ARGB value with full alpha and throws IllegalArgumentException on
        // an unparsable string. The mask keeps only the RGB bits, so "#FF8000" is stored as
        // 0xFF8000.
        put("colorRGB", Color.parseColor(color) & 0xFFFFFF);
    }

    /** A selected state that is no longer listed is deselected and its panel hidden. */
    public void setStates(List<SceneState> states) {
        this.states = states;
        // contains compares with equals, while binding compares with ==, so the selection is kept
        // whenever the new list holds the same or an equal object.
        if (selected != null && !states.contains(selected)) {
            selected = null;
            colorConfigView.setVisibility(View.GONE);
        }
    }

    @Override
    public StateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View dot = new View(activity);
        dot.setLayoutParams(new RecyclerView.LayoutParams(80, 80));
        return new StateHolder(dot);
    }

    @Override
    public void onBindViewHolder(StateHolder holder, int position) {
        SceneState state = states.get(position);
        int color = state.getColor();
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // The values 0 and -1 both fall through to the colour-temperature branch. Any other value
        // is forced opaque, so 0xFF8000 is drawn as 0xFFFF8000.
        if (color != 0 && color != -1) {
            dot.setColor(0xFF000000 | color);
        } else {
            // A state with neither an RGB value nor a colour temperature is drawn light grey.
            dot.setColor(state.getColorTemp() != 0 ? ColorMath.kelvinToColor(state.getColorTemp()) : Color.LTGRAY);
        }
        // The border is in pixels: 6 for the selected dot and 1 for the others.
        dot.setStroke(state == selected ? 6 : 1, Color.BLACK);
        holder.itemView.setBackground(dot);
        holder.itemView.setOnClickListener(v -> {
            // Read before selected changes, so it is true only when the tap lands on the dot that
            // was already selected.
            boolean again = state == selected;
            selected = state;
            notifyDataSetChanged();
            listener.onStateSelected(state, again);
        });
    }

    @Override
    public int getItemCount() {
        return states.size();
    }

    private void put(String key, int value) {
        if (selected == null) {
            return;
        }
        try {
            // Writes straight into the selected state's JSON object; a JSONException from put is
            // only logged, and the dots are not redrawn.
            selected.getState().put(key, value);
            notifyDataSetChanged();
        } catch (JSONException e) {
            Logger2.warn(e);
        }
    }

    static class StateHolder extends RecyclerView.ViewHolder {
        StateHolder(View view) {
            super(view);
        }
    }
}

/*
 * Drives a RecyclerView of scene cards, one per scene key, sorted by the key's numeric value, and
 * tracks which card is highlighted. The constructor turns the scene map into name/value JSON
 * items. It drops any key that has no name in sceneNames, and it preselects the status "scene"
 * value unless that value is "0". Binding stores each holder by key, resizes every stored card to
 * fit the longest name bound so far, and colours the selected card. A click recolours the old and
 * new cards and passes the SceneEntry to the listener.
 */
package app.scenes.switches;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import z9.SceneEntry;

public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.SceneViewHolder> {
    private static final String LOG_TAG = "m";

    private final Context context;
    /**
     * Looked up by key when binding, to give each card's click handler its SceneEntry.
     */
    private final LinkedHashMap<String, SceneEntry> scenes;
    /**
     * One object per shown scene, holding "name" and "value" (the scene key), in numeric key
     * order; adapter positions index this list.
     */
    private final List<JSONObject> items;
    private OnSceneSelectedListener listener;
    private JSONObject thingConfig;
    private String selectedScene;
    /**
     * Card currently drawn as selected. It is set when the selected scene is bound and when a card
     * is clicked, so the next click can reset its colours.
     */
    private SceneViewHolder selectedHolder = null;
    /**
     * Latest holder bound for each scene key. RecyclerView reuses holders, so one holder can be
     * stored under several keys.
     */
    private Map<String, SceneViewHolder> holdersByScene;

    /**
     * Length of every non-empty name bound so far, rebinds included, so its maximum never shrinks.
     */
    private List<Integer> nameLengths;

    public SceneAdapter(Context context, JSONObject sceneNames,
                        LinkedHashMap<String, SceneEntry> scenes,
                        JSONObject thingConfig, OnSceneSelectedListener listener) {
        this.context = context;
        this.scenes = scenes;
        holdersByScene = new HashMap<>();
        this.listener = listener;
        nameLengths = new ArrayList<>();

        this.thingConfig = thingConfig;

        this.items = new ArrayList<>();

        // With no names, getString below throws for every key, so each scene is logged and skipped
        // and the grid is empty.
        if (sceneNames == null) {
            sceneNames = new JSONObject();
        }

        for (Map.Entry<String, SceneEntry> scene : sortedSceneEntries(scenes)) {
            try {
                JSONObject item = new JSONObject();

                // A key missing from sceneNames throws here, so that scene is left out of items
                // instead of showing without a name.
                item.put("name", sceneNames.getString(scene.getKey()));
                item.put("value", scene.getKey());
                items.add(item);
                Log.d(LOG_TAG,"scene value is ="+item.toString());
            } catch (Exception e) {
                Log.d(LOG_TAG,e.toString());
            }

        }

        try {
            // A null config or a missing "scene" object is only logged, and no scene is
            // preselected.
            String sceneValue = thingConfig.getJSONObject("scene").getString("value");

            if (!sceneValue.equalsIgnoreCase("0")) {
                setSelectedScene(sceneValue);
            }
        } catch (JSONException|NullPointerException e) {
            Log.w(LOG_TAG, e.toString());
        }
    }

    /**
     * Keys must be decimal integers, so "9" sorts before "10", unlike string order. The result is
     * never 0, so equal keys compare as -1.
     */
    private static int compareSceneKeys(Map.Entry<String,SceneEntry> scene1,
                                        Map.Entry<String,SceneEntry> scene2) {
        int cscene1 = Integer.parseInt(scene1.getKey());
        int cscene2 = Integer.parseInt(scene2.getKey());

        if (cscene1 > cscene2) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Does nothing without a listener. Otherwise the previous card is reset, the clicked card is
     * accented and becomes selectedHolder, and the listener gets the scene.
     */
    private void onSceneClick(SceneViewHolder holder, String scene,
                                     SceneEntry sceneInfo, View view) {
        if (listener == null) {
            return;
        }

        // Resets the old card only when it sits at another position; clicking the selected card
        // again just reapplies the accent colours.
        if (selectedHolder != null && holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {
            selectedHolder.sceneNameView.setTextColor(ContextCompat.getColor(context,R.color.grey));
            selectedHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.white));
        }

        setSelectedScene(scene);

        holder.sceneNameView.setTextColor(context.getResources().getColor(R.color.white));
        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));

        if (listener != null) {
            listener.onSceneSelected(sceneInfo);
        }

        selectedHolder = holder;
    }

    /**
     * Every stored card gets the same size from three bands, with the radius half the side so
     * cards stay round. For example, 6 characters gives 200, 10 gives 260 and 13 or more gives
     * 300. The cast needs the card's parent to be a LinearLayout.
     */
    private void resizeCards(int sceneNameLength){
        for (SceneViewHolder holder:holdersByScene.values()){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.cardView.getLayoutParams();

            if ( sceneNameLength<= 8){
                params.height=200;
                params.width=200;
                holder.cardView.setRadius(100);
            }else if ( sceneNameLength > 8 && sceneNameLength < 13){
                params.height=260;
                params.width=260;
                holder.cardView.setRadius(130);
            }else{
                params.height=300;
                params.width=300;
                holder.cardView.setRadius(150);
            }

            holder.cardView.setLayoutParams(params);

        }
    }
    private String capitalize(String word) {
        word = word.replaceAll("_", " ");
        // Example: "MOVIE_night" becomes "Movie night". An empty word throws in substring, so
        // callers pass only non-empty names.
        String capWord = word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
        return capWord;
    }

    static <K, V extends Comparable<? super V>> List<Map.Entry<String, SceneEntry>>
    sortedSceneEntries(Map<String, SceneEntry> map) {

        // Sorts a copy of the entries; the map's own order is left unchanged.
        List<Map.Entry<String, SceneEntry>> scenes = new ArrayList<>(map.entrySet());

        Collections.sort(scenes, (o1, o2) -> compareSceneKeys(o1, o2));
        return scenes;
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, int position) {
        JSONObject item = this.items.get(position);
        String name = "";
        String scene = "";

        // If a field is missing, name and scene stay empty and the card shows blank text.
        try {
            name = item.getString("name");
            scene = item.getString("value");
        } catch (JSONException e) {
            Log.d(LOG_TAG,e.toString());
        }

        holdersByScene.put(scene, holder);
        if (!name.isEmpty()) {
            this.nameLengths.add(name.length());
            // Example: after names of length 5 and 11, the maximum is 11, so every card grows to
            // 260.
            resizeCards(Collections.max(nameLengths));
        }

        SceneEntry sceneInfo = scenes.get(scene);
        // Both branches set the colours because a reused holder may still carry the accent from
        // another scene.
        if (scene.equals(selectedScene)) {
            holder.sceneNameView.setTextColor(this.context.getResources().getColor(R.color.white));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.colorAccent));
            selectedHolder = holder;
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.white));
            holder.sceneNameView.setTextColor(ContextCompat.getColor(context,R.color.grey));

        }

        if (!name.isEmpty()) {
            name = capitalize(name);
        }

        holder.sceneNameView.setText(name);
        holder.itemView.setClickable(true);
        // Copied into a local variable so the click lambda can capture it.
        String clickedScene = scene;
        holder.itemView.setOnClickListener((View view) -> {
            onSceneClick(holder, clickedScene, sceneInfo, view);
        });
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_switch_scenes_adapter, parent, false);

        return new SceneViewHolder(view);
    }

    /**
     * Only stores the key; cards are not recoloured until the caller refreshes the adapter.
     */
    public void setSelectedScene(String scene) {
        selectedScene = scene;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public String getSelectedScene() {
        return selectedScene;
    }

    /**
     * Looks up the card, its name text and a container in the inflated scene layout.
     */
    class SceneViewHolder extends RecyclerView.ViewHolder {
        TextView sceneNameView;
        CardView cardView;
        RelativeLayout containerLayout;
        SceneViewHolder(View view) {
            super(view);

            sceneNameView = view.findViewById(R.id.scene_control_switch_name_tv);
            cardView = view.findViewById(R.id.fragment_scene_control_switch_cv);
            containerLayout = view.findViewById(R.id.fragment_led_scene_Rl);
        }
    }

    /**
     * Receives the scene of a clicked card.
     */
    public interface OnSceneSelectedListener {
        public void onSceneSelected(SceneEntry sceneInfo);
    }
}

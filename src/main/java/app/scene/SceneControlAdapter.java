/*
 * Shows every scene in a SceneModel as a card in a RecyclerView. Each card runs its scene when
 * tapped, and an edit icon opens the editor when the model allows editing. Rows are built from the
 * scene ids in the model's name map, sorted ascending, so row position maps to id in that order.
 * Each tap is passed on to a SceneActionListener together with the row's scene id.
 */
package app.scene;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import model.SceneModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SceneControlAdapter extends RecyclerView.Adapter<SceneControlAdapter.SwitchViewHolder> {

    private final SceneModel scenes;
    /**
     * The id list is copied once in the constructor, so the row count stays fixed even if the
     * model's name map changes later. Names are still read from the model on each bind.
     */
    private final List<Integer> sceneIds;
    private final SceneActionListener listener;

    public SceneControlAdapter(SceneModel scenes, SceneActionListener listener){
        this.scenes = scenes;
        this.sceneIds = new ArrayList<>(scenes.getSceneNames().size());
        for(Map.Entry<Integer, String> entry : scenes.getSceneNames().entrySet()){
            this.sceneIds.add(entry.getKey());
        }
        // The ids are sorted so row order does not depend on the map's iteration order; keys {3,
        // 1, 2} become rows for scenes 1, 2, 3.
        Collections.sort(this.sceneIds);
        this.listener = listener;
    }

    private void onRunClick(int sceneId, View view){
        this.listener.runScene(sceneId);
    }

    private void onEditClick(int sceneId, View view){
        this.listener.openEditor(sceneId);
    }

    @Override
    public void onBindViewHolder(final SwitchViewHolder holder, int pos){
        // The id is final so each click lambda keeps this row's scene. Both listeners are set
        // again on every bind, so a recycled holder never keeps an old id.
        final int sceneId = this.sceneIds.get(pos);
        String name = this.scenes.getSceneNames().get(sceneId);
        holder.nameText.setText(name);
        holder.card.setOnClickListener((v) -> this.onRunClick(sceneId, v));
        // Visibility is set in both branches because holders are recycled. Without the GONE
        // branch, a holder reused after an editable bind would still show the icon.
        if(this.scenes.isEditable()){
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.editIcon.setOnClickListener((v) -> this.onEditClick(sceneId, v));
        }
        else {
            holder.editIcon.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView adds the item view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_scene_controller_adapter, parent, false);
        return new SwitchViewHolder(view);
    }

    @Override
    public int getItemCount(){
        return this.sceneIds.size();
    }

    interface SceneActionListener {
        void openEditor(int sceneId);

        void runScene(int sceneId);
    }

    static class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        CardView card;
        ImageView editIcon;

        SwitchViewHolder(View view){
            super(view);
            this.card = view.findViewById(R.id.fragment_scene_control_switch_cv);
            this.nameText = view.findViewById(R.id.scene_control_switch_name_tv);
            this.editIcon = view.findViewById(R.id.scene_control_switch_edit_iv);
        }
    }
}

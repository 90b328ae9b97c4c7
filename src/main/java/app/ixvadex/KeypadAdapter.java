/*
 * Supplies a RecyclerView with the cells of a numeric keypad. The constructor fills keys with 1 to
 * 9, "-", 0 and Back, and puts three blank entries in front when extraKeys is set.
 * onBindViewHolder labels each cell from keys, draws media icons on the three blank cells and a
 * back icon on the last one. A tap on the last cell calls TvRemoteFragment.toggleKeypad, and a
 * long press on any cell goes to callbacks.onLongPress.
 */
package app.ixvadex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.things.ui.irBlaster.CustomIRButton;
import com.rrkabel.smart.R;

import java.util.ArrayList;

import remote.RemoteCallbacks;

public class KeypadAdapter extends RecyclerView.Adapter<KeypadAdapter.KeypadViewHolder> {
    private boolean enabledFlag, extraKeys, editMode;
    /**
     * Holds one label per cell, and its size is the item count: 12 entries, or 15 with extra keys.
     * The last entry is always Back.
     */
    private final ArrayList<String> keys = new ArrayList<>();
    private RemoteCallbacks callbacks;

    /**
     * Reacts only at the last position, where it flips TvRemoteFragment between keypad and button
     * panel. With extra keys the last position is index 14, otherwise 11.
     */
    private void onBackKey(int index, View v) {
        if (index == keys.size() - 1)
            TvRemoteFragment.toggleKeypad();
    }

    /**
     * Returns true so the long press is consumed and no ordinary click follows it.
     */
    private boolean onKeyLongPress(View view) {
        callbacks.onLongPress(callbacks);
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull KeypadViewHolder holder, int position) {
        int index = position;
        if (enabledFlag) {
            String title = keys.get(position);
            // The three leading extra entries are empty strings, so this check skips them and
            // their labels come from the extraKeys branch below.
            if (title != null && !title.isEmpty()) {
                holder.button.setButtonLabel(title);
                holder.button.setRemoteIcon(0);
                holder.button.setInEditMode(editMode);
            }
        }

        // Positions 0 to 2 are blank slots only when extraKeys is set; without it they hold the
        // keys 1, 2 and 3, which this branch leaves alone.
        if (extraKeys) {
            if (position == 0) {
                holder.button.setButtonLabel(" ");
                holder.button.setRemoteIcon(R.drawable.ic_ir_rewind);
            }
            if (position == 1) {
                holder.button.setButtonLabel(" ");
                holder.button.setRemoteIcon(R.drawable.ic_ir_play);
            }
            if (position == 2) {
                holder.button.setButtonLabel(" ");
                holder.button.setRemoteIcon(R.drawable.ic_ir_next);
            }
        }
        // Runs after the label step so the Back cell ends up with a blank label and an icon, even
        // though its text "Back" was applied first when enabledFlag is true.
        if (position == keys.size() - 1) {
            holder.button.setButtonLabel(" ");
            holder.button.setRemoteIcon(R.drawable.ic_back_24);
        }
        // Listeners are set again on every bind because holders are recycled across positions, and
        // the lambda captures the position of this bind.
        holder.button.setOnClickListener(v -> onBackKey(index, v));
        holder.button.setOnLongClickListener(this::onKeyLongPress);
    }

    @NonNull
    @Override
    public KeypadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.ir_blaster_buttons, parent, false);
        return new KeypadViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    public class KeypadViewHolder extends RecyclerView.ViewHolder {
        CustomIRButton button;

        public KeypadViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.ir_blaster_button_custom_ir_button);
        }
    }

    public KeypadAdapter(RemoteCallbacks remoteCallbacks, boolean enabledFlag, boolean extraKeys, boolean editMode) {
        this.enabledFlag = enabledFlag;
        this.extraKeys = extraKeys;
        this.callbacks = remoteCallbacks;
        this.editMode = editMode;

        // Added first so the digit keys shift down by three and the media icons in
        // onBindViewHolder land on positions 0, 1 and 2.
        if (extraKeys) {
            keys.add("");
            keys.add("");
            keys.add("");
        }

        keys.add("1");
        keys.add("2");
        keys.add("3");
        keys.add("4");
        keys.add("5");
        keys.add("6");
        keys.add("7");
        keys.add("8");
        keys.add("9");
        keys.add("-");
        keys.add("0");
        keys.add("Back");
    }
}

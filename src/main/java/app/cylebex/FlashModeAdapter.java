/*
 * Shows the three flash modes of one LedScene as centred text rows that are built in code rather
 * than from a layout. The adapter position is used directly as the mode number and as the index
 * into MODE_NAMES, so the array order must match the mode values. A tap writes the mode into the
 * shared scene object, rebinds all rows to move the highlight and then tells the listener.
 */
package app.cylebex;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import z9.LedScene;

/** The flash modes of a light scene (0 static, 1 flash, 2 fade); a tap sets the scene's mode. */
public class FlashModeAdapter extends RecyclerView.Adapter<FlashModeAdapter.ModeHolder> {

    public interface FlashModeListener {
        void onFlashModeSelected(int flashMode);
    }

    private static final int[] MODE_NAMES = {R.string.led_flash_mode_static, R.string.led_flash_mode_flash, R.string.led_flash_mode_fade};

    private final ThingDashboardActivity activity;
    private final LedScene scene;
    private final FlashModeListener listener;

    public FlashModeAdapter(ThingDashboardActivity activity, LedScene scene, FlashModeListener listener) {
        this.activity = activity;
        this.scene = scene;
        this.listener = listener;
    }

    @Override
    public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        // setPadding takes raw pixels, so these values do not scale with screen density.
        view.setPadding(24, 16, 24, 16);
        return new ModeHolder(view);
    }

    @Override
    public void onBindViewHolder(ModeHolder holder, int mode) {
        holder.name.setText(MODE_NAMES[mode]);
        // The row whose position equals the scene's current flash value gets the accent colour;
        // every other row is grey.
        holder.name.setTextColor(ContextCompat.getColor(activity, scene.getFlash() == mode ? R.color.colorAccent : R.color.grey));
        holder.name.setOnClickListener(v -> {
            // The scene is updated before the listener runs, so the listener already finds the new
            // mode in the scene.
            scene.setFlash(mode);
            notifyDataSetChanged();
            listener.onFlashModeSelected(mode);
        });
    }

    @Override
    public int getItemCount() {
        // A null scene gives zero rows, so onBindViewHolder never reads a null scene.
        return scene == null ? 0 : MODE_NAMES.length;
    }

    static class ModeHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ModeHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}

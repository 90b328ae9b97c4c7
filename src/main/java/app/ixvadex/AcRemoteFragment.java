/*
 * Shows a remote screen for an air conditioner. The host activity is taken as RemoteCallbacks in
 * onCreate. onCreateView then inflates the layout, sets an icon on each of the five
 * CustomIRButtons, shows the host's title and sends taps on the back image to the host's
 * onBackPressed.
 */
package app.ixvadex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvoza.smartthings.things.ui.irBlaster.CustomIRButton;
import com.rrkabel.smart.R;

import remote.BaseFragment;
import remote.RemoteCallbacks;

public class AcRemoteFragment extends BaseFragment {
    CustomIRButton powerButton, flowButton, modeButton, plusButton, minusButton;
    RemoteCallbacks callbacks;
    TextView temperatureDisplay, titleView;
    boolean enabled;

    private void goBack(View view) {
        callbacks.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because the fragment lifecycle runs onCreate before onCreateView, which reads
        // the title through callbacks. A host activity that does not implement RemoteCallbacks
        // makes this cast throw ClassCastException.
        callbacks = (RemoteCallbacks) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_ac_remote_ir_blaster, container, false);
        // init views
        plusButton = view.findViewById(R.id.fragment_ac_remote_plus);
        plusButton.setRemoteIcon(R.drawable.ic_ir_add);
        minusButton = view.findViewById(R.id.fragment_ac_remote_minus);
        minusButton.setRemoteIcon(R.drawable.ic_ir_minus);
        flowButton = view.findViewById(R.id.fragment_ac_remote_flow);
        flowButton.setRemoteIcon(R.drawable.ic_ir_ac_flow);
        modeButton = view.findViewById(R.id.fragment_ac_remote_mode);
        modeButton.setRemoteIcon(R.drawable.ic_ir_ac_mode);
        powerButton = view.findViewById(R.id.fragment_ac_remote_power);
        powerButton.setRemoteIcon(R.drawable.ic_ir_power);
        temperatureDisplay = view.findViewById(R.id.fragment_ac_remote_temp_display_tv);
        titleView = view.findViewById(R.id.fragment_ac_remote_ir_blaster_title_textview);
        titleView.setText(callbacks.getRemoteTitle());
        ImageView backImg = view.findViewById(R.id.fragment_ac_remote_ir_blaster_back_image);
        backImg.setOnClickListener(v -> {
            goBack(v);
        });
        return view;
    }

    /**
     * Kept public and empty because the framework re-creates fragments through it, which leaves
     * enabled false.
     */
    public AcRemoteFragment() {

    }

    /**
     * Stores the flag in enabled; no other code in this class reads it.
     */
    public AcRemoteFragment(boolean enableLongPress) {
        this.enabled = enableLongPress;
    }
}

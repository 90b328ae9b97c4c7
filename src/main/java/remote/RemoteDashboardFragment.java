/*
 * Extends the component dashboard with one button per IR remote mode. A button loads the matching
 * remote as a child fragment and turns on a back callback, so back closes that remote instead of
 * leaving the screen. The open remote's title is kept and returned by getRemoteTitle.
 */
package remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import app.ixvadex.AcRemoteFragment;
import app.ixvadex.TvRemoteFragment;

import com.rrkabel.smart.R;

import custom.CustomDashboardFragment;

/**
 * Dashboard of an IR blaster (type 23): its components, and a button per remote (IrUtils modes
 * TV, set-top box, AC) that opens that remote below them; back closes the open remote.
 */
public class RemoteDashboardFragment extends CustomDashboardFragment implements RemoteCallbacks {

    private static final int AC_MODE = 2;
    private String remoteTitle;
    /**
     * Starts disabled, so back behaves normally until a remote is open.
     */
    private final OnBackPressedCallback closeOnBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so the callback is dropped when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, closeOnBack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout items = view.findViewById(R.id.device_dash_items_ll);
        // Modes 0 to 2 give the TV, Set-top Box and AC buttons in that order.
        for (int mode = 0; mode <= AC_MODE; mode++) {
            // A fresh copy on each pass, because the lambda needs an effectively final value.
            int remoteMode = mode;
            Button button = new Button(view.getContext());
            button.setText(IrUtils.getModeTitle(mode));
            button.setOnClickListener(v -> openRemote(remoteMode));
            items.addView(button);
        }
        return view;
    }

    private void openRemote(int mode) {
        remoteTitle = IrUtils.getModeTitle(mode);
        // Only mode 2 gets the AC remote; TV and set-top box both use the TV remote.
        Fragment remote = mode == AC_MODE ? new AcRemoteFragment() : new TvRemoteFragment();
        // replace swaps out any remote already open, so at most one is shown.
        getChildFragmentManager().beginTransaction().replace(R.id.device_dash_child_fl, remote).commit();
        closeOnBack.setEnabled(true);
    }

    /** Closes the open remote. */
    @Override
    public void onBackPressed() {
        Fragment remote = getChildFragmentManager().findFragmentById(R.id.device_dash_child_fl);
        if (remote != null) {
            getChildFragmentManager().beginTransaction().remove(remote).commit();
        }
        remoteTitle = null;
        // Disabled again so the next back press goes to the activity.
        closeOnBack.setEnabled(false);
    }

    @Override
    public String getRemoteTitle() {
        return remoteTitle;
    }

    /** The remotes are opened without long press, so none arrives. */
    @Override
    public void onLongPress(Object source) {
    }
}

/*
 * Lists the devices shared with the user in a two-column grid. onCreate keeps the host
 * SharedDevicesActivity and starts an empty list. onCreateView registers this fragment with the
 * host, resolves each shared udid into a stored device, and then either shows the empty-state text
 * or sets a SharedDevicesAdapter on the grid.
 */
package app.dashboard2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.smartthings.user.ui.SharedDevicesActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;

public class SharedDevicesFragment extends BaseListFragment {
    private static final String TAG = SharedDevicesFragment.class.getSimpleName();
    public SharedDevicesAdapter adapter;
    private SharedDevicesActivity activity;
    private TextView noDevicesText;
    private List<Device> devices;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.activity == null) {
            this.activity = (SharedDevicesActivity) getActivity();
        }
        devices = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers with the host before inflating; activity must already be set by onCreate.
        this.activity.attachFragment(this);
        View view = inflater.inflate(R.layout.fragment_shared_devices_with_user, container, false);

        RecyclerView recyclerView = view.findViewById(com.rrkabel.smart.R.id.fragment_shared_with_me_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this.activity, 2));
        this.noDevicesText = view.findViewById(com.rrkabel.smart.R.id.fragment_shared_device_NoDeviceShared_textview);

        // Cleared on every view creation so a recreated view does not repeat devices; udids with
        // no stored device are skipped.
        devices.clear();
        for(String sharedDeviceUdid: this.activity.getSharedDeviceUdids()){
            if(AppStorage.getThing(this.activity, sharedDeviceUdid) != null) {
                devices.add(AppStorage.getThing(this.activity, sharedDeviceUdid));
            }
        }
        // With no devices no adapter is set and the text is shown. Otherwise the text is made
        // INVISIBLE, so it keeps its space, and the adapter receives it as well.
        if(devices.size() == 0) {
            this.noDevicesText.setVisibility(View.VISIBLE);
        } else {
            this.noDevicesText.setVisibility(View.INVISIBLE);
            adapter = new SharedDevicesAdapter(this.activity, devices, this.noDevicesText, 1);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }
}

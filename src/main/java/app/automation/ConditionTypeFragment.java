/*
 * Presents the first step of picking an automation condition: a vertical list of four condition
 * types, each with an icon. The host activity is captured in onCreate, which runs before
 * onCreateView, so it is ready when handed to ConditionAdapter. Tapping a row there stores its
 * label and moves on to MetricConditionFragment.
 */
package app.automation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.user.ui.automation.CreateAutomationRoutineActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;

public class ConditionTypeFragment extends Fragment {

    CreateAutomationRoutineActivity activity;

    public ConditionTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CreateAutomationRoutineActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_automated_routine_select_conditions, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.CreateAutomatedRoutineSelectConditions_recyclerView);

        // A LinearLayoutManager built with only a context lays rows out vertically.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(v.getContext());
        recyclerView.setLayoutManager(horizontalLayoutManagaer);

        ConditionAdapter adapter = new ConditionAdapter(getConditionNames(), getIconIds(), activity);
        recyclerView.setAdapter(adapter);
        return v;
    }

    /**
     * Names and icon ids are kept in matching order, so index 0 pairs "Change in Weather" with
     * ic_fan_temp; adding an entry to one list without the other breaks the adapter's positional
     * lookup.
     */
    private List<String> getConditionNames() {
        List<String> conditionNames = new ArrayList<>();
        conditionNames.add("Change in Weather");
        conditionNames.add("Change in Location");
        conditionNames.add("Tap to Run");
        conditionNames.add("When device status changes");

        return conditionNames;
    }

    private List<Integer> getIconIds() {
        List<Integer> iconIds = new ArrayList<>();
        iconIds.add(R.drawable.ic_fan_temp);
        iconIds.add(R.drawable.ic_location_outline);
        iconIds.add(R.drawable.ic_tap_to_run);
        iconIds.add(R.drawable.ic_bulb_outline);
        return iconIds;
    }

}

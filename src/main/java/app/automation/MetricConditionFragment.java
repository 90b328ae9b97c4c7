/*
 * Second step of choosing a condition: lists five metrics under a title that shows the condition
 * type chosen earlier. It depends on the static routineName set by ConditionAdapter, and when that
 * is empty on creation it sends the activity back to ConditionTypeFragment. Its rows come from
 * ConditionAdapter with no icon list, so the icon of every row is hidden.
 */
package app.automation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.user.ui.automation.CreateAutomationRoutineActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;

public class MetricConditionFragment extends Fragment {

    CreateAutomationRoutineActivity activity;

    public MetricConditionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CreateAutomationRoutineActivity) getActivity();
        // routineName must be non-null here because equals is called on it; the activity check
        // keeps the redirect from running when the fragment has no host.
        if (CreateAutomationRoutineActivity.routineName.equals("") && activity != null) {
            activity.showFragment(new ConditionTypeFragment());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_create_automated_routine_select_condition_delta, container, false);

        TextView title = v.findViewById(R.id.CreateAutomatedRoutineSelectConditionsDelta_SelectConditionName_textView);
        title.setText(CreateAutomationRoutineActivity.routineName);
        RecyclerView recyclerView = v.findViewById(R.id.CreateAutomatedRoutineSelectConditionsDelta_recyclerView);
        // The activity serves as the context here, so this relies on onCreate having set it before
        // the view is built.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);

        ConditionAdapter adapter = new ConditionAdapter(getMetricNames(), null, activity);
        recyclerView.setAdapter(adapter);

        return v;
    }

    List<String> getMetricNames() {
        List<String> names = new ArrayList<>();
        names.add("Temperature");
        names.add("Humidity");
        names.add("Weather");
        names.add("Sunrise / Sunset");
        names.add("Wind Speed");
        return names;
    }
}

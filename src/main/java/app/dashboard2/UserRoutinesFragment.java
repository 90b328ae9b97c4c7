/*
 * Shows the user's routines, loading them from the server first and falling back to the stored
 * ones. onCreateView shows a progress bar and calls ApiClient.fetchRoutines with the host's
 * session token. On success the server's routines replace the stored ones, and after success or
 * failure showRoutines reads all automations from AppStorage. If the host is still alive and a
 * context is available, it shows an empty card with a create button or fills the list with a
 * RoutineListAdapter, then hides the progress bar.
 */
package app.dashboard2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.Navigator;
import com.android.volley.VolleyError;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Automation;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

public class UserRoutinesFragment extends BaseFragment {
    private static final String TAG = UserRoutinesFragment.class.getSimpleName();
    private UserDashboardActivity dashboardActivity;
    List<Automation> routines;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Cast without a check, so a host that is not a UserDashboardActivity throws
        // ClassCastException.
        this.dashboardActivity = (UserDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_routines_tap_to_run, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_user_routines_tap_to_run_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        this.progressBar = view.findViewById(com.rrkabel.smart.R.id.fragment_tap_to_run_progressbar);
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadRoutines(view, recyclerView);
        return view;
    }

    private void loadRoutines(View v, RecyclerView recyclerView) {
        // Both callbacks get the inflated view and the list so they can fill them when the request
        // finishes.
        ApiClient.fetchRoutines(this.dashboardActivity.getSessionToken(),
                response -> this.onRoutinesLoaded(v, recyclerView, response),
                error -> this.onRoutinesError(v, recyclerView, error));
    }

    private void onRoutinesLoaded(@NonNull View v, RecyclerView recyclerView, String response) {
        try {
            JSONObject root = new JSONObject(response);
            JSONArray routinesArray = root.getJSONArray("routines");
            // Local routines are replaced by the server's array before display. A response without
            // "routines" throws, is logged, and hides the progress bar.
            AppStorage.replaceAutomations(this.dashboardActivity, routinesArray);
            this.showRoutines(v, recyclerView);
        } catch (JSONException e) {
            Log.e(UserRoutinesFragment.TAG, e.toString());
            this.progressBar.setVisibility(View.GONE);
        }
    }

    // On a failed request the locally stored routines are shown instead
    private void onRoutinesError(@NonNull View v, RecyclerView recyclerView, VolleyError vError) {
        try {
            this.showRoutines(v, recyclerView);
        } catch (JSONException e) {
            Log.e(UserRoutinesFragment.TAG, e.toString());
        }
    }

    void showRoutines(View v, RecyclerView recyclerView) throws JSONException {
        // Storage is read first; the display steps below run only while the host is neither
        // finishing nor destroyed, and otherwise the progress bar stays visible.
        routines = AppStorage.getAllAutomations(this.dashboardActivity);
        if (this.dashboardActivity != null && !this.dashboardActivity.isFinishing() && !this.dashboardActivity.isDestroyed()) {
            Resources resources = null;
            Context context = getContext();
            if (context != null) {
                resources = context.getResources();
            } else {
                Log.w(UserRoutinesFragment.TAG, "Context lost");
            }

            // A detached fragment has no context; it returns here with the progress bar still
            // showing.
            if (resources == null) {
                return;
            }

            // An empty list shows the empty card and turns the floating button into a
            // create-routine button; in that case the list gets no adapter.
            if (routines.isEmpty()) {
                CardView cardView = v.findViewById(R.id.fragment_user_routine_empty_cardView);
                cardView.setVisibility(View.VISIBLE);
                LinearLayout addRoutineButton = v.findViewById(R.id.fragment_user_routines_tap_to_run_button);
                TextView addRoutineButtonTV = addRoutineButton.findViewById(R.id.floating_task_textView);
                addRoutineButtonTV.setText(this.dashboardActivity.getString(R.string.create_routine_activity_create_routine_txt));
                addRoutineButton.setVisibility(View.VISIBLE);
                addRoutineButton.setOnClickListener(l -> onCreateRoutineClicked(l));
            } else {
                RoutineListAdapter adapter = new RoutineListAdapter(routines, this.dashboardActivity);
                recyclerView.setAdapter(adapter);
            }
            this.progressBar.setVisibility(View.GONE);
        }
    }

    private void onCreateRoutineClicked(View v) {
        // Opens the routine creation screen from the host activity.
        Navigator.openCreateRoutine(this.dashboardActivity);
    }

}

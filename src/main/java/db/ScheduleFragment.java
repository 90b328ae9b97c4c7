/*
 * Shows a device's schedules in a list, loads them from the server, and lets the user add, save,
 * toggle and delete entries. onCreate keeps the host activity, onCreateView builds the views and
 * an adapter around the schedules list, and onViewCreated starts the load whose response
 * parseSchedules appends to that list. The adapter's listener sends delete and update taps to
 * deleteSchedule and updateSchedule, whose network callbacks re-enable the tapped row's button and
 * refresh the adapter. The add button opens a time picker whose result is put at the top of the
 * list. onStop asks the app to cancel pending requests under TAG.
 */
package db;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import logging.Logger2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import androidx.core.content.res.ResourcesCompat;

/**
 * Thing schedule fragment
 * @see DashboardFragment
 * @see Logger2
 * @see LinearLayoutManager
 * @see RecyclerView
 * @see View
 */
public class ScheduleFragment extends DashboardFragment
{
    /**
     * Tag of this fragment's requests
     */
    public static final String TAG = ScheduleFragment.class.getSimpleName();

    /**
     * Save action name
     */
    private final String saveAction = "save";

    /**
     * State update action name
     */
    private final String stateAction = "state";

    /**
     * Adapter
     */
    private ScheduleAdapter adapter;

    /**
     * Progress bar
     */
    private ProgressBar progressBar;

    /**
     * Loading error message text view
     */
    private TextView errorText;

    /**
     * Main activity
     */
    private ThingDashboardActivity activity;

    /**
     * Schedules
     */
    private List<ThingSchedule> schedules;

    /**
     * Error linear layout
     */
    private LinearLayout errorLayout;

    /**
     * Error image view
     */
    private ImageView errorImage;

    /**
     * Add schedule button
     */
    private LinearLayout addRoutineButton;


    /**
     * On set schedule failed
     * @param holder View holder
     * @param error Error
     */
    private void onUpdateFailed(ScheduleAdapter.ScheduleViewHolder holder, VolleyError error)
    {
        // Reached from the error callback in updateSchedule; turning the update button back on
        // undoes the disable done before the request, so the user can retry.
        Logger2.error(error.toString());
        activity.showToastText("Failed to update", Toast.LENGTH_SHORT);
        holder.updateButton.setEnabled(true);
    }

    /**
     * Update schedule
     * @param holder View holder
     * @param schedule Thing schedule
     * @param action Action
     */
    private void updateSchedule(ScheduleAdapter.ScheduleViewHolder holder, ThingSchedule schedule, String action)
    {
        // Blocks repeat taps while the request is pending; onScheduleSaved or onUpdateFailed turns
        // it back on.
        holder.updateButton.setEnabled(false);
        try
        {
            // Both the save and state actions go through this one save call; action is only
            // carried through to onScheduleSaved, where it picks the toast and whether the list is
            // refreshed.
            ApiClient.saveSchedule(activity.getSessionToken(),
                    schedule.toJson(),
                    response -> onScheduleSaved(schedule, action, holder, response),
                    error -> onUpdateFailed(holder, error));
        }
        catch(JSONException e){
            Logger2.error(e.toString());
        }
    }

    /**
     * Show/hide status
     * @param visible Boolean
     * @param drawable Image drawable
     * @param message Status message
     */
    private void showStatus(Boolean visible, Drawable drawable, String message)
    {
        // The same panel is used for load errors and for the empty-list hint; the drawable and
        // message are only applied when showing, so hiding keeps the last image and text.
        if(visible)
        {
            errorLayout.setVisibility(View.VISIBLE);
            errorImage.setImageDrawable(drawable);
            errorText.setText(message);
        }
        else
        {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fade in linear layout
     */
    private void fadeInLayout(LinearLayout linearLayout)
    {
        // Alpha is reset to zero first so the fade always starts from invisible; translationYBy is
        // relative, so each call moves the layout up by another 50 pixels.
        linearLayout.setAlpha( 0f );
        linearLayout.animate().alpha( 1.0f ).translationYBy(-50 ).setDuration(700);
    }

    /**
     * Delete schedule
     * @param schedule Thing schedule
     */
    private void deleteSchedule(ScheduleAdapter.ScheduleViewHolder holder, ThingSchedule schedule)
    {
        // An id of 0 means no server id has been set yet (onScheduleSaved sets it from
        // schedule_id), so the entry is only dropped from the local list and no request is made.
        if(schedule.getId() == 0)
        {
            adapter.getSchedules().remove(schedule);
            adapter.notifyDataSetChanged();
        }
        else
        {
            // The row is removed only in the success callback; both callbacks re-enable the
            // holder's delete button.
            ApiClient.deleteSchedule(activity.getSessionToken(), String.valueOf(schedule.getId()),
                    response -> onDeleteSucceeded(schedule, holder, response),
                    error -> onDeleteFailed(holder, error));
        }
    }

    /**
     * Load schedules
     */
    private void loadSchedules()
    {
        // The bar is hidden again by a successful parse whose check passes, by a parse error,
        // or by onLoadFailed whose check passes.
        progressBar.setVisibility(View.VISIBLE);
        // The device udid limits the request to the thing this dashboard shows; the body goes to
        // parseSchedules and failures to onLoadFailed.
        ApiClient.getSchedules(activity.getSessionToken(), activity.getDevice().getUdid(),
                this::parseSchedules,
                this::onLoadFailed);
    }

    /**
     * On schedule delete
     */
    private void onDeleteSucceeded(ThingSchedule schedule, ScheduleAdapter.ScheduleViewHolder holder, String response)
    {
        // Removes the same object from the list the adapter was given, then refreshes the whole
        // list.
        adapter.getSchedules().remove(schedule);
        adapter.notifyDataSetChanged();
        holder.deleteButton.setEnabled(true);
    }

    /**
     * On delete failed
     */
    private void onDeleteFailed(ScheduleAdapter.ScheduleViewHolder holder, VolleyError error)
    {
        // Nothing is removed here, so the row stays as it was.
        activity.showToastText("Failed to delete", Toast.LENGTH_SHORT);
        holder.deleteButton.setEnabled(true);
    }

    /**
     * Parse schedules
     */
    private void parseSchedules(String responseString)
    {
        try
        {
            // The body must be a JSON object with a schedules array; a non-object body or a
            // missing key throws into the catch below.
            JSONObject schedulesResponse= new JSONObject(responseString);
            JSONArray array = schedulesResponse.getJSONArray("schedules");

            // Each parsed entry is appended to the list that onCreateView handed to the adapter.
            for(int counter = 0; counter < array.length(); counter++)
            {
                JSONObject obj = array.optJSONObject(counter);
                ThingSchedule schedule = new ThingSchedule(activity.getDevice().getUdid(), obj);
                schedules.add(schedule);
                // Notifying inside the loop refreshes once per element, so three entries tell the
                // adapter three times.
                adapter.notifyDataSetChanged();
            }
            // The views are only touched while the fragment has a context and is visible;
            // otherwise the parsed entries stay in the list but the bar, button and status are
            // left unchanged.
            if (getContext() != null && isVisible())
            {
                if(addRoutineButton.getVisibility()!=View.VISIBLE)
                {
                    addRoutineButton.setVisibility(View.VISIBLE);
                }
                // Runs on every successful load, so the button fades in again each time.
                fadeInLayout(addRoutineButton);
                // An empty result shows the no-schedules hint with the schedule icon; any entry
                // hides the panel.
                if(schedules.isEmpty())
                {
                    showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_schedule, null),
                            activity.getString(R.string.thing_schedule_no_schedule_created)
                    );
                }
                else
                {
                    showStatus(false, null, "");
                }
                progressBar.setVisibility(View.GONE);
            }
        }
        catch(JSONException ex)
        {
            // A malformed body hides the bar and shows a generic message; the add button is left
            // as it was.
            Logger2.error(ex.toString());
            progressBar.setVisibility(View.GONE);
            showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                    "Unable to fetch data"
            );
        }
    }

    /**
     * On load schedule failed
     */
    private void onLoadFailed(VolleyError error)
    {
        // Nothing is shown once the fragment is detached or hidden; otherwise every branch below
        // hides the add button and the bar before picking a message.
        if(isAdded() && isVisible())
        {
            Logger2.error(error.toString());
            addRoutineButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // Network Error
            if (error instanceof NoConnectionError)
            {
                // NoConnectionError and TimeoutError are checked first; any other error lacking a
                // non-null networkResponse and data falls through to the server error text.
                showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.app_no_internet));
            }
            // Timeout Error
            else if (error instanceof TimeoutError)
            {
                showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.app_timeout_error));
            }
            else if (error.networkResponse != null && error.networkResponse.data != null)
            {
                showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.network_response_error));
            }
            else
            {
                showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.app_server_error));
            }
        }
    }

    /**
     * On time picked
     * @param timePicker Time picker
     * @param hours Selected hour
     * @param minutes Selected minute
     */
    private void onTimeSet(TimePicker timePicker, int hours, int minutes)
    {
        try
        {
            // The new entry is built from JSON with sid 0 and enabled true, and the picked time is
            // applied afterwards.
            JSONObject scheduleJson = new JSONObject();
            scheduleJson.put("sid", 0);
            scheduleJson.put("enabled", true);

            ThingSchedule schedule = new ThingSchedule(activity.getDevice().getUdid(), scheduleJson);
            schedule.setTime(hours, minutes);
            // contains and remove use ThingSchedule's equality; an equal entry already listed is
            // removed and the new one put first, so a repeat pick never makes a duplicate and the
            // new entry always ends up at index 0.
            if(schedules.contains(schedule))
            {
                schedules.remove(schedule);
                schedules.add(0, schedule);
            }
            else
            {
                schedules.add(0, schedule);
            }
            adapter.notifyDataSetChanged();
            // Hides the empty-list hint, since the list now has at least one entry.
            showStatus(false, null, "");

        }
        catch (JSONException e)
        {
            Logger2.error(e.toString());
            // A failure building the entry is shown to the user as the exception text, centred on
            // screen.
            Toast toast = Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    /**
     * Show time picker
     */
    private void showTimePicker(View v)
    {
        // The picker opens at the current hour and minute, with the minute passed through
        // toPickerMinute before reaching the dialog.
        Calendar calendar = Calendar.getInstance();
        int hour= calendar.get(Calendar.HOUR_OF_DAY);
        int minute= calendar.get(Calendar.MINUTE);
        // Create a new instance
        TimePickerDialog timePickerDialog = new TimePickerDialog(this.activity,
                (timePicker, hours, min) -> onTimeSet(timePicker, hours, min),
                hour, TimePickerDialog.toPickerMinute(minute), false);
        timePickerDialog.setTitle(getString(R.string.schedule_fragment_select_time));
        // Show time picker
        timePickerDialog.show();
    }

    /**
     * On schedule saved or enabled/disabled
     */
    private void onScheduleSaved(ThingSchedule schedule, String action, ScheduleAdapter.ScheduleViewHolder holder, String response)
    {
        try
        {
            JSONObject responseObject = new JSONObject(response);
            // Every response must carry schedule_id, which becomes the schedule's id so later
            // deletes go to the server; if it is missing, getLong throws, no toast is shown and
            // the catch runs.
            schedule.setId(responseObject.getLong("schedule_id"));
            // Only the save action refreshes the list; any other action, such as state, just
            // reports the schedule's current enabled flag.
            if(action.equalsIgnoreCase(saveAction))
            {
                activity.showToastText(activity.getString(R.string.fragment_schedule_saved_txt), Toast.LENGTH_SHORT);
                adapter.notifyDataSetChanged();
            }
            else
            {
                if (schedule.isEnabled())
                {
                    activity.showToastText(activity.getString(R.string.fragment_schedule_enabled_txt), Toast.LENGTH_SHORT);
                } else
                {
                    activity.showToastText(activity.getString(R.string.fragment_schedule_disabled_txt), Toast.LENGTH_SHORT);
                }
            }
        }
        catch (JSONException e)
        {
            Logger2.error(e.toString());
        }
        // Placed after the try and catch, so the button is re-enabled even when the response
        // cannot be parsed.
        holder.updateButton.setEnabled(true);
    }
    /**
     * Device state pushes are ignored; the list changes only through the load, picker and adapter
     * callbacks.
     */
    @Override
    public void updateDevice(DeviceState state)
    {
    }

    /**
     * Offline notices are not shown by this fragment.
     */
    @Override
    public void showOfflineMessage(boolean isOffline, String message)
    {

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Requests queued under TAG are cancelled here, so their callbacks do not run after the
        // fragment stops.
        IACEApp.getInstance().cancelPendingRequests(TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // loadSchedules uses progressBar and the adapter, which onCreateView assigns, so both must be set
        // before this runs.
        loadSchedules();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreateView reads activity for its context and thing, so this must be assigned before it runs.
        activity = (ThingDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_thing_schedule, container, false);
        addRoutineButton= view.findViewById(R.id.fragment_thing_Schedule_addRoutine_button);
        errorImage = view.findViewById(R.id.fragment_thing_Schedule_image);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_thing_Schedule_userSchedule_recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        schedules = new ArrayList<>();
        // The cast holds because schedules was just created as an ArrayList. parseSchedules and
        // onTimeSet change this list directly and then only call notifyDataSetChanged, so they
        // rely on the adapter drawing this same list.
        adapter = new ScheduleAdapter(activity, (ArrayList<ThingSchedule>) schedules, activity.getDevice(),
                new ScheduleAdapter.ScheduleAdapterListener()
        {
            @Override
            public void onDelete(ScheduleAdapter.ScheduleViewHolder holder, ThingSchedule schedule)
            {
                deleteSchedule(holder, schedule);
            }

            @Override
            public void onUpdate(ScheduleAdapter.ScheduleViewHolder holder, ThingSchedule schedule, String action)
            {
                updateSchedule(holder, schedule, action);
            }
        });

        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.fragment_thing_Schedule_progressBar);
        errorLayout = view.findViewById(R.id.fragment_thing_schedule_error_linearLayout);
        errorText = view.findViewById(R.id.fragment_thing_schedule_error_message_textView);
        // Before any load result, the panel shows the schedule icon with an empty message;
        // parseSchedules or onLoadFailed replaces it.
        showStatus(true, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_schedule, null),"");
        // Each tap opens a new picker; nothing is added until a time is set.
        addRoutineButton.setOnClickListener(v-> showTimePicker(v));
        return view;
    }
}

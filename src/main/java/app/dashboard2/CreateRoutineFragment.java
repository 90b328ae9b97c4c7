/*
 * Handles the first step of creating or editing a routine: the user picks device actions and, if
 * they choose, weekdays and a time, all written into the host activity's routine. onCreateView
 * wires the views and takes the routine's schedule into the field schedule, or a new
 * RoutineSchedule when there is none. Day taps, the time picker and the schedule switch each edit
 * that object and store its JSON through routine.setSchedule; turning the switch off stores an
 * empty string instead. The device dialog adds actions to the routine's things, and the actions
 * list is redrawn from them on resume and after each add.
 */
package app.dashboard2;

import android.widget.Toast;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Automation;
import com.galvoza.db.dbModels.Device;
import com.galvoza.smartthings.user.ui.CreateOrEditRoutineActivity;
import com.rrkabel.smart.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import db.TimePickerDialog;
import logging.Logger2;
import org.json.JSONException;
import org.json.JSONObject;

import timeutil.TimeCodec;
import routines.RoutineSchedule;

public class CreateRoutineFragment extends Fragment {
    /**
     * Host activity, cast from getActivity in onCreate; routine reads and writes go through its
     * getRoutine, either directly or through the routine captured in onCreateView.
     */
    private CreateOrEditRoutineActivity routineActivity;
    private RoutineActionsAdapter actionsAdapter;
    /**
     * A selected day cell uses the rounded_corners background with a white label; toggleDay paints
     * an unselected one with rounded_days_circle and a dark grey label.
     */
    private FrameLayout mondayLayout;
    private FrameLayout tuesdayLayout;
    private FrameLayout wednesdayLayout;
    private FrameLayout thursdayLayout;
    private FrameLayout fridayLayout;
    private FrameLayout saturdayLayout;
    private FrameLayout sundayLayout;
    private TextView mondayLabel;
    private TextView tuesdayLabel;
    private TextView wednesdayLabel;
    private TextView thursdayLabel;
    private TextView fridayLabel;
    private TextView saturdayLabel;
    private TextView sundayLabel;
    /**
     * Shows the schedule time in local 12-hour form through formatTime; tapping it opens the time
     * picker.
     */
    private TextView timeTextView;
    private RelativeLayout scheduleLayout;
    private SwitchCompat scheduleSwitch;
    /**
     * Working copy used by the day taps, the time picker and the schedule switch; it is non-null
     * after onCreateView.
     */
    private RoutineSchedule schedule;
    private int hour;
    private int minute;

    /**
     * Takes the clicked view only so it can serve as the back button's click listener.
     */
    private static void dismissDialog(@NonNull Dialog dialog, View v) {
        dialog.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference; onCreate sets it again only when it is null.
        this.routineActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the actions list from the routine each time the fragment returns to the
        // foreground.
        Automation routine = this.routineActivity.getRoutine();
        this.actionsAdapter.updateActions(routine.getThings());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a host that is already set; otherwise casts getActivity, which throws
        // ClassCastException if the host is some other activity type.
        if(this.routineActivity == null) {
            this.routineActivity = (CreateOrEditRoutineActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.rrkabel.smart.R.layout.fragment_create_routine_p1, container, false);
        Button continueButton = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_continue_button);
        ImageView mAddActionImageView = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_set_action_image_view);
        mondayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_monday_frameLayout);
        tuesdayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_tuesday_frameLayout);
        wednesdayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_wednesday_frameLayout);
        thursdayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_thursday_frameLayout);
        fridayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_friday_frameLayout);
        saturdayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_saturday_frameLayout);
        sundayLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_sunday_frameLayout);
        mondayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_mondat_textview);
        tuesdayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_tuesday_textView);
        wednesdayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_wednesday_textView);
        thursdayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_thursday_textView);
        fridayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_friday_textView);
        saturdayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_saturday_textView);
        sundayLabel = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_sunday_textView);
        timeTextView = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_hhmm_time_textView);
        RecyclerView actionsRecyclerView = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_actions_recyclerView);
        // Uses routineActivity as the context, so onCreate must have run before this.
        actionsRecyclerView.setLayoutManager(new LinearLayoutManager(this.routineActivity));
        this.scheduleLayout = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_schedule_toggle_layout);
        this.scheduleSwitch = view.findViewById(com.rrkabel.smart.R.id.fragment_create_routine_schedule_toggle_switch);
        this.scheduleSwitch.setChecked(false);
        mondayLayout.setOnClickListener(this::onMondayClicked);
        tuesdayLayout.setOnClickListener(this::onTuesdayClicked);
        wednesdayLayout.setOnClickListener(this::onWednesdayClicked);
        thursdayLayout.setOnClickListener(this::onThursdayClicked);
        fridayLayout.setOnClickListener(this::onFridayClicked);
        saturdayLayout.setOnClickListener(this::onSaturdayClicked);
        sundayLayout.setOnClickListener(this::onSundayClicked);
        Automation routine = this.routineActivity.getRoutine();
        this.schedule = routine.getSchedule();
        // With no stored schedule the switch stays off, the day and time area is hidden, and an
        // empty RoutineSchedule is kept so later taps have an object to edit.
        if(this.schedule == null) {
            this.scheduleSwitch.setChecked(false);
            this.scheduleLayout.setVisibility(View.GONE);
            this.schedule = new RoutineSchedule();
        } else {
            // With a stored schedule the area is shown, and updateDayViews highlights its days and
            // shows its time.
            this.scheduleSwitch.setChecked(true);
            this.scheduleLayout.setVisibility(View.VISIBLE);
            updateDayViews();
        }
        // Attached only after the setChecked calls above, so loading a stored schedule does not
        // run onScheduleToggled, which would replace the stored time with the default.
        this.scheduleSwitch.setOnCheckedChangeListener(this::onScheduleToggled);
        continueButton.setText(R.string.create_routine_activity_continue_routine_btn);
        // Both listeners use the routine read above and do not call getRoutine again on click.
        continueButton.setOnClickListener(v -> onContinueClicked(routine, v));
        mAddActionImageView.setOnClickListener(v -> showDevicePicker(routine, v));
        timeTextView.setOnClickListener(this::showTimePicker);
        // Later changes reach the adapter through updateActions, called from onResume and
        // addDeviceToRoutine.
        this.actionsAdapter = new RoutineActionsAdapter(routine.getThings(), this.routineActivity);
        actionsRecyclerView.setAdapter(this.actionsAdapter);

        return view;
    }

    private void onContinueClicked(@NonNull Automation routine, View v) {
        // Stops with a toast when the routine has no actions, or when the switch is on but the
        // routine holds no schedule; this check reads routine.getSchedule, not the field schedule.
        if(routine.getThings().size() == 0) {
            this.routineActivity.showToastText(getString(R.string.fragment_user_routine_set_actions_txt), Toast.LENGTH_SHORT);
            return;
        } else if(routine.getSchedule() == null && this.scheduleSwitch.isChecked()) {
            this.routineActivity.showToastText(getString(R.string.create_routine_activity_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }
        // Reached only when both checks pass; the host then shows the next step.
        this.routineActivity.showFragment(new CreateRoutineFragment2());
    }

    private void onFridayClicked(View v) {
        this.toggleDay(this.fridayLayout, this.fridayLabel, 4);
    }

    private void onThursdayClicked(View v) {
        this.toggleDay(this.thursdayLayout, this.thursdayLabel, 3);
    }

    private void onSaturdayClicked(View v) {
        this.toggleDay(this.saturdayLayout, this.saturdayLabel, 5);
    }

    private void onSundayClicked(View v) {
        this.toggleDay(this.sundayLayout, this.sundayLabel, 6);
    }

    private void onMondayClicked(View v) {
        toggleDay(this.mondayLayout, this.mondayLabel, 0);
    }

    private void onTuesdayClicked(View view) {
        toggleDay(this.tuesdayLayout, tuesdayLabel, 1);
    }

    private void onWednesdayClicked(View view) {
        toggleDay(this.wednesdayLayout, wednesdayLabel, 2);
    }

    private void showTimePicker(View view) {
        Calendar calendar = Calendar.getInstance();
        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the picker opens at the current
        // time.
        TimePickerDialog timePickerDialog = new TimePickerDialog(routineActivity, (timePicker, hour_, minute_) -> onTimeSet(timePicker, hour_, minute_), calendar.get(11), calendar.get(12), false);
        timePickerDialog.show();
    }

    private void onTimeSet(TimePicker timePicker, int hour, int minute_) {
        this.hour = hour;
        this.minute = minute_;
        // Builds the four-digit HHmm string, so hour 19 and minute 5 give "1905".
        // TimeCodec.localToUtc converts it before it is stored in the schedule and the schedule
        // JSON is written to the routine.
        String hourMinute = formatHourMinute(hour, minute_);
        try {
            hourMinute = TimeCodec.localToUtc(hourMinute);
            this.schedule.setTime(hourMinute);
            Automation routine = this.routineActivity.getRoutine();
            routine.setSchedule(this.schedule.toJson().toString());
        } catch (ParseException | JSONException ex) {
            Logger2.error(ex);
        }

        timeTextView.setTextColor(Color.BLACK);
        // formatTime adds the device's current offset to the stored value, so the label shows
        // local time.
        timeTextView.setText(formatTime(hourMinute));
    }

    private void onScheduleToggled(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on shows the day area and repaints the days already in schedule. It
        // then sets the time to "0000" as converted by TimeCodec.localToUtc and stores the
        // schedule JSON.
        if(isChecked) {
            this.scheduleLayout.setVisibility(View.VISIBLE);
            updateDayViews();
            String defaultTime = "0000";
            try {
                defaultTime = TimeCodec.localToUtc(defaultTime);
                // A label that shows an earlier time shows the reset one; a new schedule keeps
                // its prompt.
                if (!this.schedule.getTime().isEmpty()) timeTextView.setText(formatTime(defaultTime));
                this.schedule.setTime(defaultTime);
                try {
                    Automation routine = this.routineActivity.getRoutine();
                    routine.setSchedule(this.schedule.toJson().toString());
                } catch (JSONException jSONException) {
                    Logger2.warn(jSONException);
                }
            } catch (ParseException parseException) {
                Logger2.error(parseException);
            }
        } else {
            // Turning the switch off stores an empty schedule string but leaves the field schedule
            // as it is, so its days are painted again when the switch is turned back on.
            Automation routine = this.routineActivity.getRoutine();
            routine.setSchedule("");
            this.scheduleLayout.setVisibility(View.GONE);
        }
    }


    private void showDevicePicker(@NonNull Automation routine, View v) {
        Dialog dialog = new Dialog(this.routineActivity);
        dialog.setContentView(com.rrkabel.smart.R.layout.dialog_routines_add_a_device);
        RecyclerView recycler = dialog.findViewById(R.id.dialog_routines_add_a_device_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
        List<Device> devices = AppStorage.getAllThings(this.routineActivity);
        // Only offer devices that are not already part of the routine
        List<Device> allowedList = new ArrayList<>();
        // Besides the routine check, a device must report supportsRooms and hasNetworkInfo; if
        // none pass, the dialog opens with an empty list.
        for(Device device : devices) {
            if(device.supportsRooms() &&
                    device.hasNetworkInfo() &&
                    !routine.getThings().containsKey(device.getUdid())) {
                allowedList.add(device);
            }
        }

        // Choosing a device passes its udid to addDeviceToRoutine, which also dismisses this
        // dialog.
        DeviceListAdapter2 devicesAdapter = new DeviceListAdapter2(allowedList, this.routineActivity, s -> addDeviceToRoutine(dialog, s));
        recycler.setAdapter(devicesAdapter);

        Button goBackButton = dialog.findViewById(R.id.dialog_routines_add_a_device_back_button);
        goBackButton.setOnClickListener(v_ -> dismissDialog(dialog, v_));
        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and gravity 17 is
            // Gravity.CENTER, so the dialog spans the screen width and sits centred.
            window.setLayout(-1, -2);
            window.setGravity(17);
        }
        dialog.show();
    }

    private void addDeviceToRoutine(Dialog dialog, String udid) {
        // Each new action starts as the payload {"pow": 1}, stored under the device's udid in the
        // routine's things.
        JSONObject actionPayload = new JSONObject();
        try {
            actionPayload.put("pow", 1);
            Automation routine = this.routineActivity.getRoutine();
            routine.getThings().put(udid, actionPayload);
            // The dialog closes only when the put succeeds; after a JSON error it stays open.
            dialog.dismiss();
        } catch (JSONException e) {
            Logger2.error(e);
        }
        // Runs after success or failure and redraws the list from the routine's things.
        this.actionsAdapter.updateActions(this.routineActivity.getRoutine().getThings());
    }

    // Treats the stored HHmm value as UTC and renders it as local 12-hour time
    private String formatTime(@NonNull String hhmm) {
        try {
            // Parsing and formatting both use the default zone, so their offsets cancel and the
            // result is the input plus the zone's current offset. For example, with an offset of
            // +02:00 in an English locale, "1430" becomes "04:30 PM".
            SimpleDateFormat utcFormater = new SimpleDateFormat("HHmm", IACEApp.getInstance().getResources().getConfiguration().locale);
            Date utcTime = utcFormater.parse(hhmm);
            Calendar cal = Calendar.getInstance();
            TimeZone tzDefault = cal.getTimeZone();
            String timeZoneId = tzDefault.getID();
            TimeZone tzInAndroid = TimeZone.getTimeZone(timeZoneId);
            // The offset is taken for the present moment, not for the parsed 1970 date, so today's
            // daylight saving state is applied.
            int offset = tzInAndroid.getOffset(System.currentTimeMillis());
            long newTimestamp = utcTime.getTime() + (long)offset;
            Date newStartDate = new Date(newTimestamp);

            SimpleDateFormat localFormat = new SimpleDateFormat("hh:mm aa", IACEApp.getInstance().getResources().getConfiguration().locale);
            String localTimeStamp = localFormat.format(newStartDate);
            return localTimeStamp.toUpperCase();
        } catch (ParseException e) {
            // A string that does not parse is shown raw, with a colon after its first two
            // characters.
            return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
        }
    }

    private String formatHourMinute(int hour, int minute) {
        // Zero-pads each part to two digits, so (9, 5) gives "0905" and (14, 30) gives "1430".
        String hours = (hour < 10) ? "0" + hour : String.valueOf(hour);
        String minutes = (minute < 10) ? "0" + minute : String.valueOf(minute);
        return hours + minutes;
    }

    // Flips the selection of one weekday (0 = Monday .. 6 = Sunday) and stores the schedule
    private void toggleDay(FrameLayout layout, TextView label, int weekday) {
        boolean selected = false;
        // Edits this.schedule, which the time picker and the switch write too, so days and time
        // are stored together.
        RoutineSchedule schedule = this.schedule;
        // A day already in the schedule is removed and painted as unselected; otherwise it is
        // added and painted as selected. For example, with days [0, 4], tapping Friday (4) leaves
        // [0] and gives its cell rounded_days_circle with a dark grey label.
        if(schedule.getDays().contains(weekday)) {
            selected = true;
        }
        if(selected) {
            layout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            label.setTextColor(this.getResources().getColor(com.rrkabel.smart.R.color.routine_dark_grey));
            schedule.removeDay(weekday);
        } else {
            layout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
            label.setTextColor(Color.WHITE);
            schedule.addDay(weekday);
        }
        // Each tap writes the whole schedule, days and current time, back as JSON; a JSON error is
        // only logged, and the repaint above stays.
        try {
            Automation routine = this.routineActivity.getRoutine();
            routine.setSchedule(schedule.toJson().toString());
        } catch (JSONException ex) {
            Logger2.warn(ex);
        }
    }

    private void updateDayViews() {
        // Without a schedule, every day cell gets rounded_days_circle with a black label, and the
        // time label shows formatTime of "0000".
        if (this.schedule == null) {
            this.timeTextView.setTextColor(Color.BLACK);
            this.timeTextView.setText(formatTime("0000"));
            this.mondayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.tuesdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.wednesdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.thursdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.fridayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.saturdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.sundayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_days_circle));
            this.mondayLabel.setTextColor(Color.BLACK);
            this.tuesdayLabel.setTextColor(Color.BLACK);
            this.wednesdayLabel.setTextColor(Color.BLACK);
            this.thursdayLabel.setTextColor(Color.BLACK);
            this.fridayLabel.setTextColor(Color.BLACK);
            this.saturdayLabel.setTextColor(Color.BLACK);
            this.sundayLabel.setTextColor(Color.BLACK);
            return;
        } else {
            // Only the days in the list are repainted as selected. Cells for other days keep their
            // current look, and values outside 0 to 6 are ignored.
            List<Integer> selectedDays = schedule.getDays();
            for(int day : selectedDays) {
                switch (day) {
                    case 0:
                        this.mondayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.mondayLabel.setTextColor(Color.WHITE);
                        break;
                    case 1:
                        this.tuesdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.tuesdayLabel.setTextColor(Color.WHITE);
                        break;
                    case 2:
                        this.wednesdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.wednesdayLabel.setTextColor(Color.WHITE);
                        break;
                    case 3:
                        this.thursdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.thursdayLabel.setTextColor(Color.WHITE);
                        break;
                    case 4:
                        this.fridayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.fridayLabel.setTextColor(Color.WHITE);
                        break;
                    case 5:
                        this.saturdayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.saturdayLabel.setTextColor(Color.WHITE);
                        break;
                    case 6:
                        this.sundayLayout.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.rounded_corners));
                        this.sundayLabel.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
            }
        }

        String hhmm = this.schedule.getTime();
        // An empty time leaves the label untouched, so a schedule that has no time yet keeps the
        // prompt text.
        if (!hhmm.isEmpty()) {
            this.timeTextView.setTextColor(Color.BLACK);
            this.timeTextView.setText(formatTime(hhmm));
        }
    }

}

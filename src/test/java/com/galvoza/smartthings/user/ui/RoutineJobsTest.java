package com.galvoza.smartthings.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.user.ui.automation.CreateAutomationRoutineActivity;
import com.galvoza.smartthings.user.ui.wifiMesh.CreateMeshActivity;
import com.galvoza.smartthings.user.ui.wifiMesh.ManageMeshActivity;
import com.rrkabel.smart.R;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import db.TimePickerDialog;
import standin.cloud.CloudServer;
import testsupport.StandIns;

/** Routines, the automation wizard, meshes and usage monitoring, run as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class RoutineJobsTest {

    /**
     * Reached through the Robolectric runtime, so it is the Application of the test now running;
     * AppStorage and the permission grants are applied to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before any test changes the default, so restoreZone
     * can put the original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this, later tests in the same JVM would keep running in the Berlin or Sydney
        // zone set by the routine test.
        TimeZone.setDefault(zone);
    }

    /** A signed-in user owning one online fan (udid, thing JSON plus extra) known to the cloud and the app. */
    private String userWithFan(String udid, String extra) throws Exception {
        AppStorage.clearUserData(app); // the database outlives each test's app
        CloudServer cloud = StandIns.start();
        // Granted up front so the screens' permission checks pass without a system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        // extra is spliced in just before the closing brace, so it must begin with a comma, as in
        // ",config_ver:'2',mesh_supported:true"; an empty extra adds nothing, and udid is put in
        // afterwards.
        JSONObject thing = new JSONObject("{hardware_id:'AA:BB:CC:DD:EE:09',type:5,password:'p',firmware:'1.0',"
                + "f_lib_ver:'2',name:'Hall fan',internet_info:{ssid:'home'}" + extra + "}").put("udid", udid);
        // The fan is registered under the user that signIn returns, so the cloud lists it for the
        // session saved below.
        cloud.addThing(StandIns.signIn("Uma"), thing);
        Device fan = new Device(thing);
        // The local state says off (pow 0) and connected, so the app shows an online fan that a
        // routine can switch on.
        fan.setController(new DeviceState(udid, new JSONObject("{pow:0}"), new JSONObject("{connected:true,ts:1}")));
        AppStorage.saveThingList(app, Collections.singletonList(fan));
        // Returned so callers can hit ApiClient directly as this user, as saveRoutine does.
        return AppStorage.getSessionId(app);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent taken from another screen can
        // be opened without naming its class; setup() runs create, start and resume. If T does not
        // match that class, the caller's assignment throws ClassCastException.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private UserDashboardActivity routinesTab() throws Exception {
        // The target_frag extra picks the dashboard tab that opens.
        return open(new Intent(app, UserDashboardActivity.class).putExtra("target_frag", "userroutines"));
    }

    /** The row at position of the list listId under root, once the list has it. */
    private static View row(View root, int listId, int position) {
        // A one-element array, so the lambda below can hand the found list back out.
        RecyclerView[] list = new RecyclerView[1];
        // Waits until the list exists, has an adapter and holds more than position items; the
        // assertion fails if idleUntil gives up.
        assertTrue(StandIns.idleUntil(() -> (list[0] = root.findViewById(listId)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > position));
        // Robolectric does not lay views out by itself; measuring and laying out at 1000 by 4000
        // makes the recycler bind holders for the rows that fit, so the lookup below finds them.
        list[0].measure(0, 0);
        list[0].layout(0, 0, 1000, 4000);
        return list[0].findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(Activity a, int listId, int position) {
        // Searching from the decor view finds the list in whichever fragment the activity is
        // showing.
        return row(a.getWindow().getDecorView(), listId, position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void saveRoutine(String session, String json) throws Exception {
        boolean[] saved = new boolean[1];
        // The error callback does nothing, so a failed save shows up as the timeout assertion on
        // the next line.
        ApiClient.saveRoutine(session, new JSONObject(json), r -> saved[0] = true, e -> { });
        assertTrue(StandIns.idleUntil(() -> saved[0]));
    }

    private static void pickTime(CreateOrEditRoutineActivity editor, int hour, int minute) {
        // Tapping the time label is what opens the picker, so the dialog is the latest one shown.
        editor.findViewById(R.id.fragment_create_routine_hhmm_time_textView).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Clicks the positive button through the dialog's own listener, as pressing OK would.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void routineMadeInTwoStepsIsListedAndRuns() throws Exception {
        // a zone whose offset today differs from its offset in 1970
        ZoneId local = ZoneId.of(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date()) ? "Europe/Berlin" : "Australia/Sydney");
        // Every local-to-UTC conversion the editor makes now uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone(local));
        userWithFan("r1", "");
        UserDashboardActivity home = routinesTab();
        assertTrue(StandIns.idleUntil(() -> home.findViewById(R.id.fragment_user_routines_tap_to_run_button).isShown()));
        home.findViewById(R.id.fragment_user_routines_tap_to_run_button).performClick();
        CreateOrEditRoutineActivity editor = open(StandIns.nextScreen(home));
        editor.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        // Continuing before any action is set is refused with this toast, and the editor stays on
        // the first step.
        assertEquals(editor.getString(R.string.fragment_user_routine_set_actions_txt), ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.fragment_create_routine_set_action_image_view).performClick();
        // The first device in the add-a-device dialog, the only fan the user owns.
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_routines_add_a_device_recycler, 0).performClick();
        editor.findViewById(R.id.fragment_create_routine_schedule_toggle_switch).performClick();
        editor.findViewById(R.id.fragment_create_routine_monday_frameLayout).performClick();
        pickTime(editor, 7, 30);
        // The label uses a 12-hour clock, so 7:30 shows as "07:30 AM".
        assertEquals("07:30 AM", text(editor.getWindow().getDecorView(), R.id.fragment_create_routine_hhmm_time_textView));
        // off and on again: the schedule starts at midnight, and the label says so
        editor.findViewById(R.id.fragment_create_routine_schedule_toggle_switch).performClick();
        editor.findViewById(R.id.fragment_create_routine_schedule_toggle_switch).performClick();
        assertEquals("12:00 AM", text(editor.getWindow().getDecorView(), R.id.fragment_create_routine_hhmm_time_textView));
        pickTime(editor, 7, 30);
        editor.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        // Picks the third icon on the personalize step.
        row(editor, R.id.fragment_create_routine_icons_recycler, 2).performClick();
        ((EditText) editor.findViewById(R.id.fragment_create_routine_personalize_edittext)).setText("Wake up");
        editor.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        UserDashboardActivity list = open(StandIns.nextScreen(editor));
        View routine = row(list, R.id.fragment_user_routines_tap_to_run_recyclerview, 0);
        assertEquals("Wake up", text(routine, R.id.view_scene_routine_name_tv));
        routine.performClick();
        assertTrue(StandIns.idleUntil(() -> StandIns.cloud.state("r1").optInt("pow") == 1));
        JSONObject saved = AppStorage.getAllAutomations(list).get(0).toJson();
        // The expected stored time is today's 07:30 local time, converted to UTC as HHmm; Berlin
        // in summer (UTC+2) gives "0530", and Sydney in its summer (UTC+11) gives "2030".
        String utc = LocalDate.now(local).atTime(7, 30).atZone(local).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HHmm"));
        // Monday, the only day picked, is stored as 0.
        assertEquals("{\"time\":\"" + utc + "\",\"days\":[0]}", saved.getJSONObject("schedule").toString());
    }

    @Test
    public void routineIsRenamedThenDeleted() throws Exception {
        // The routine is seeded through the API, so the tab shows exactly one row.
        saveRoutine(userWithFan("r2", ""), "{name:'Night',icon:'routine_icon_moon',things:{r2:{pow:0}}}");
        UserDashboardActivity home = routinesTab();
        // A long press on a routine row opens the editor for that routine rather than running it.
        row(home, R.id.fragment_user_routines_tap_to_run_recyclerview, 0).performLongClick();
        CreateOrEditRoutineActivity editor = open(StandIns.nextScreen(home));
        editor.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        // The personalize step is built after continue; idleUntil's result is not asserted here,
        // and a miss would fail on the cast below.
        StandIns.idleUntil(() -> editor.findViewById(R.id.fragment_create_routine_personalize_edittext) != null);
        ((EditText) editor.findViewById(R.id.fragment_create_routine_personalize_edittext)).setText("Late night");
        editor.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        UserDashboardActivity list = open(StandIns.nextScreen(editor));
        View routine = row(list, R.id.fragment_user_routines_tap_to_run_recyclerview, 0);
        assertEquals("Late night", text(routine, R.id.view_scene_routine_name_tv));
        // Still exactly one row, so saving the edited routine replaced the old one instead of
        // adding a second.
        assertEquals(1, list.<RecyclerView>findViewById(R.id.fragment_user_routines_tap_to_run_recyclerview).getAdapter().getItemCount());
        routine.performLongClick();
        CreateOrEditRoutineActivity again = open(StandIns.nextScreen(list));
        // Deleting from the editor goes back to the dashboard, where the empty card must show.
        again.findViewById(R.id.activity_create_routine_delete_imageview).performClick();
        UserDashboardActivity empty = open(StandIns.nextScreen(again));
        assertTrue(StandIns.idleUntil(() -> empty.findViewById(R.id.fragment_user_routine_empty_cardView).isShown()));
    }

    /** The editor is left before the cloud answers the save: the renamed routine is stored all the same. */
    @Test
    public void routineSavedAfterTheEditorIsLeft() throws Exception {
        saveRoutine(userWithFan("r5", ""), "{name:'Night',icon:'routine_icon_moon',things:{r5:{pow:0}}}");
        UserDashboardActivity home = routinesTab();
        row(home, R.id.fragment_user_routines_tap_to_run_recyclerview, 0).performLongClick();
        // The controller is kept so the editor's lifecycle can be driven to destroy right after
        // the save is sent.
        ActivityController<CreateOrEditRoutineActivity> controller = Robolectric.buildActivity(CreateOrEditRoutineActivity.class, StandIns.nextScreen(home)).setup();
        CreateOrEditRoutineActivity editor = controller.get();
        editor.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        StandIns.idleUntil(() -> editor.findViewById(R.id.fragment_create_routine_personalize_edittext) != null);
        ((EditText) editor.findViewById(R.id.fragment_create_routine_personalize_edittext)).setText("Late night");
        editor.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        controller.pause().stop().destroy();
        // Read through the application, since the editor has been destroyed; the wait passes only
        // if the save finished after the screen was gone.
        assertTrue(StandIns.idleUntil(() -> "Late night".equals(AppStorage.getAllAutomations(app).get(0).getName())));
    }

    @Test
    public void routinesTabShowsTheStoredRoutinesWhenTheCloudFails() throws Exception {
        saveRoutine(userWithFan("r3", ""), "{name:'Tea',icon:'routine_icon_tea_time',things:{r3:{pow:1}}}");
        // A first visit while online fills the local store that the offline visit later relies on.
        row(routinesTab(), R.id.fragment_user_routines_tap_to_run_recyclerview, 0);
        // Port 0 makes the system pick a free port; the socket closes at the end of the block, so
        // the URL points at a port that refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cloud.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }
        UserDashboardActivity offline = routinesTab();
        assertEquals("Tea", text(row(offline, R.id.fragment_user_routines_tap_to_run_recyclerview, 0), R.id.view_scene_routine_name_tv));
        StandIns.start();
    }

    @Test
    public void automationWizardGoesFromConditionTypeToMetrics() {
        // No user or cloud setup is needed; the wizard's condition lists are shown without them.
        CreateAutomationRoutineActivity wizard = Robolectric.setupActivity(CreateAutomationRoutineActivity.class);
        View tapToRun = row(wizard, R.id.CreateAutomatedRoutineSelectConditions_recyclerView, 2);
        assertEquals("Tap to Run", text(tapToRun, R.id.viewholder_automation_conditions_name_textView));
        tapToRun.performClick();
        // Runs the queued main-thread work so the next wizard step is shown before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tap to Run", text(wizard.getWindow().getDecorView(), R.id.CreateAutomatedRoutineSelectConditionsDelta_SelectConditionName_textView));
        // The fourth row of the next step's list is the sunrise and sunset condition.
        assertEquals("Sunrise / Sunset", text(row(wizard, R.id.CreateAutomatedRoutineSelectConditionsDelta_recyclerView, 3),
                R.id.viewholder_automation_conditions_name_textView));
    }

    @Test
    public void meshIsCreatedPolledAndListed() throws Exception {
        // The extra fields mark the fan as mesh-capable, so it can be chosen for the mesh.
        userWithFan("m1", ",config_ver:'2',mesh_supported:true");
        CreateMeshActivity create = Robolectric.setupActivity(CreateMeshActivity.class);
        ((EditText) create.findViewById(R.id.mesh_name_edittext)).setText("Upstairs");
        row(create, R.id.activity_create_mesh_type_recycler, 0).performClick();
        create.findViewById(R.id.create_mesh_btn).performClick();
        // The creation screen polls the cloud; the test waits until a logged response carries
        // status ready.
        assertTrue(StandIns.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("\"status\":\"ready\""))));
        // Once ready, the fan's stored mesh id is the id of the stored group.
        assertEquals(AppStorage.getAllGroups(create).get(0).getId(), AppStorage.getThing(create, "m1").getMeshId());
        // Moves the main looper clock 45 seconds ahead, after which the screen has started the
        // dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(create).getComponent().getClassName());

        // The stored groups are emptied, so "Upstairs" on the manage screen cannot be read from
        // what the creation step stored.
        AppStorage.replaceGroups(create, new JSONArray());
        UserDashboardActivity profile = open(new Intent(app, UserDashboardActivity.class).putExtra("target_frag", "userprofile"));
        profile.findViewById(R.id.manage_mesh_cardView).performClick();
        ManageMeshActivity meshes = open(StandIns.nextScreen(profile));
        assertEquals("Upstairs", text(row(meshes, R.id.activity_manage_mesh_type_recycler, 0), R.id.view_routines_add_a_device_deviceName));
    }

    @Test
    public void usagePeriodPickerRedrawsTheChart() {
        UsageMonitoringActivity usage = Robolectric.setupActivity(UsageMonitoringActivity.class);
        usage.findViewById(R.id.pickDateForDuration).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current Month", text(usage.getWindow().getDecorView(), R.id.pickDateForDuration));
        // Right after a new period the chart is hidden, and it shows again once two seconds of
        // main-looper time have passed.
        assertEquals(View.GONE, usage.findViewById(R.id.fanDeviceComparisonChart).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, usage.findViewById(R.id.fanDeviceComparisonChart).getVisibility());
    }
}

/*
 * These Robolectric tests drive a device dashboard's schedules page against the local cloud server
 * that StandIns starts. Each test calls fan() to seed a signed-in user and a fan known to both the
 * cloud and app storage, then builds the dashboard with openSchedules. Each wait goes through
 * StandIns.idleUntil, which runs the main looper until a status text, toast or list count appears.
 * row() forces a layout of the list so its first row can be clicked, and cloudSchedules asks the
 * cloud directly, checking what the page saved.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import testsupport.StandIns;

/** A device's schedules page (ScheduleFragment in its dashboard) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * The same Application gets the storage writes in fan() and the dashboard Intent, so the
     * activity reads the session and thing list saved here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs in a user owning the fan udid, known to the cloud and the app. */
    private void fan(String udid) throws Exception {
        // The udid is put in afterwards so that each test works on its own device ("s1", "s2") in
        // the database it shares with other tests.
        JSONObject thing = new JSONObject("{hardware_id:'AA:BB:CC:DD:EE:0A',type:5,password:'p',firmware:'1.0',"
                + "f_lib_ver:'2',f_cc_ver:'4',config_ver:'1',name:'Bed fan',config:{pow:{type:'power'},fspd:{type:'fanSpeed',values:{min:1,max:5}}}}").put("udid", udid);
        AppStorage.clearUserData(app); // the database outlives each test's app
        // start() runs before signIn, and addThing registers the fan under the new account's id.
        StandIns.start().addThing(StandIns.signIn("Sam"), thing);
        // Both permissions are held before the activity is built, so any check the dashboard makes
        // on them passes.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        Device fan = new Device(thing);
        // This gives the stored device a known state: pow 0, connected true.
        fan.setController(new DeviceState(udid, new JSONObject("{pow:0}"), new JSONObject("{connected:true,ts:1}")));
        AppStorage.saveThingList(app, Collections.singletonList(fan));
    }

    /** The fan's dashboard with its schedules page opened from the menu. */
    private ThingDashboardActivity openSchedules(String udid) {
        // setup() takes the activity through create, start and resume; the udid extra names the
        // device to show.
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class,
                new Intent(app, ThingDashboardActivity.class).putExtra("udid", udid)).setup().get();
        shadowOf(dash).clickMenuItem(ThingDashboardActivity.PAGE_SCHEDULES);
        return dash;
    }

    /**
     * This gives "" while the view is absent, so the idleUntil conditions can compare text before
     * the fragment is attached.
     */
    private static String status(ThingDashboardActivity dash) {
        TextView status = dash.findViewById(R.id.fragment_thing_schedule_error_message_textView);
        return status == null ? "" : status.getText().toString();
    }

    private static JSONArray cloudSchedules(String udid) throws Exception {
        String[] reply = new String[1];
        // The error callback does nothing, so a failed request leaves reply[0] null and the
        // assertTrue fails after idleUntil's 30 s.
        ApiClient.getSchedules(AppStorage.getSessionId(RuntimeEnvironment.getApplication()), udid, r -> reply[0] = r, e -> { });
        assertTrue(StandIns.idleUntil(() -> reply[0] != null));
        return new JSONObject(reply[0]).getJSONArray("schedules");
    }

    private static View row(ThingDashboardActivity dash, int id) {
        RecyclerView list = dash.findViewById(R.id.fragment_thing_Schedule_userSchedule_recyclerView);
        // Measuring and laying out by hand makes the list bind its rows.
        // findViewHolderForAdapterPosition(0) is null on an empty list, so callers use this only
        // while one row exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void scheduleIsAddedSavedDisabledAndDeleted() throws Exception {
        fan("s1");
        ThingDashboardActivity dash = openSchedules("s1");
        // The empty-list message shows that the first fetch found no schedules for "s1".
        assertTrue(StandIns.idleUntil(() -> status(dash).equals(dash.getString(R.string.thing_schedule_no_schedule_created))));
        dash.findViewById(R.id.fragment_thing_Schedule_addRoutine_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With 18:45 picked, the row shows "06:45 PM": 18 - 12 = 6 in the afternoon.
        picker.updateTime(18, 45);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("06:45 PM", ((TextView) row(dash, R.id.viewholder_thing_schedule_time)).getText().toString());
        row(dash, R.id.viewholder_thing_schedule_save).performClick();
        assertTrue(StandIns.idleUntil(() -> dash.getString(R.string.fragment_schedule_saved_txt).equals(ShadowToast.getTextOfLatestToast())));
        row(dash, R.id.viewholder_thing_schedule_enabled).performClick();
        assertTrue(StandIns.idleUntil(() -> dash.getString(R.string.fragment_schedule_disabled_txt).equals(ShadowToast.getTextOfLatestToast())));
        // After both toasts the cloud's copy holds hour 18 and enabled false, so both the save and
        // the disable reached the server.
        JSONObject saved = cloudSchedules("s1").getJSONObject(0);
        assertEquals(18, saved.getInt("hour"));
        assertEquals(false, saved.getBoolean("enabled"));
        row(dash, R.id.viewholder_thing_schedule_delete).performClick();
        RecyclerView list = dash.findViewById(R.id.fragment_thing_Schedule_userSchedule_recyclerView);
        // The local list empties first; the next line then checks that the cloud lost the schedule
        // too.
        assertTrue(StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 0));
        assertEquals(0, cloudSchedules("s1").length());
    }

    @Test
    public void schedulesPageSaysWhenTheCloudIsOutOfReach() throws Exception {
        fan("s2");
        // Port 0 binds a free port, and the socket closes when the try ends, so requests to that
        // address find nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cloud.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }
        ThingDashboardActivity dash = openSchedules("s2");
        assertTrue(StandIns.idleUntil(() -> status(dash).equals(dash.getString(R.string.app_no_internet))));
        assertEquals(View.GONE, dash.findViewById(R.id.fragment_thing_Schedule_addRoutine_button).getVisibility());
        // start() sets cloud.url back to the running server for the tests that follow.
        StandIns.start();
    }
}

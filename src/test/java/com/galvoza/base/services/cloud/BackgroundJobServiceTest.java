/*
 * Tests replay of requests queued while offline. The first test renames a shared device from the
 * home screen while the cloud URL points at a closed port, so the rename is stored as a
 * PendingRequest and a job is scheduled. Running the job while the cloud is still unreachable
 * keeps the request and schedules again. After StandIns.start runs again, the service class
 * recorded in the scheduled job sends the request and empties the queue. The second test shows
 * that a request whose payload cannot be parsed is deleted, and the job still finishes.
 */
package com.galvoza.base.services.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import testsupport.StandIns;
import w9.PendingRequest;
import w9.PendingRequestDao;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The DAO comes from the database singleton, which outlives each test's application, so the
     * first test deletes any rows left over.
     */
    private final PendingRequestDao dao = AppDatabase.getInstance(IACEApp.getInstance()).getPendingRequestDao();

    private static BackgroundJobService runJob() {
        BackgroundJobService job = Robolectric.buildService(BackgroundJobService.class).create().get();
        // Passing null as the JobParameters starts the work, and the tests afterwards read only
        // the shadow's finished flag.
        job.onStartJob(null);
        return job;
    }

    @Test
    public void renameQueuedOfflineOnHomeIsReplayedByTheScheduledJob() throws Exception {
        JSONObject thing = new JSONObject("{udid:'t1',hardware_id:'aa:bb',type:5,password:'p',firmware:'1.0',f_lib_ver:'2',"
                + "name:'Lamp',is_admin:true,config:{pow:{type:'power'}}}");
        AppStorage.clearUserData(app); // the database outlives each test's app
        dao.getAll().forEach(dao::delete);
        StandIns.start().addThing(StandIns.signIn("Ann"), thing);
        String ownerSession = AppStorage.getSessionId(app);
        String user = StandIns.signIn("Ben");
        boolean[] shared = new boolean[1];
        // The device is shared from the first account's session to the account signed in last, and
        // that second account's home screen is opened below.
        ApiClient.shareDevice(Long.parseLong(user), "t1", ownerSession, 1, r -> shared[0] = true, e -> { });
        // The share's callback runs asynchronously, so the test waits on the flag it sets.
        assertTrue(StandIns.idleUntil(() -> shared[0]));
        Device lamp = new Device(thing);
        lamp.setController(new DeviceState("t1", new JSONObject("{pow:0}"), new JSONObject("{connected:true,ts:1}")));
        AppStorage.saveThingList(app, Collections.singletonList(lamp));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        // Binding port 0 picks a free port, and closing it straight away leaves a URL where
        // connections are refused, so every cloud call fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cloud.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }

        UserDashboardActivity home = Robolectric.setupActivity(UserDashboardActivity.class);
        StandIns.idleUntil(() -> home.findViewById(R.id.activityUserThingsAdapterMoreOption) != null);
        home.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        // Tapping this quick action opens the dialog that is used next as the rename dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_device_name_edittext)).setText("Desk lamp");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // A rename that cannot reach the cloud leaves a pending job, while the card already shows
        // the new name.
        assertTrue(StandIns.idleUntil(() -> !scheduler.getAllPendingJobs().isEmpty()));
        assertEquals("Desk lamp", ((TextView) home.findViewById(R.id.viewholder_user_things_card_textView_name)).getText().toString());
        // All jobs are cancelled first, so any job seen afterwards was scheduled by the job's own
        // run.
        scheduler.cancelAll();
        runJob(); // the cloud is still down: the request stays and the job is scheduled again
        assertTrue(StandIns.idleUntil(() -> !scheduler.getAllPendingJobs().isEmpty()));
        assertEquals(1, dao.getAll().size());

        // StandIns.start is called again before the replay, and the assertions below expect the
        // replay to reach the cloud. The service to run is taken from the scheduled JobInfo rather
        // than assumed.
        StandIns.start();
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        JobService replay = (JobService) Robolectric.buildService(service).create().get();
        replay.onStartJob(null);
        assertTrue(StandIns.idleUntil(() -> dao.getAll().isEmpty()));
        assertTrue(shadowOf(replay).getIsJobFinished()); // the job ends once its last call is answered
        // The name the cloud now holds for t1 confirms that the queued rename was sent.
        assertEquals("Desk lamp", StandIns.cloud.thing("t1").getString("name"));
    }

    @Test
    public void requestWithBadPayloadIsDropped() {
        // The payload "{udid:" is cut-off JSON, so parsing it fails.
        dao.insert(new PendingRequest("update_component_name", "{udid:", "thing"));
        assertTrue(shadowOf(runJob()).getIsJobFinished());
        // The bad request is not kept for a retry: it is removed, and the job reports finished.
        assertTrue(dao.getAll().isEmpty());
    }
}

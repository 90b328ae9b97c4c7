package com.galvoza.base.services.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import w9.PendingRequest;
import w9.PendingRequestDao;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobServiceTest {

    private final PendingRequestDao dao = AppDatabase.getInstance(IACEApp.getInstance()).getPendingRequestDao();

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void runJob() {
        Robolectric.buildService(BackgroundJobService.class).create().get().onStartJob(null);
    }

    @Test
    public void renameQueuedOfflineIsReplayedOnceTheCloudIsUp() throws Exception {
        CloudServer cloud = new CloudServer(null);
        String user = cloud.addAccount("ann@example.com", "5550100", "Ann", "secret");
        cloud.addThing(user, new JSONObject("{udid:'t1',hardware_id:'aa:bb',type:5,password:'p',"
                + "firmware:'1.0',f_lib_ver:'2',name:'Lamp'}"));
        String payload = new JSONObject().put("sessionId", cloud.openSession(user)).put("udid", "t1")
                .put("name", "Desk lamp").toString();
        dao.insert(new PendingRequest("update_thing_name", payload, "thing"));

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cloud.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }
        runJob();
        await(() -> IACEApp.getInstance().isPendingSyncScheduled(IACEApp.getInstance()));
        assertEquals(1, dao.getAll().size());

        cloud.start();
        System.setProperty("cloud.url", cloud.baseUrl());
        runJob();
        await(() -> dao.getAll().isEmpty());
        assertEquals("Desk lamp", cloud.thing("t1").getString("name"));
        cloud.stop();
    }

    @Test
    public void requestWithBadPayloadIsDropped() {
        dao.insert(new PendingRequest("update_component_name", "{udid:", "thing"));
        runJob();
        assertTrue(dao.getAll().isEmpty());
    }
}

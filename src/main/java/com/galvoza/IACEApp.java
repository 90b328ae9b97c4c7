/*
 * The Application subclass records itself as the static instance in onCreate and holds the
 * process-wide services. The event tracker and device router are built in onCreate; the Volley
 * queue and the mesh service are built on first use. It also keeps a persisted install id and
 * schedules a JobScheduler job that replays cloud requests once a network is available.
 * getInstance() returns null until onCreate has run, so static callers must not run before the
 * application exists.
 */
package com.galvoza;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.galvoza.base.services.cloud.BackgroundJobService;
import com.galvoza.base.services.cloud.MeshService;

import java.util.UUID;

import device.route.DeviceRouter;
import logging.Logger2;

/**
 * The application: its clock, the device router, Volley's request queue, the event tracker,
 * the background sync job and the notification channel.
 */
public class IACEApp extends Application {

    public static final String NOTIFICATION_CHANNEL = "IMPORTANT";
    /**
     * A fixed id: scheduling again with the same id replaces the pending job, and
     * isPendingSyncScheduled looks the job up by this id.
     */
    private static final int SYNC_JOB_ID = 1001;

    private static IACEApp instance;

    private RequestQueue requestQueue;
    private DeviceRouter deviceRouter;
    private EventTracker eventTracker;
    private MeshService meshService;

    public static IACEApp getInstance() {
        return instance;
    }

    /**
     * An address the code names, read from the system property {@code key}; the code's own
     * value when the property is not set.
     */
    public static String setting(String key, String defaultValue) {
        // Reads a JVM system property. For example, setting("device.port", "80") returns "80"
        // unless that property is set.
        return System.getProperty(key, defaultValue);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        eventTracker = new EventTracker();
        createNotificationChannel();
        deviceRouter = new DeviceRouter(this);
    }

    private void createNotificationChannel() {
        // Notification channels exist from API 26 (O). Below that, notifications need no channel
        // and nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(com.rrkabel.smart.R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /** Seconds since the epoch. */
    public long getCurrentTime() {
        // Integer division drops the milliseconds, so 12999 ms gives 12 s.
        return getCurrentTimeMillis() / 1000;
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** This installation's id, made once and kept in the preferences. */
    public String getClientId() {
        // The id is generated on the first call and stored with apply(), which writes
        // asynchronously. Later calls read the stored value back.
        String id = getSharedPreferences("client", MODE_PRIVATE).getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getSharedPreferences("client", MODE_PRIVATE).edit().putString("client_id", id).apply();
        }
        return id;
    }

    public DeviceRouter getConnectionManager() {
        return deviceRouter;
    }

    public synchronized MeshService getMeshService() {
        // Created on first use under the instance lock, so concurrent callers share one
        // MeshService.
        if (meshService == null) meshService = new MeshService(this);
        return meshService;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built by hand from a disk cache in the app's cache dir and an
            // HttpURLConnection-based stack, then started. The method is synchronized, so only one
            // queue is ever created.
            requestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * The tag lets cancelPendingRequests drop every request that was added with the same tag.
     */
    public <T> void addToRequestQueue(Object tag, Request<T> request) {
        request.setTag(tag);
        addToRequestQueue(request);
    }

    public void cancelPendingRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

    /** A cloud request failed: replay the queued requests once a network is there. */
    public void onCloudRequestFailed() {
        schedulePendingSync();
    }

    public boolean isPendingSyncScheduled(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(SYNC_JOB_ID) != null;
    }

    public void schedulePendingSync() {
        // Runs BackgroundJobService once any network is connected. With setPersisted(false) the
        // job does not survive a reboot.
        JobInfo job = new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(this, BackgroundJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .build();
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A refused schedule is only logged; this call does not retry it.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            Logger2.warn("Unable to schedule the pending request sync");
        }
    }
}

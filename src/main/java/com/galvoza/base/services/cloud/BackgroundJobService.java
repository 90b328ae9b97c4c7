/*
 * Replays requests that were queued in the local database, as a scheduled Android job. onStartJob
 * stores the job parameters and opens the database, then processPendingRequests reads every queued
 * row and sends each supported one through ApiClient. A counter of calls still waiting for a reply
 * decides when jobFinished is called. A success deletes the row and a failure keeps it for a later
 * run. Rows with an unknown type or an unreadable payload are deleted without being sent.
 */
package com.galvoza.base.services.cloud;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import api.ApiClient;
import w9.PendingRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundJobService extends JobService {

    private boolean running = false;
    private AppDatabase database;
    /**
     * Kept from onStartJob because jobFinished is called later from the network callbacks, after
     * onStartJob has returned.
     */
    private JobParameters params;
    /**
     * Number of replayed calls sent but not yet answered; each send increments it and each
     * callback, success or error, decrements it.
     */
    private int unanswered = 0;

    /** One replayed call answered: the job ends when no call is left unanswered. */
    private void onRequestAnswered() {
        if (--unanswered == 0) jobFinished(params, false);
    }

    void processPendingRequests() {
        // onStartJob runs on the main thread, so this DAO read depends on AppDatabase allowing
        // main-thread queries.
        List<PendingRequest> requests = database.getPendingRequestDao().getAll();
        if (requests == null || requests.isEmpty()) {
            jobFinished(params, false);
            return;
        }

        for (final PendingRequest request : requests) {
            if (request.getType().equalsIgnoreCase("update_thing_name")) {
                updateThingName(request);
            } else if (request.getType().equalsIgnoreCase("update_component_name")) {
                updateComponentName(request);
            } else {
                Log.e("BackGroundJobService", "Request type not supported");
                // Unknown types are deleted so they are not tried again on every run.
                database.getPendingRequestDao().delete(request);
            }
        }
        // Handles the case where nothing was sent, e.g. every row was unsupported or malformed, so
        // no callback would ever end the job.
        if (unanswered == 0) jobFinished(params, false);
    }

    void updateComponentName(final PendingRequest request) {
        String sessionId;
        String udid;
        String component;
        String newName;
        try {
            JSONObject jsonObject = new JSONObject(request.getPayload());
            sessionId = jsonObject.getString("sessionId");
            udid = jsonObject.getString("udid");
            component = jsonObject.getString("component");
            newName = jsonObject.getString("name");
        } catch (JSONException e) {
            Log.e("BackGroundJobService", e.toString());
            // A payload missing any of the four keys can never be sent, so the row is dropped
            // instead of being retried.
            database.getPendingRequestDao().delete(request);
            return;
        }

        // Incremented before sending, so the callback's decrement always has a matching increment.
        unanswered++;
        ApiClient.updateComponentName(sessionId, udid, component, newName,
                s -> {
                    database.getPendingRequestDao().delete(request);
                    onRequestAnswered();
                },
                error -> {
                    Log.w("BackGroundJobService", error.toString());
                    // The row is not deleted on error, so the same request is sent again on the
                    // next job run.
                    IACEApp.getInstance().onCloudRequestFailed();
                    onRequestAnswered();
                }
        );
    }

    /**
     * Same flow as updateComponentName, with a payload that has no "component" key.
     */
    void updateThingName(final PendingRequest request) {
        String sessionId;
        String udid;
        String newName;
        try {
            JSONObject jsonObject = new JSONObject(request.getPayload());
            sessionId = jsonObject.getString("sessionId");
            udid = jsonObject.getString("udid");
            newName = jsonObject.getString("name");
        } catch (JSONException e) {
            Log.e("BackGroundJobService", e.toString());
            database.getPendingRequestDao().delete(request);
            return;
        }

        unanswered++;
        ApiClient.updateThingName(sessionId, udid, newName,
                s -> {
                    database.getPendingRequestDao().delete(request);
                    onRequestAnswered();
                },
                error -> {
                    Log.w("BackGroundJobService", error.toString());
                    IACEApp.getInstance().onCloudRequestFailed();
                    onRequestAnswered();
                }
        );
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("BackGroundJobService", "Job Started");
        database = AppDatabase.getInstance(this);
        this.params = params;
        processPendingRequests();
        // Returning true tells the system the work goes on after this method returns; the job
        // stays active until jobFinished runs.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("BackGroundJobService", "Job Cancelled");
        // Returning true asks the system to reschedule the job when it is stopped early; rows not
        // yet deleted are replayed on that run.
        return true;
    }
}

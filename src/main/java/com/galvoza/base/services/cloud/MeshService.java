/*
 * Fetches a mesh's status from the cloud every 3 seconds on the main thread and hands each parsed
 * response to a listener. The polls map holds one live runnable per mesh id. pollMeshStatus
 * replaces any earlier runnable for that mesh, and stopPolling removes and cancels it.
 */
package com.galvoza.base.services.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvoza.base.AppStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import logging.Logger2;

/**
 * Polls the cloud for the status of a new mesh ({"status":"pending"|"ready","joined":[...]})
 * every few seconds until polling for it is stopped.
 */
public class MeshService {

    public interface StatusListener {
        void onStatus(String meshId, JSONObject status);
    }

    private static final long POLL_INTERVAL_MS = 3000;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> polls = new HashMap<>();

    public MeshService(Context context) {
        this.context = context;
    }

    public void pollMeshStatus(String meshId, StatusListener listener) {
        // Keeps at most one poll per mesh: a repeat call replaces the earlier runnable.
        stopPolling(meshId);
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                ApiClient.fetchMeshStatus(AppStorage.getSessionId(context), meshId, response -> {
                    // Drops a response whose runnable was stopped or replaced while the request
                    // ran.
                    if (polls.get(meshId) != this) return;
                    try {
                        listener.onStatus(meshId, new JSONObject(response));
                    } catch (JSONException e) {
                        Logger2.warn(e.toString());
                    }
                }, error -> Logger2.warn(error.toString()));
                // Rescheduled right after the request is issued, not after its answer, so a slow
                // answer can overlap the next request; errors are only logged and do not stop
                // polling.
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        polls.put(meshId, poll);
        handler.post(poll);
    }

    public void stopPolling(String meshId) {
        Runnable poll = polls.remove(meshId);
        if (poll != null) handler.removeCallbacks(poll);
    }
}

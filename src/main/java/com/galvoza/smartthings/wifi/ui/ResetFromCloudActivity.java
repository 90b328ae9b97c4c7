/*
 * Asks the cloud to reset the thing named by the "udid" extra, then polls the cloud until the
 * thing is gone. onCreate reads the extras, builds the poll handler and sends the reset. A
 * successful reset reply starts polling every 3 seconds, for at most 10 fetches. An HTTP 400 on a
 * fetch, or a THING_USER_MAPPING_MISSING client error on the reset itself, counts as removal: the
 * thing is unsubscribed, deleted locally and the user goes home. Other outcomes return to the
 * thing's settings or to home, depending on the "callingActivity" extra.
 */
package com.galvoza.smartthings.wifi.ui;

import android.widget.Toast;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectedBaseActivity;
import com.rrkabel.smart.R;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;

import api.ApiClient;

public class ResetFromCloudActivity
    extends ConnectedBaseActivity {

  /**
   * Also passed to cancelPendingRequests when polling stops.
   */
  private static final String TAG = ResetFromCloudActivity.class.getSimpleName();
  private String udid;
  private ResetPollHandler pollHandler;
  /**
   * Read from the "forced" extra; Bundle.getBoolean gives false when the extra is absent.
   */
  private boolean forced = false;
  /**
   * Only checked for the substring "Settings" to pick where failures return to.
   */
  private String callingActivity;


  /**
   * Send a request to the cloud to unmap the thing from the cloud
   */
  private void sendResetRequest() {
    // A reply goes to ConnectionRequestListener, which starts polling; an error goes to
    // ConnectionErrorListener.
    ApiClient.resetThing(getSessionToken(), udid, forced, new ConnectionRequestListener(), new ConnectionErrorListener());
  }


  /**
   * Navigate to main activity
   */
  public void exitToHome() {
    Navigator.openHome(this);
    finish();
  }


  /**
   * Left empty so Back does nothing while the reset runs; the screen closes only through the
   * listeners or the poll handler.
   */
  @Override
  public void onBackPressed() {
  }


  /**
   * Check if thing is unmapped
   */
  private static class ResetPollHandler
      extends Handler {

    /**
     * Counts fetches sent since the last startPolling and is capped at 10 in handleMessage.
     */
    private int attempts;
    private WeakReference<ResetFromCloudActivity> activityRef;
    private String udid;


    ResetPollHandler(ResetFromCloudActivity activity) {
      // Bound to the main looper, so fetch callbacks, toasts and navigation run on the UI thread.
      super(Looper.getMainLooper());
      // Weak, so queued delayed messages do not keep a closed activity alive; handleMessage stops
      // polling once it is gone.
      activityRef = new WeakReference<>(activity);
      attempts = 0;
      // Copied once here, so the handler must be built after onCreate has set udid.
      udid = activity.udid;
    }


    public void startPolling() {
      attempts = 0;
      // Drops any queued check so a repeated start does not run two poll chains at once.
      removeCallbacksAndMessages(null);
      sendEmptyMessageDelayed(0, 3000);
    }


    public void stopPolling() {
      IACEApp.getInstance().cancelPendingRequests(TAG);
      removeCallbacksAndMessages(null);
    }


    @Override
    public void handleMessage(Message msg) {
      final ResetFromCloudActivity activity = activityRef.get();
      if (activity == null) {
        stopPolling();
        return;
      }
      // Example: attempts rises each time a fetch is sent, so messages 1 to 10 fetch and the 11th,
      // seeing 10, gives up.
      if (attempts < 10) {
        ApiClient.fetchThing(activity.getSessionToken(), udid, new Response.Listener<String>() {

          @Override
          public void onResponse(String response) {
            // The thing still exists; the next check is queued only after this reply, so checks
            // are 3 s plus request time apart.
            sendEmptyMessageDelayed(0, 3000);
          }
        }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            // A 400 means the cloud no longer knows the thing, so it counts as removed
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
              try {
                // A JSONException here is only logged; the success toast and exit still follow.
                IACEApp.getInstance().getConnectionManager().unsubscribeDevice(udid);
                AppStorage.deleteThing(activity, udid);
              } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
              }

              activity.showToast(R.string.remove_device_success, Toast.LENGTH_LONG);
              activity.exitToHome();
              return;
            }

            // Any other error, such as a timeout, is retried, but it still used up one attempt.
            sendEmptyMessageDelayed(0, 3000);
          }
        });

        attempts++;
      } else {
        stopPolling();
        activity.finish();
        activity.showToast(R.string.app_device_err_reset_011, Toast.LENGTH_LONG);
        // Same routing as the reset error path: thing settings with argument 2, or home.
        if (activity.callingActivity.contains("Settings")) {
          Navigator.openThingSettings(activity, udid, 2);
        } else {
          Navigator.openHome(activity);
        }
      }
    }
  }


  private class ConnectionRequestListener
      implements Response.Listener<String> {

    @Override
    public void onResponse(String response) {
      Log.d(TAG, "Connection request sent");
      // Polling begins only after the cloud accepts the reset request.
      pollHandler.startPolling();
    }
  }

  private class ConnectionErrorListener implements Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError error) {
      Log.e(TAG, error.toString());

      // No-connection and timeout errors only show a toast; other error types skip to the routing
      // at the end.
      if (error instanceof NoConnectionError) {
        ResetFromCloudActivity.this.showToast(R.string.app_no_internet, Toast.LENGTH_LONG);
      } else if (error instanceof TimeoutError) {
        ResetFromCloudActivity.this.showToast(R.string.app_timeout_error, Toast.LENGTH_LONG);
      } else if (error instanceof ClientError) {
        // Stays empty when the response has no data, so the JSON parse below throws and is only
        // logged.
        String responseBody = "";
        if (error.networkResponse.data != null) {
          responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
          Log.e(TAG, responseBody.toString());
        }

        try {
          JSONObject data = new JSONObject(responseBody.toString());
          // The cloud already has no mapping for this thing, which is handled like a finished
          // removal.
          if (data.getString("code").equalsIgnoreCase("THING_USER_MAPPING_MISSING")) {
            try {
              IACEApp.getInstance().getConnectionManager().unsubscribeDevice(udid);
              AppStorage.deleteThing(ResetFromCloudActivity.this, udid);
            } catch (JSONException e) {
              Log.e(TAG, e.toString());
            }

            ResetFromCloudActivity.this.showToast(R.string.remove_device_success, Toast.LENGTH_LONG);

            exitToHome();
            return;
          }
        } catch (JSONException e) {
          Log.e(TAG, e.toString());
        }

        // Any other client error shows the raw response body as the toast text.
        ResetFromCloudActivity.this.showToastText(responseBody.toString(), Toast.LENGTH_LONG);
      }

      // After any error not treated as a removal, return to the thing's settings or home;
      // exitToHome also finishes this activity.
      if (callingActivity.contains("Settings")) {
        Navigator.openThingSettings(ResetFromCloudActivity.this, udid, 2);
        finish();
      } else {
        exitToHome();
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset_thing);

    Bundle bundle = getIntent().getExtras();
    // Without extras there is no udid to reset, so the screen goes straight home.
    if (bundle == null) {
      showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
      exitToHome();
      return;
    }

    udid = bundle.getString("udid");
    forced = bundle.getBoolean("forced");
    callingActivity = bundle.getString("callingActivity");
    if (udid == null || udid.isEmpty()) {
      showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
      exitToHome();
      return;
    }

    // Must come after udid is set, because the handler copies it in its constructor.
    pollHandler = new ResetPollHandler(this);
    sendResetRequest();
  }
}

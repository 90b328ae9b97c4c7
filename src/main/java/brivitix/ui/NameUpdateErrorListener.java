/*
 * Handles a failed plug rename request sent from the fragment's rename dialog. It restores the
 * dialog's buttons and picks an error message by Volley error type. On a connection failure it
 * queues the rename as a pending request in the local database, applies the new name to the plug
 * list and the stored device, and schedules pending sync if it is not already scheduled. The
 * chosen message is only logged, and the fragment's shownDialog is dismissed at the end.
 */
package brivitix.ui;

import android.util.Log;
import android.widget.Button;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.AppDatabase;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import w9.PendingRequest;

/**
 * Error callback for plug rename requests.
 */
class NameUpdateErrorListener implements Response.ErrorListener {
    final BriviTixFragment fragment;
    final Button button;
    final Button cancelButton;
    final ThingDashboardActivity activity;
    final String name;
    final String componentKey;

    NameUpdateErrorListener(BriviTixFragment fragment, Button button, Button cancelButton,
                                   ThingDashboardActivity activity, String name, String componentKey) {
        this.fragment = fragment;
        this.button = button;
        this.cancelButton = cancelButton;
        this.activity = activity;
        this.name = name;
        this.componentKey = componentKey;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        CharSequence errorMessage;
        // Undoes what saveComponentName did before sending: it restores the save label and
        // re-enables both buttons.
        button.setText(fragment.host.getString(R.string.activity_thing_update_txt));
        button.setEnabled(true);
        cancelButton.setEnabled(true);
        // The server error is the default message; only a timeout, or a client error with a
        // response body, replaces it.
        errorMessage = fragment.host.getText(R.string.app_server_error);
        // queue request for later sync
        if (error instanceof NoConnectionError) {
            // Builds the same payload as the offline branch of saveComponentName, so pending sync
            // can send the rename later while the new name shows locally right away.
            JSONObject pendingJsonData = new JSONObject();
            try {
                pendingJsonData.put("sessionId", activity.getSessionToken());
                pendingJsonData.put("udid", activity.getDevice().getUdid());
                pendingJsonData.put("name", name);
                pendingJsonData.put("component", componentKey);
            AppDatabase db = AppDatabase.getInstance(fragment.host);
            PendingRequest tr = new PendingRequest("update_component_name",
                    pendingJsonData.toString(), "thing");
            db.getPendingRequestDao().insert(tr);
                fragment.applyComponentName(componentKey, name);
                JSONObject names = activity.getDevice().getUserConfigJson();
                names.put(componentKey, name);
                AppStorage.saveThing(fragment.host, activity.getDevice());
            // check if sync service is running or not
            // if not just call to service and start the service
            if (!IACEApp.getInstance().isPendingSyncScheduled(fragment.host)) {
                IACEApp.getInstance().schedulePendingSync();
            }
            } catch (JSONException je) {
                Log.e(fragment.logTag, je.toString());
            }
        } else if (error instanceof TimeoutError) {
            errorMessage = fragment.host.getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            if (error.networkResponse.data != null) {
                // For a client error, the response body decoded as UTF-8 becomes the message.
                String responseStr = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                errorMessage = responseStr;
                Log.e(fragment.logTag, errorMessage.toString());
            }
        }
        Log.e(fragment.logTag, errorMessage.toString());
        // The rename dialog closes even after a failure, so the user has to reopen it to try
        // again.
        fragment.shownDialog.dismiss();
    }
}

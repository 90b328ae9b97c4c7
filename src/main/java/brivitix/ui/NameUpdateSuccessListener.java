package brivitix.ui;

import android.util.Log;

import com.android.volley.Response;
import com.galvoza.base.AppStorage;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Success callback for plug rename requests.
 */
class NameUpdateSuccessListener implements Response.Listener<String> {
    final BriviTixFragment fragment;
    final String componentKey;
    final String name;
    final ThingDashboardActivity activity;

    NameUpdateSuccessListener(BriviTixFragment fragment, String componentKey, String name,
                                     ThingDashboardActivity activity) {
        this.fragment = fragment;
        this.componentKey = componentKey;
        this.name = name;
        this.activity = activity;
    }

    /**
     * Runs once the server accepts the rename. It updates the list and the stored names, then
     * closes the rename dialog through fragment.shownDialog.
     */
    @Override
    public void onResponse(String response) {
        fragment.applyComponentName(componentKey, name);
        try {
            JSONObject names = activity.getDevice().getUserConfigJson();
            names.put(componentKey, name);
            // applyComponentName has already stored this name, so this put and save repeat it with
            // the same value.
            AppStorage.saveThing(fragment.host, activity.getDevice());
        } catch (JSONException je) {
            Log.w(fragment.logTag, je.toString());
        }
        fragment.shownDialog.dismiss();
    }
}

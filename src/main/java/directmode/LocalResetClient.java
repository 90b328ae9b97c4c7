/*
 * Sends one reset request through the app's Volley queue to a device reached on its own network,
 * and reports the outcome to a status listener.
 */
package directmode;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;

import org.json.JSONObject;

import java.util.Collections;

import binding.StatusListener;

/**
 * Factory-resets a device over its own access point: POST /reset {"udid"}. Status 3 done, 4 failed.
 */
public class LocalResetClient {
    private final Device thing;

    public LocalResetClient(Device thing) {
        this.thing = thing;
    }

    public void sendReset(String deviceIp, StatusListener listener) {
        // deviceIp must be a bare host, because the port from settings is appended to it.
        String url = "http://" + deviceIp + ":" + IACEApp.setting("device.port", "80") + "/reset";
        JSONObject body = new JSONObject(Collections.singletonMap("udid", thing.getUdid()));
        // Volley calls either callback on the main thread, with the response body or the error's
        // text.
        IACEApp.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url, body,
                response -> listener.onStatus(3, response.toString()),
                error -> listener.onStatus(4, String.valueOf(error))));
    }
}

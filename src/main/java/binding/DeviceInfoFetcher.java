package binding;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galvoza.IACEApp;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Binds a device to the user over the device's own access point and reads its model: POST /bind
 * {"token"} answers the device info. Status 3 carries "model::variant", 4 a failure.
 */
public class DeviceInfoFetcher {
    private final String sessionToken;

    public DeviceInfoFetcher(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void fetch(String deviceIp, StatusListener listener) {
        String url = "http://" + deviceIp + ":" + IACEApp.setting("device.port", "80") + "/bind";
        JSONObject body = new JSONObject(Collections.singletonMap("token", sessionToken));
        IACEApp.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url, body,
                info -> listener.onStatus(3, info.optString("model") + "::" + info.optString("variant")),
                error -> listener.onStatus(4, String.valueOf(error))));
    }
}

/*
 * Sends requests straight to a device by host over plain HTTP, on the port from the app setting
 * "device.port", or 80 when it is unset. Each public call picks a path and a method and hands off
 * to send, which queues a Volley StringRequest on the app's request queue. The answer text or the
 * error goes back to the caller's listeners.
 */
package local;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galvoza.IACEApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP calls to a device on its own access point.
 */
public final class LocalApi {

    private LocalApi() {
    }

    private static String url(String host, String path) {
        return "http://" + host + ":" + IACEApp.setting("device.port", "80") + path;
    }

    private static void send(int method, String url, String uat, JSONObject body,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The anonymous request overrides the headers, content type and body, so every call shares
        // the same handling.
        IACEApp.getInstance().addToRequestQueue(new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The "uat" header goes out only with a token; version-1 commands pass null and
                // are sent without it.
                if (uat != null)
                    headers.put("uat", uat);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null body, as for the state GET, sends nothing; otherwise the JSON text is
                // sent as UTF-8 bytes.
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }
        });
    }

    /** Command with the user access token (library version 2 and up). */
    public static void sendV2Command(String host, String uat, JSONObject cmd,
                                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, url(host, "/v2/command"), uat, cmd, listener, errorListener);
    }

    public static void sendV1Command(String host, JSONObject cmd,
                                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Version-1 command: the same POST, to /command, with no token header.
        send(Request.Method.POST, url(host, "/command"), null, cmd, listener, errorListener);
    }

    /** Gives the device the home Wi-Fi, {"ssid","password"}; it then leaves its access point to join it. */
    public static void sendWifiConfig(String host, String uat, String ssid, String password,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Map<String, String> wifi = new HashMap<>();
        wifi.put("ssid", ssid);
        wifi.put("password", password);
        // The map becomes the body {"ssid":..,"password":..}.
        send(Request.Method.POST, url(host, "/wifi"), uat, new JSONObject(wifi), listener, errorListener);
    }

    /** Answers {"state":{...},"ts":...}. */
    public static void fetchLocalState(String host, String uat,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A GET with no body; the state comes back as the response text.
        send(Request.Method.GET, url(host, "/state"), uat, null, listener, errorListener);
    }
}

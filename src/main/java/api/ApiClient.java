package api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galvoza.IACEApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The cloud service's REST calls. The session goes in the "Authorization" header; a non-2xx answer
 * reaches the ErrorListener, whose networkResponse carries the server's {"message":...}.
 */
public class ApiClient {

    private static void send(int method, String path, String session, JSONObject body,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = IACEApp.setting("cloud.url", "http://127.0.0.1:8080/api") + path;
        IACEApp.getInstance().addToRequestQueue(new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return session == null ? Collections.emptyMap() : Collections.singletonMap("Authorization", session);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }
        });
    }

    private static JSONObject name(String name) {
        return new JSONObject(Collections.singletonMap("name", name));
    }

    public static void syncAll(String session, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "/sync", session, null, listener, errorListener);
    }

    public static void sendCloudCommand(String session, String udid, JSONObject cmd,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "/things/" + udid + "/command", session, cmd, listener, errorListener);
    }

    public static void fetchState(String udid, String session, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        send(Request.Method.GET, "/things/" + udid + "/state", session, null, listener, errorListener);
    }

    public static void updateThingName(String session, String udid, String name,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.PUT, "/things/" + udid + "/name", session, name(name), listener, errorListener);
    }

    public static void updateComponentName(String session, String udid, String component, String name,
                                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.PUT, "/things/" + udid + "/components/" + component + "/name", session, name(name),
                listener, errorListener);
    }
}

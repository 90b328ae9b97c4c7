/*
 * Extends Volley's StringRequest so a cloud call can carry its own headers and a JSON body while
 * the response still arrives as a string. ApiClient builds it through the constructor; create adds
 * an "App-Id" header and never sends a body.
 */
package api;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A cloud request: the session in the "Authorization" header, an optional JSON body. */
public class ApiRequest extends StringRequest {

    private final Map<String, String> headers = new HashMap<>();
    private final JSONObject body;

    ApiRequest(int method, String url, String session, JSONObject body, Response.Listener<String> listener,
               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // A null session leaves the map empty, so an unauthenticated call sends no Authorization
        // header.
        if (session != null) headers.put("Authorization", session);
        this.body = body;
    }

    public static ApiRequest create(int method, String url, String appId, String session,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
        ApiRequest request = new ApiRequest(method, url, session, null, listener, errorListener);
        request.headers.put("App-Id", appId);
        return request;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // Reported for every request, including the ones that have no body.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body returns null, which Volley treats as no request body; otherwise the JSON
        // text is sent encoded as UTF-8.
        return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    }
}

/*
 * Builds the cloud calls as a path plus an optional JSON body and hands them to the app's Volley
 * request queue; nothing here blocks or returns a value. Results arrive as the raw response string
 * on the Listener and failures on the ErrorListener. Each public method fixes an HTTP method, a
 * path and a body shape. send joins the path to the configured base URL and wraps it in an
 * ApiRequest, which adds the Authorization header only for a non-null session, so the calls made
 * before login carry none.
 */
package api;

import static com.android.volley.Request.Method.DELETE;
import static com.android.volley.Request.Method.GET;
import static com.android.volley.Request.Method.POST;
import static com.android.volley.Request.Method.PUT;

import android.net.Uri;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.galvoza.IACEApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud service's REST calls. The session goes in the "Authorization" header; a non-2xx answer
 * reaches the ErrorListener, whose networkResponse carries the server's {"message":...,"code":...}.
 */
public class ApiClient {

    private static void send(int method, String path, String session, JSONObject body,
                             Listener<String> listener, ErrorListener errorListener) {
        // Every path passed in begins with "/" and is appended unchanged to the value
        // IACEApp.setting returns for "cloud.url".
        String url = IACEApp.setting("cloud.url", "http://127.0.0.1:8080/api") + path;
        IACEApp.getInstance().addToRequestQueue(new ApiRequest(method, url, session, body, listener, errorListener));
    }

    /** A JSON object from key, value pairs. */
    private static JSONObject body(Object... keyValues) {
        // Takes alternating key and value arguments: an odd count makes keyValues[i + 1] run past
        // the end, and a non-String key fails the cast. The LinkedHashMap keeps the pairs in call
        // order, e.g. body("name", "Hall", "type", "bed") gives name then type.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return new JSONObject(map);
    }

    // Account

    public static void login(String type, String id, JSONObject body, Listener<String> l, ErrorListener e) {
        // Only the id goes through Uri.encode, so an id such as "+91 98" travels as "%2B91%2098",
        // while type is inserted as given. The session is null, so no Authorization header is
        // sent.
        send(POST, "/auth/login/" + type + "/" + Uri.encode(id), null, body, l, e);
    }

    /** body: {"name","password","fcm_id"}; answers as login does. */
    public static void signUp(String type, String id, JSONObject body, Listener<String> l, ErrorListener e) {
        send(POST, "/auth/signup/" + type + "/" + Uri.encode(id), null, body, l, e);
    }

    public static void requestOtp(String purpose, String type, String id, Listener<String> l, ErrorListener e) {
        // Sends no body; purpose, type and the encoded id all travel in the path.
        send(POST, "/auth/otp/" + purpose + "/" + type + "/" + Uri.encode(id), null, null, l, e);
    }

    /** body: {"otp","password"}. */
    public static void updatePassword(String type, String id, JSONObject body, Listener<String> l, ErrorListener e) {
        send(PUT, "/auth/password/" + type + "/" + Uri.encode(id), null, body, l, e);
    }

    public static void requestPasswordOtp(String session, String type, String id, Listener<String> l,
                                          ErrorListener e) throws JSONException {
        // Unlike requestOtp this call is authenticated and sends type and id in the body rather
        // than the path. JSONObject.put declares JSONException, which is why this method declares
        // it too.
        send(POST, "/user/otp", session, new JSONObject().put("type", type).put("id", id), l, e);
    }

    public static void logout(String session, Listener<String> l, ErrorListener e) {
        send(POST, "/auth/logout", session, null, l, e);
    }

    public static void deleteAccount(String session, Listener<String> l, ErrorListener e) {
        send(DELETE, "/user", session, null, l, e);
    }

    public static void fetchProfile(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/user", session, null, l, e);
    }

    public static void updateUserName(String session, String name, Listener<String> l, ErrorListener e) throws JSONException {
        send(PUT, "/user/name", session, new JSONObject().put("name", name), l, e);
    }

    public static void fetchLocation(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/user/location", session, null, l, e);
    }

    public static void fetchUnreadCount(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/user/notifications/unread", session, null, l, e);
    }

    public static void fetchNotifications(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/user/notifications", session, null, l, e);
    }

    public static void markNotificationsRead(String session, Listener<String> l, ErrorListener e) {
        send(PUT, "/user/notifications/read", session, null, l, e);
    }

    public static void requestCallback(String session, String phone, Listener<String> l, ErrorListener e) {
        // Built with body(), so unlike updateUserName it throws no checked exception.
        send(POST, "/user/callback", session, body("phone", phone), l, e);
    }

    public static void getAboutLinks(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/links/about", session, null, l, e);
    }

    public static void getAlexaLinks(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/links/alexa", session, null, l, e);
    }

    /** url: the user lookup with its auth_id and type query. */
    public static void checkUser(String url, String session, Listener<String> l, ErrorListener e) {
        // Bypasses send, so url is used exactly as given without the configured base URL; the
        // caller passes the full address with its query.
        IACEApp.getInstance().addToRequestQueue(new ApiRequest(GET, url, session, null, l, e));
    }

    // Things

    public static void syncAll(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/sync", session, null, l, e);
    }

    public static void sendCloudCommand(String session, String udid, JSONObject cmd, Listener<String> l, ErrorListener e) {
        // cmd is sent unchanged as the body; udid goes into the path without encoding.
        send(POST, "/things/" + udid + "/command", session, cmd, l, e);
    }

    /**
     * The argument order is udid then session, the reverse of fetchThing.
     */
    public static void fetchState(String udid, String session, Listener<String> l, ErrorListener e) {
        send(GET, "/things/" + udid + "/state", session, null, l, e);
    }

    public static void fetchThing(String session, String udid, Listener<String> l, ErrorListener e) {
        send(GET, "/things/" + udid, session, null, l, e);
    }

    public static void updateThingName(String session, String udid, String name, Listener<String> l, ErrorListener e) {
        send(PUT, "/things/" + udid + "/name", session, body("name", name), l, e);
    }

    public static void updateComponentName(String session, String udid, String component, String name,
                                           Listener<String> l, ErrorListener e) {
        send(PUT, "/things/" + udid + "/components/" + component + "/name", session, body("name", name), l, e);
    }

    /** params: {"udid","key","value"}: one entry of the thing's config. */
    public static void updateThingProperty(String session, JSONObject params, Listener<String> l, ErrorListener e) {
        // The path's udid is read from params with optString, and the whole params object, udid
        // included, is sent as the body.
        send(PUT, "/things/" + params.optString("udid") + "/config", session, params, l, e);
    }

    /** priority 1 shares as admin, 0 as a normal user. */
    public static void shareDevice(long userId, String udid, String session, int priority, Listener<String> l,
                                   ErrorListener e) {
        // The session is the third argument here; the body carries user_id as a long and priority
        // as an int.
        send(POST, "/things/" + udid + "/share", session, body("user_id", userId, "priority", priority), l, e);
    }

    public static void removeSharedThing(String session, String udid, Listener<String> l, ErrorListener e) {
        send(DELETE, "/things/" + udid + "/share", session, null, l, e);
    }

    /** Unmaps the thing from its users; unless forced, the cloud also tells the device to reset. */
    public static void resetThing(String session, String udid, boolean forced, Listener<String> l, ErrorListener e) {
        // forced is sent as a JSON boolean in the body.
        send(POST, "/things/" + udid + "/reset", session, body("forced", forced), l, e);
    }

    public static void bindDevice(String session, String udid, String uat, String roomId, String name, String modelId,
                                  Listener<String> l, ErrorListener e) {
        send(POST, "/things/" + udid + "/bind", session,
                body("uat", uat, "room_id", roomId, "name", name, "model_id", modelId), l, e);
    }

    public static void getDeviceConfig(String session, String udid, String model, Listener<String> l, ErrorListener e) {
        // The model name is encoded into the query, so "AC 1" is sent as name=AC%201.
        send(GET, "/things/" + udid + "/model?name=" + Uri.encode(model), session, null, l, e);
    }

    public static void fetchDeviceInfo(String session, String udid, Listener<String> l, ErrorListener e) {
        send(GET, "/devices/" + udid, session, null, l, e);
    }

    public static void findDeviceByMac(String session, String mac, String ssid, Listener<String> l, ErrorListener e) {
        send(POST, "/devices/claim", session, body("mac", mac, "ssid", ssid), l, e);
    }

    public static void fetchInstructions(String session, String type, String subType, String locale, String mode,
                                         Listener<String> l, ErrorListener e) {
        // type is placed in the path as given, while each of the three query values is encoded.
        send(GET, "/instructions/" + type + "?sub_type=" + Uri.encode(subType) + "&locale=" + Uri.encode(locale)
                + "&mode=" + Uri.encode(mode), session, null, l, e);
    }

    public static void getSchedules(String session, String udid, Listener<String> l, ErrorListener e) {
        send(GET, "/things/" + udid + "/schedules", session, null, l, e);
    }

    /** schedule: with its "udid", and its "sid" when it exists. */
    public static void saveSchedule(String session, JSONObject schedule, Listener<String> l, ErrorListener e) {
        send(POST, "/schedules", session, schedule, l, e);
    }

    public static void deleteSchedule(String session, String id, Listener<String> l, ErrorListener e) {
        send(DELETE, "/schedules/" + id, session, null, l, e);
    }

    // Rooms, groups, meshes

    public static void createRoom(String session, String name, String type, Listener<String> l, ErrorListener e) {
        send(POST, "/rooms", session, body("name", name, "type", type), l, e);
    }

    public static void renameRoom(String session, String roomId, String name, Listener<String> l, ErrorListener e)
            throws JSONException {
        send(PUT, "/rooms/" + roomId + "/name", session, new JSONObject().put("name", name), l, e);
    }

    public static void deleteRoom(String session, String roomId, Listener<String> l, ErrorListener e) {
        send(DELETE, "/rooms/" + roomId, session, null, l, e);
    }

    public static void addDevicesToRoom(String session, List<String> udids, String roomId, Listener<String> l,
                                        ErrorListener e) {
        // The udid list is wrapped in a JSONArray under "udids", e.g. ["a1","b2"].
        send(PUT, "/rooms/" + roomId + "/things", session, body("udids", new JSONArray(udids)), l, e);
    }

    public static void fetchGroups(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/groups", session, null, l, e);
    }

    public static void createGroup(String session, String name, JSONArray udids, Listener<String> l, ErrorListener e) {
        send(POST, "/groups", session, body("name", name, "udids", udids), l, e);
    }

    public static void updateGroup(String session, String groupId, String name, JSONArray udids, Listener<String> l,
                                   ErrorListener e) {
        send(PUT, "/groups/" + groupId, session, body("name", name, "udids", udids), l, e);
    }

    public static void deleteGroup(String session, String groupId, Listener<String> l, ErrorListener e) {
        send(DELETE, "/groups/" + groupId, session, null, l, e);
    }

    /** relay: the cloud also applies the state to the group's devices and relays it over MQTT. */
    public static void updateGroupState(String groupId, String session, JSONObject state, boolean relay,
                                        Listener<String> l, ErrorListener e) {
        // groupId comes before session here; state and relay travel together in one body object.
        send(PUT, "/groups/" + groupId + "/state", session, body("state", state, "relay", relay), l, e);
    }

    public static void fetchMeshes(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/meshes", session, null, l, e);
    }

    public static void createMesh(String session, String name, JSONArray udids, Listener<String> l, ErrorListener e) {
        send(POST, "/meshes", session, body("name", name, "udids", udids), l, e);
    }

    /** The mesh with "joined" (its devices that carry it) and "status" ("pending" or "ready"). */
    public static void fetchMeshStatus(String session, String meshId, Listener<String> l, ErrorListener e) {
        send(GET, "/meshes/" + meshId, session, null, l, e);
    }

    // Routines

    public static void fetchRoutines(String session, Listener<String> l, ErrorListener e) {
        send(GET, "/routines", session, null, l, e);
    }

    /** Creates the routine, or edits it when it has an id. */
    public static void saveRoutine(String session, JSONObject routine, Listener<String> l, ErrorListener e) {
        send(POST, "/routines", session, routine, l, e);
    }

    public static void deleteRoutine(String session, String id, Listener<String> l, ErrorListener e) {
        send(DELETE, "/routines/" + id, session, null, l, e);
    }

    public static void runRoutine(String session, String id, Listener<String> l, ErrorListener e) {
        send(POST, "/routines/" + id + "/run", session, null, l, e);
    }

    public static void submitRoutine(String session, String id, Listener<String> l, ErrorListener e) throws JSONException {
        // Sends the same POST to /routines/{id}/run as runRoutine, with the same listeners.
        runRoutine(session, id, l, e);
    }
}

package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last known state and cloud connection of one thing, both kept as JSON text. The state holds the
 * thing's settings and its readings (metrics, "rtimer", "health" ...) side by side.
 */
@Entity
public class DeviceState {
    @PrimaryKey
    @NonNull
    public String udid = "";
    public String state;
    public String connection;
    public boolean reachable;
    public boolean local;

    public DeviceState() {
    }

    public DeviceState(String udid, JSONObject state, JSONObject connection) {
        this.udid = udid;
        setState(state != null ? state : new JSONObject());
        setConnection(connection != null ? connection : new JSONObject());
    }

    /** Empty state, not connected. */
    public static DeviceState forUdid(String udid) throws JSONException {
        return new DeviceState(udid, new JSONObject(), new JSONObject().put("connected", false).put("ts", 0));
    }

    public String getUdid() {
        return udid;
    }

    public JSONObject getState() {
        try {
            return new JSONObject(state);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    public void setState(JSONObject state) {
        this.state = state.toString();
    }

    /** Merges the keys of diff into the state and stamps it with ts; a component's object ({"d1":{"dim":70}}) key by key. */
    public void updateState(JSONObject diff, long ts) throws JSONException {
        JSONObject merged = getState();
        Iterator<String> keys = diff.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = diff.get(key);
            JSONObject old = merged.optJSONObject(key);
            if (old != null && value instanceof JSONObject) {
                for (Iterator<String> parts = ((JSONObject) value).keys(); parts.hasNext(); ) {
                    String part = parts.next();
                    old.put(part, ((JSONObject) value).get(part));
                }
                value = old;
            }
            merged.put(key, value);
        }
        merged.put("ts", ts);
        setState(merged);
    }

    public JSONObject getConnection() {
        try {
            return new JSONObject(connection);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    public void setConnection(JSONObject connection) {
        this.connection = connection.toString();
        reachable = connection.optBoolean("connected", false);
    }

    public long getConnectionTs() {
        return getConnection().optLong("ts", 0);
    }

    public void markLocal(boolean local) {
        this.local = local;
    }

    public boolean isAvailable() {
        return reachable || local;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(state);
    }

    /** The "health" flags of the state as JSON array text; null when absent. */
    public String getHealth() {
        JSONArray health = getState().optJSONArray("health");
        return health != null ? health.toString() : null;
    }
}

/*
 * Room entity for a routine that keeps its full cloud JSON in json and copies name, icon and
 * schedule into their own columns. getThings parses the "things" map once, lazily, and caches it,
 * so edits to the returned map are what toJson writes back. toJson starts from the stored JSON,
 * keeping keys this class does not model, and overwrites the modeled ones.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import routines.RoutineSchedule;

/**
 * A routine, kept as its cloud JSON: "name", "icon", "schedule" {time, days} and "things", which
 * maps each udid to the command it gets.
 */
@Entity
public class Automation {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String name;
    public String icon;
    public String schedule;
    /**
     * The complete cloud object; toJson reads it, but nothing here rewrites it.
     */
    public String json;
    @Ignore
    private Map<String, JSONObject> things;

    public Automation() {
    }

    @Ignore
    public Automation(JSONObject json) throws JSONException {
        // A missing "id" throws; name and icon default to "", and a missing schedule object
        // becomes "".
        id = json.getString("id");
        name = json.optString("name", "");
        icon = json.optString("icon", "");
        JSONObject scheduleJson = json.optJSONObject("schedule");
        schedule = scheduleJson != null ? scheduleJson.toString() : "";
        this.json = json.toString();
    }

    /** Null for a routine not yet saved in the cloud. */
    public String getId() {
        return id.isEmpty() ? null : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** Null when the routine has no schedule. */
    public RoutineSchedule getSchedule() {
        try {
            // Schedule text that is not valid JSON also gives null.
            return schedule == null || schedule.isEmpty() ? null : new RoutineSchedule(new JSONObject(schedule));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The schedule's JSON text; "" for none. */
    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public Map<String, JSONObject> getThings() {
        // Parsed only on the first call; later changes to json do not reach the cached map.
        if (things == null) {
            things = new HashMap<>();
            try {
                // A null json throws NullPointerException and a missing "things" key throws
                // JSONException; either one leaves the map empty.
                JSONObject map = new JSONObject(json).getJSONObject("things");
                for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    things.put(key, map.optJSONObject(key));
                }
            } catch (JSONException | NullPointerException e) {
                // a new routine, or one without things
            }
        }
        return things;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject out = json != null ? new JSONObject(json) : new JSONObject();
        // An empty id leaves the stored JSON's id as it was.
        if (!id.isEmpty()) out.put("id", id);
        out.put("name", name);
        out.put("icon", icon);
        // A null or empty schedule removes the key rather than writing "".
        if (schedule != null && !schedule.isEmpty()) out.put("schedule", new JSONObject(schedule));
        else out.remove("schedule");
        // Built from the cached map, so things added through getThings() appear in the output.
        out.put("things", new JSONObject(getThings()));
        return out;
    }
}

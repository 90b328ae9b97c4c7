/*
 * Stores one keyed block of settings as JSON text, with its timestamp also kept as text, as a Room
 * entity. The JSON constructor takes the {"settings": ..., "ts": ...} shape and toJson gives it
 * back in that shape. toSyncJson nests the value and timestamp under "settings" instead.
 * mergeSettings overlays remote keys onto the stored ones and takes the remote timestamp.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Entity
public class SettingsRecord {

    @PrimaryKey
    @NonNull
    public String key;

    /**
     * Private, so Room reads and writes it through getSettings and setSettings.
     */
    private String settings;

    // Public so that Room reads the text directly: getTimestamp() returns it as a number.
    public String timestamp;

    public SettingsRecord(String key, JSONObject json) {
        this.key = key;
        if (json == null) {
            json = new JSONObject();
        }
        // A missing or non-object "settings" leaves settings null, which toJson writes as an empty
        // object.
        JSONObject settingsObj = json.optJSONObject("settings");
        if (settingsObj != null) {
            this.settings = settingsObj.toString();
        }
        if (json.has("ts")) {
            // e.g. "ts": 1700 is stored as "1700"; a value that is not a number becomes "0".
            this.timestamp = String.valueOf(json.optLong("ts", 0));
        }

    }

    /**
     * No-argument constructor for Room, leaving every field null.
     */
    public SettingsRecord() {
    }

    public String getSettings() {
        return this.settings;
    }

    public JSONObject toJson() {
        JSONObject rootObject = new JSONObject();
        if (settings != null) {
            try {
                rootObject.put("settings", new JSONObject(settings));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                rootObject.put("settings", new JSONObject());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            // Always written, as 0 when no timestamp is stored.
            rootObject.put("ts", getTimestamp());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return rootObject;
    }

    public long getTimestamp() {
        if (timestamp == null
                || timestamp.isEmpty()) {
            return 0;
        }
        // Text that is not a decimal long throws NumberFormatException.
        return Long.parseLong(timestamp);
    }

    public String getTimestampText() {
        return timestamp;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toSyncJson() {
        JSONObject rootObject = new JSONObject();
        JSONObject settingsObject = new JSONObject();
        // With no settings, "settings" is an empty object and no timestamp is included.
        if (settings != null) {
            try {
                settingsObject.put("value", new JSONObject(settings));
                settingsObject.put("ts", getTimestamp());
                rootObject.put("settings", settingsObject);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                rootObject.put("settings", new JSONObject());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return rootObject;
    }

    public void mergeSettings(JSONObject remoteSettings, long remoteTimestamp) {
        try {
            JSONObject merged = settings != null ? new JSONObject(settings) : null;

            if (merged == null) {
                merged = new JSONObject();
            }

            // Remote keys replace local ones and local-only keys are kept: local {"a":1,"b":2}
            // merged with remote {"b":3} gives {"a":1,"b":3}.
            Iterator<String> keys = remoteSettings.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, remoteSettings.get(key));
            }

            setSettings(merged.toString());
            // The remote timestamp is taken as is, even when it is older than the stored one.
            this.timestamp = String.valueOf(remoteTimestamp);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}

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

/** A routine, kept as its cloud JSON; "things" maps each udid to what it does there. */
@Entity
public class Automation {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String name;
    public String json;
    @Ignore
    private Map<String, Object> things;

    public Automation() {
    }

    public Automation(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", "");
        this.json = json.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getThings() throws JSONException {
        if (things == null) {
            JSONObject map = toJson().optJSONObject("things");
            things = new HashMap<>();
            for (Iterator<String> keys = map != null ? map.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                things.put(key, map.get(key));
            }
        }
        return things;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject out = json != null ? new JSONObject(json) : new JSONObject();
        out.put("id", id);
        out.put("name", name);
        if (things != null) out.put("things", new JSONObject(things));
        return out;
    }
}

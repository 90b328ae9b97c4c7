/*
 * Room entity, stored in the table mesh_group, for a Wi-Fi mesh with its name, key and the set of
 * bridge udids parsed from cloud JSON.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A Wi-Fi mesh; its id is the mesh id the things carry. */
@Entity(tableName = "mesh_group")
public class Group {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String name;
    public String key;
    /**
     * A set, so a udid listed twice counts once; getBridges hands out this same set, so changes
     * made through it reach the entity.
     */
    public Set<String> bridges = new HashSet<>();

    public Group() {
    }

    public Group(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", "");
        key = json.optString("key", "");
        JSONArray array = json.optJSONArray("bridges");
        // A missing "bridges" array leaves the set empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            bridges.add(array.getString(i));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public Set<String> getBridges() {
        return bridges;
    }

    public void addBridge(String udid) {
        bridges.add(udid);
    }

    public void removeBridge(String udid) {
        bridges.remove(udid);
    }
}

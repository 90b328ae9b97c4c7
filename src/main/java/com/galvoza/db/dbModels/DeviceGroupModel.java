package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

/** A group of things ("location"); its members are ThingUdid links, its settings a SettingsRecord. */
@Entity
public class DeviceGroupModel {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String name;
    public String roomId;
    public String meshId;

    public DeviceGroupModel() {
    }

    public DeviceGroupModel(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.optString("name", "");
        roomId = json.optString("roomId", "");
        meshId = json.isNull("mesh_id") ? null : json.getString("mesh_id");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMeshId() {
        return meshId;
    }
}

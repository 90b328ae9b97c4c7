/*
 * Room entity for a named group of things, built from cloud JSON, with its room and mesh ids. Its
 * icon and power capability are derived from the member things, which are read from AppStorage on
 * each call.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;

import java.util.List;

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
        // isNull is true both for a missing "mesh_id" and for a JSON null, so either one gives a
        // null mesh id.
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

    public void setName(String name) {
        this.name = name;
    }

    /** The icon of its first thing; "" without things. */
    public String getIconName() {
        // Reads storage on every call; the first thing in storage order decides the icon.
        List<Device> things = AppStorage.getThingsForGroup(IACEApp.getInstance(), id);
        return things.isEmpty() ? "" : things.get(0).getIconName();
    }

    /** Whether one of its things has a power component. */
    public boolean hasPowerControl() {
        // Returns on the first match; an empty group gives false.
        for (Device thing : AppStorage.getThingsForGroup(IACEApp.getInstance(), id)) {
            if (thing.hasPowerComponent()) {
                return true;
            }
        }
        return false;
    }
}

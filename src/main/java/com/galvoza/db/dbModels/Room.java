package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

/** A room of the home; its things carry its id as roomId. */
@Entity
public class Room {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String name;
    public String type;
    public String space;

    public Room() {
    }

    public Room(String id, JSONObject json) {
        this.id = id;
        name = json.optString("name", "");
        type = json.optString("type", "");
        space = json.optString("space", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}

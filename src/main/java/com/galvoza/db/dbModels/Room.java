/*
 * Room entity for a room of the home, holding its name, type and space. Two helpers turn its type
 * into a drawable resource and a label into display text.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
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

    @Ignore
    public Room(String id, String name) {
        this.id = id;
        this.name = name;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    /** The drawable ic_room_<type>, or the plain location icon. */
    public int getIconId() {
        android.content.Context context = com.galvoza.IACEApp.getInstance();
        // getIdentifier returns 0 when no drawable matches, e.g. type "garage" without
        // ic_room_garage, and 0 selects the fallback; a null type looks up "ic_room_null".
        int icon = context.getResources().getIdentifier("ic_room_" + type, "drawable", context.getPackageName());
        return icon != 0 ? icon : com.rrkabel.smart.R.drawable.ic_location_outline;
    }

    /** A name or label for display: "living_room" gives "Living Room". */
    public static String displayName(String label) {
        StringBuilder out = new StringBuilder();
        // Splits on runs of underscores and whitespace, so "  kids__room " gives "kids" and
        // "room".
        for (String word : label.trim().split("[_\\s]+")) {
            // A leading separator yields an empty first word, which is skipped here; an empty
            // label gives "".
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // Only the first letter is raised and the rest keeps its case, so "tv_ROOM" gives "Tv
            // ROOM".
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}

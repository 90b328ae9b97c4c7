/*
 * Holds one schedule's id, enabled flag and time for a given thing, and converts it to JSON. The
 * id and flag play no part in equals or hashCode, so a saved copy and an unsaved copy at the same
 * time match in sets and lookups.
 */
package db;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One daily schedule of a thing: {"sid", "udid", "enabled", "hour", "minute"}. sid 0 means not
 * saved yet. Two schedules of a thing at the same time are equal.
 */
public class ThingSchedule {
    private final String thingId;
    private long id;
    private boolean enabled;
    private int hour;
    private int minute;

    public ThingSchedule(String thingId, JSONObject json) throws JSONException {
        this.thingId = thingId;
        // sid and enabled are required, and getLong and getBoolean throw JSONException when either
        // is missing. hour and minute default to 0.
        id = json.getLong("sid");
        enabled = json.getBoolean("enabled");
        hour = json.optInt("hour");
        minute = json.optInt("minute");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Values are stored as given, with no range check.
     */
    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public JSONObject toJson() throws JSONException {
        // The thing id is written as "udid", although the constructor takes it as a parameter
        // rather than from the JSON.
        return new JSONObject().put("sid", id).put("udid", thingId).put("enabled", enabled)
                .put("hour", hour).put("minute", minute);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThingSchedule))
            return false;
        ThingSchedule other = (ThingSchedule) o;
        return thingId.equals(other.thingId) && hour == other.hour && minute == other.minute;
    }

    @Override
    public int hashCode() {
        return Objects.hash(thingId, hour, minute);
    }
}

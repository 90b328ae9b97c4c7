/*
 * Holds a schedule in memory, reads it from JSON and writes it back through toJson. The days stay
 * free of duplicates whether they come from JSON or from addDay.
 */
package routines;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A routine's weekly schedule: the UTC time "HHmm" and the days it runs on (0 = Monday .. 6 =
 * Sunday). JSON form: {"time":"HHmm","days":[...]}.
 */
public class RoutineSchedule {
    private String time = "";
    private final List<Integer> days = new ArrayList<>();

    public RoutineSchedule() {
    }

    public RoutineSchedule(JSONObject json) throws JSONException {
        time = json.optString("time", "");
        JSONArray array = json.optJSONArray("days");
        // A missing "days" array leaves the days empty, and a non-integer entry throws
        // JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            addDay(array.getInt(i));
        }
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<Integer> getDays() {
        return days;
    }

    public void addDay(int day) {
        // Duplicates are ignored, so [1,1,3] in the JSON becomes [1,3].
        if (!days.contains(day)) days.add(day);
    }

    public void removeDay(int day) {
        // Integer.valueOf makes this remove the day value rather than the element at that index:
        // removeDay(0) drops Monday.
        days.remove(Integer.valueOf(day));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("time", time).put("days", new JSONArray(days));
    }
}

package weather;

import org.json.JSONObject;

/** The user's weather preferences as stored under "weather_pref". */
public class WeatherInfo {
    public final JSONObject json;

    public WeatherInfo(JSONObject json) {
        this.json = json;
    }
}

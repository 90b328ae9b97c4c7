/*
 * Sorts a device's function config into typed slots once, in the constructor, and then reads live
 * values from a device state through those slots. Each config entry is a JSON object whose "type"
 * picks where it goes: mode, extra, optional and scene fill single fields, timer, toggle and
 * metric append to lists, and any other type lands in the functions map under the type name. The
 * getters above ConfigState answer from the config alone. parseState wraps a state JSON in a
 * ConfigState, an inner class that uses the outer slots to know which state key holds each value.
 * The scenes map starts empty and is filled by callers through getScenes.
 */
package ac.dashboard;

import com.galvoza.db.dbModels.DeviceState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import z9.ExtraFunction;
import z9.MetricItem;
import z9.ModeConfig;
import z9.OptionalFunction;
import z9.SceneControllerInfo;
import z9.TimerItem;
import z9.ToggleConfig;

/**
 * The AC functions of a thing config ({key: {"type": ...}}): temperature, fanSpeed, mode, timer,
 * toggle, metric, scene, filter, lock, fault, extra and optional entries.
 */
public class AcState {

    /** A single-key function: its key and its config ("values" range {min, max}, "labels"). */
    public static class Function {
        private final String key;
        private final JSONObject config;

        Function(String key, JSONObject config) {
            this.key = key;
            this.config = config;
        }

        public String getKey() {
            return key;
        }

        /**
         * Uses getJSONObject, so an entry without a "values" object throws JSONException instead
         * of returning null; getMinSpeed and getMaxSpeed read the same object with optJSONObject
         * to avoid that.
         */
        public JSONObject getRange() throws JSONException {
            return config.getJSONObject("values");
        }

        /**
         * Returns the whole entry, so callers read "labels" and "values" from it directly.
         */
        public JSONObject getOptions() {
            return config;
        }
    }

    /**
     * Keyed by the entry's type, not its config key, so a second entry of the same type replaces
     * the first; the lookups below use the fixed types "temperature", "fanSpeed", "filter", "lock"
     * and "fault".
     */
    private final Map<String, Function> functions = new LinkedHashMap<>();
    /**
     * Nothing in this class adds to it; callers fill the map returned by getScenes.
     */
    private final Map<String, FunctionItem> scenes = new LinkedHashMap<>();
    private final List<TimerItem> timers = new ArrayList<>();
    private final List<ToggleConfig> toggles = new ArrayList<>();
    private final List<MetricItem> metrics = new ArrayList<>();
    /**
     * Replaced only when a scene entry has a "labels" object; otherwise it stays an empty object.
     */
    private JSONObject sceneNames = new JSONObject();
    private ModeConfig modeFunction;
    private SceneControllerInfo sceneController;
    private ExtraFunction extraFunction;
    private OptionalFunction optionalFunction;
    /**
     * Config key of the metric labelled as room temperature; it stays null when no metric has that
     * label, and getRoomTemperature then throws.
     */
    private String roomTemperatureKey;

    /**
     * Walks every top-level key in the order config.keys() yields them and skips values that are
     * not JSON objects. For mode, extra, optional and scene, a later entry of that type overwrites
     * the field set by an earlier one.
     */
    public AcState(JSONObject config, DeviceState state) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = config.optJSONObject(key);
            if (entry == null) continue;
            // An entry with no "type" reaches the default branch, the same as an unknown type.
            String type = entry.optString("type");
            switch (type) {
                case "mode": modeFunction = new ModeConfig(key, entry); break;
                case "timer": timers.add(new TimerItem(key, entry)); break;
                case "toggle": toggles.add(new ToggleConfig(key, entry)); break;
                case "extra": extraFunction = new ExtraFunction(key, entry); break;
                case "optional": optionalFunction = new OptionalFunction(key, entry); break;
                case "metric":
                    metrics.add(new MetricItem(key, entry));
                    // Compared case-insensitively, so a label "Room Temperature" also marks this
                    // metric as the room reading; if several metrics match, the last one read
                    // wins.
                    if (entry.optString("label").equalsIgnoreCase("room temperature")) roomTemperatureKey = key;
                    break;
                case "scene":
                    sceneController = new SceneControllerInfo(key, entry);
                    JSONObject labels = entry.optJSONObject("labels");
                    if (labels != null) sceneNames = labels;
                    break;
                default: functions.put(type, new Function(key, entry));
            }
        }
    }

    public Function getTemperatureFunction() {
        return functions.get("temperature");
    }

    public Function getSpeedFunction() {
        return functions.get("fanSpeed");
    }

    public Function getFilterFunction() {
        return functions.get("filter");
    }

    public Function getLockFunction() {
        return functions.get("lock");
    }

    public boolean hasSpeed() {
        return getSpeedFunction() != null;
    }

    /**
     * True only when the fan-speed entry carries "labels"; check it before
     * ConfigState.getSpeedLabel, which reads the speed entry without a null check.
     */
    public boolean hasSpeedLabel() {
        return hasSpeed() && getSpeedFunction().getOptions().has("labels");
    }

    /**
     * A speed entry with {"min":1,"max":5} gives the range 1 to 5. With no speed entry, no
     * "values" object or no "min", the minimum is 0.
     */
    public int getMinSpeed() {
        JSONObject range = hasSpeed() ? getSpeedFunction().getOptions().optJSONObject("values") : null;
        return range == null ? 0 : range.optInt("min", 0);
    }

    /**
     * Falls back to 3 in each case where getMinSpeed falls back to 0, so a config without a fan
     * speed reports the range 0 to 3.
     */
    public int getMaxSpeed() {
        JSONObject range = hasSpeed() ? getSpeedFunction().getOptions().optJSONObject("values") : null;
        return range == null ? 3 : range.optInt("max", 3);
    }

    public boolean hasModes() {
        return modeFunction != null;
    }

    public ModeConfig getModeFunction() {
        return modeFunction;
    }

    public boolean hasTimers() {
        return !timers.isEmpty();
    }

    public List<TimerItem> getTimers() {
        return timers;
    }

    public List<ToggleConfig> getToggleConfigs() {
        return toggles;
    }

    public List<MetricItem> getMetrics() {
        return metrics;
    }

    public boolean hasScenes() {
        return sceneController != null;
    }

    public SceneControllerInfo getSceneController() {
        return sceneController;
    }

    /** Scene key to scene name. */
    public JSONObject getSceneNames() {
        return sceneNames;
    }

    /** Scene key to scene, filled by AcDashboardFragment from the device's "scene" settings. */
    public Map<String, FunctionItem> getScenes() {
        return scenes;
    }

    public ExtraFunction getExtraFunction() {
        return extraFunction;
    }

    public OptionalFunction getOptionalFunction() {
        return optionalFunction;
    }

    /**
     * A null state becomes an empty object. The int and boolean readers then return 0 or false,
     * getSceneKey returns "0" and getFaultCode returns "", while getRoomTemperature throws.
     */
    public ConfigState parseState(DeviceState state) {
        return new ConfigState(state == null ? new JSONObject() : state.getState());
    }

    /** The device state read through the config's keys. */
    public class ConfigState {
        private final JSONObject state;

        ConfigState(JSONObject state) {
            this.state = state;
        }

        /**
         * A missing function and a missing or non-numeric state value both read as 0, so a real 0
         * cannot be told apart from an absent value.
         */
        private int valueOf(Function function) {
            return function == null ? 0 : state.optInt(function.getKey(), 0);
        }

        /** The active scene ("0" = none): {"scene":{"value":key}} or a plain "scene" value. */
        public String getSceneKey() {
            // {"scene":{"value":"2"}} gives "2", {"scene":"3"} gives "3", and a state without
            // "scene" gives "0".
            JSONObject scene = state.optJSONObject("scene");
            return scene != null ? scene.optString("value", "0") : state.optString("scene", "0");
        }

        /**
         * Only the exact value 1 counts as on; 0, 2 or a missing "pow" all read as off.
         */
        public boolean isPowerOn() {
            return state.optInt("pow", 0) == 1;
        }

        public int getTemperature() {
            return valueOf(getTemperatureFunction());
        }

        public int getSpeed() {
            return valueOf(getSpeedFunction());
        }

        /**
         * Looks up the label whose key is the current speed as a string, e.g. speed 2 reads
         * labels["2"]; a missing label gives "".
         */
        public CharSequence getSpeedLabel() {
            JSONObject labels = getSpeedFunction().getOptions().optJSONObject("labels");
            return labels == null ? "" : labels.optString(String.valueOf(getSpeed()), "");
        }

        public int getMode() {
            return modeFunction == null ? 0 : state.optInt(modeFunction.getKey(), 0);
        }

        /**
         * Reads any state key by name with 0 as the default; the name is expected to be a timer's
         * config key.
         */
        public int getTimer(String name) {
            return state.optInt(name, 0);
        }

        public int getValue(String name) {
            return state.optInt(name, 0);
        }

        public boolean isSwingOn() {
            return state.optInt("swing", 0) == 1;
        }

        public boolean isCaondaOn() {
            return state.optInt("caonda", 0) == 1;
        }

        /**
         * Unlike the other readers this one throws, both when no room-temperature metric exists
         * and when the state lacks its key, because getInt has no default.
         */
        public int getRoomTemperature() throws JSONException {
            if (roomTemperatureKey == null) throw new JSONException("no room temperature metric");
            return state.getInt(roomTemperatureKey);
        }

        public int getFilterAlert() {
            return valueOf(getFilterFunction());
        }

        public int getLockState() {
            return valueOf(getLockFunction());
        }

        public String getFaultCode() {
            Function fault = functions.get("fault");
            String code = fault == null ? "" : state.optString(fault.getKey(), "");
            // A code of "0" means no fault and is mapped to "", the same result as a config
            // without a fault function; any other string, such as "E4", is returned unchanged.
            return code.equals("0") ? "" : code;
        }

        public int getOptionalFunctionValue() {
            // Reads the state under the optional function's getName() rather than getKey(), unlike
            // the other readers.
            return optionalFunction == null ? 0 : state.optInt(optionalFunction.getName(), 0);
        }
    }
}

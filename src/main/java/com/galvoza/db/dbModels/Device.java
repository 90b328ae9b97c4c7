/*
 * Models one stored thing as a Room entity, filled either from a server JSON object or from a bare
 * udid, and carries the numeric type code that most helpers switch on. Config, user config and
 * settings are kept as JSON text and parsed on each read, falling back to an empty object on
 * failure. Static tables map type codes to names, labels, icon names and groupable types, and the
 * DeviceType enum pairs a type with a sub-type label. Live state is attached through the
 * non-persisted controller field and read by isOnline.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;

@Entity
public class Device {

    /**
     * getCompatibleTypes returns this same array object, not a copy, for every light type.
     */
    public static final int[] lightTypes = {1, 8, 9, 19, 101};
    /**
     * getCompatibleTypes returns this array as is for types 10, 16 and 17.
     */
    public static final int[] switchTypes = {10, 16, 17};
    @PrimaryKey
    @NonNull
    public final String udid;
    public String hardwareId;
    public int type;
    public String ssid;
    public String password;
    public String firmware;
    public String libraryVersion;
    public String ccVersion;
    public String modelId;
    public String model;
    public String userConfig;
    public String userAccessToken;
    public String name;
    public String meshId;
    public String config;
    public String configVersion;
    public String internetSsid;
    public String roomId;
    public boolean otaSupported;
    public boolean admin;
    public boolean primaryUser;
    public boolean virtual;
    public boolean groupTopicSupported;
    public boolean groupUdpBroadcastSupported;
    public boolean bridge;
    public boolean meshSupported;
    public boolean apHidden;
    // Per-thing settings ("settings": scenes, level-"A" advanced settings) as JSON text
    public String settings;
    public boolean group;
    public boolean pluggedIn;
    public boolean connectionModeLocked;
    public boolean wifiEditLocked;
    public boolean wifiEditDisabled;

    @Ignore
    public DeviceState controller;

    /**
     * The JSON constructor sets this to 0.
     */
    public long lastSeenTime;

    public Device(String udid) {
        this.udid = udid;
    }

    // Guesses the device type from a name, checking more specific keywords first.
    public static int getTypeFromName(String name) {
        if (name == null) {
            return -1;
        }

        // Matching is by substring on the lower-cased name, and the first matching branch wins. So
        // "Smart LedStrip" gives 19 because "ledstrip" is tested before "led", and "Doorbell"
        // gives 25 before the plain "door" test. Names that match nothing give -1, as null does.
        String lower = name.toLowerCase();
        if (lower.contains("ledstrip")) {
            return 19;
        } else if (lower.contains("led")) {
            return 1;
        } else if (lower.contains("cooler")) {
            return 2;
        } else if (lower.contains("ac") || lower.contains("air conditioner")) {
            return 4;
        } else if (lower.contains("fan")) {
            return 5;
        } else if (lower.contains("plug")) {
            return 6;
        } else if (lower.contains("downlight")) {
            return 8;
        } else if (lower.contains("tubelight") || lower.contains("batten")) {
            return 9;
        } else if (lower.contains("switchset") || lower.contains("switch set") || lower.contains("switch")) {
            return 10;
        } else if (lower.contains("brivitix")) {
            return 12;
        } else if (lower.contains("chimney")) {
            return 11;
        } else if (lower.contains("battery")) {
            return 15;
        } else if (lower.contains("geyser") || lower.contains("gysr")) {
            return 13;
        } else if (lower.contains("doorlock")) {
            return 23;
        } else if (lower.contains("doorbell")) {
            return 25;
        } else if (lower.contains("door")) {
            return 18;
        } else if (lower.contains("curtain")) {
            return 20;
        } else if (lower.contains("magic") || lower.contains("mgc")) {
            return 101;
        } else if (lower.contains("heater")) {
            return 21;
        } else if (lower.contains("dim")) {
            return 10;
        } else if (lower.contains("blaster")) {
            return 99;
        } else if (lower.contains("scene")) {
            return 26;
        } else if (lower.contains("air") || lower.contains("apm") || lower.contains("apure")) {
            return 7;
        } else if (lower.contains("water") || lower.contains("ro") || lower.startsWith("uc")) {
            return 24;
        } else if (lower.contains("frz")) {
            return 27;
        } else if (lower.contains("inverter") || lower.contains("inv")) {
            return 3;
        }
        return -1;
    }

    public String getUdid() {
        return udid;
    }

    public String getUserAccessToken() {
        return this.userAccessToken;
    }

    public JSONObject getUserConfigJson() {
        try {
            // Empty or malformed text gives an empty object instead of an exception.
            return new JSONObject(this.userConfig);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getInternetSsid() {
        return this.internetSsid;
    }

    /**
     * Walks the top-level keys of the config, treating each value as a component object, and
     * reports whether any has type "power". The first value that is not an object stops the walk,
     * so the result is false unless a power component came before it.
     */
    public boolean hasPowerComponent() {
        JSONObject config = getConfigJson();

        if (config == null) {
            return false;
        }

        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                ComponentInfo component = new ComponentInfo(key, config.getJSONObject(key));
                if (component.getType().equalsIgnoreCase("power")) {
                    return true;
                }
            } catch (JSONException e) {
                break;
            }
        }

        return false;
    }

    public boolean hasNetworkInfo() {
        // Virtual things count as having network info without an SSID check; the JSON constructor
        // also gives them "the_matrix".
        if (virtual) {
            return true;
        }

        return !(internetSsid == null || internetSsid.isEmpty());
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isBridge() {
        return bridge;
    }

    public boolean isGroupUdpBroadcastSupported() {
        return groupUdpBroadcastSupported;
    }

    public boolean isGroupTopicSupported() {
        return groupTopicSupported;
    }

    /**
     * Like hasPowerComponent, except the first power component found decides: true only when its
     * value is "master", ignoring case.
     */
    public boolean isMasterPowered() {
        JSONObject config = getConfigJson();

        if (config == null) {
            return false;
        }

        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                ComponentInfo componentInfo = new ComponentInfo(key, config.getJSONObject(key));
                if (componentInfo.getType().equalsIgnoreCase("power")) {
                    return componentInfo.getValue().equalsIgnoreCase("master");
                }
            } catch (JSONException e) {
                break;
            }
        }

        return false;
    }

    public boolean isMeshSupported() {
        return meshSupported;
    }

    public boolean isOtaSupported() {
        return otaSupported;
    }

    public boolean hasMeshId() {
        // Mesh support alone is not enough; a non-empty mesh id must also be set.
        return meshSupported && meshId != null && !meshId.isEmpty();
    }

    public boolean isPrimaryUser() {
        return this.primaryUser;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setGroupUdpBroadcastSupported(boolean groupUdpBroadcastSupported) {
        this.groupUdpBroadcastSupported = groupUdpBroadcastSupported;
    }

    public void setGroupTopicSupported(boolean groupTopicSupported) {
        this.groupTopicSupported = groupTopicSupported;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    // Device types that are excluded from direct control.
    public boolean isControllable() {
        // By the names in getTypeName, these are the IR remote, door sensor, geyser, chimney,
        // water purifier, scene controller, air purifier, curtain and inverter, plus 27 (Freezer
        // in DeviceType). Every other code, unknown ones included, counts as controllable.
        return type != 99
                && type != 18
                && type != 13
                && type != 11
                && type != 24
                && type != 26
                && type != 7
                && type != 27
                && type != 20
                && type != 3;
    }

    public void setOtaSupported(boolean ota) {
        otaSupported = ota;
    }

    // Device types that cannot be placed in a room.
    public boolean supportsRooms() {
        // Excludes the door sensor, water purifier, scene controller, door bell, air purifier, 27
        // and inverter; every other code, unknown ones included, can be placed in a room.
        return type != 18
                && type != 24
                && type != 26
                && type != 25
                && type != 7
                && type != 27
                && type != 3;
    }

    public void setPrimaryUser(boolean primaryUser) {
        this.primaryUser = primaryUser;
    }

    // Hardware id with its first byte increased by two.
    public String getProvisioningHardwareId() {
        // e.g. "A0B1C2D3E4F5": "A0" reads as 160, plus 2 is 162, formatted as "a2" then
        // upper-cased to "A2", giving "A2B1C2D3E4F5". The rest of the id keeps its own case, and
        // hardwareId needs at least two hex characters.
        int macPrefix = Integer.parseInt(hardwareId.substring(0, 2), 16) + 2;

        return String.format("%02x", macPrefix).toUpperCase() + hardwareId.substring(2);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setController(DeviceState controller) {
        this.controller = controller;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * A null config is ignored and the current text is kept.
     */
    public void setConfigFromJson(JSONObject config) {
        if (config != null) {
            setConfig(config.toString());
        }
    }

    public String getCcVersion() {
        return ccVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public String getDisplayName() {
        // e.g. an empty name, model "Plug" and udid "12345678" give "Plug-1234".
        return name != null && !name.isEmpty() ? name : getModelName() + "-" + udid.substring(0, 4);
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFirmware() {
        return this.firmware;
    }

    public void setUserAccessToken(String userAccessToken) {
        this.userAccessToken = userAccessToken;
    }

    public String getHardwareId() {
        return this.hardwareId;
    }

    public void setUserConfig(String userConfig) {
        this.userConfig = userConfig;
    }

    // Common power state of all components, or -1 when unknown or mixed.
    public int resolvePowerState(JSONObject powerState) {
        // Only things whose first power component is "master" are resolved; all others give -1 at
        // once.
        if (!isMasterPowered()) {
            return -1;
        }

        try {
            // Unlike isMasterPowered, which walks the top-level keys, this reads a "components"
            // array of objects with "name" and "config". A missing key or a wrong type anywhere
            // throws, and the catch turns that into -1.
            JSONArray components = getConfigJson().getJSONArray("components");
            int state = -1;

            for (int i = 0; i < components.length(); i++) {
                String componentName = components.getJSONObject(i).getString("name");
                JSONObject componentConfig = components.getJSONObject(i).getJSONObject("config");

                // Only the first control of type "power" in a component is used; components
                // without one are skipped.
                String powerObjectKey = null;

                Iterator<String> componentKeys = componentConfig.keys();
                while (componentKeys.hasNext()) {
                    String key = componentKeys.next();
                    JSONObject control = componentConfig.getJSONObject(key);
                    if (control.optString("type", "").equalsIgnoreCase("power")) {
                        powerObjectKey = key;
                        break;
                    }
                }

                if (powerObjectKey != null) {
                    int tmpState;
                    // Bridges report a flat map keyed "component.control", and other things report
                    // a nested object per component. e.g. a bridge with components "c1" and "c2"
                    // whose power control is "p" reads "c1.p" and "c2.p": 1 and 1 give 1, while 1
                    // and 0 give -1.
                    if (bridge) {
                        tmpState = powerState.getInt(componentName + "." + powerObjectKey);
                    } else {
                        tmpState = powerState.getJSONObject(componentName).getInt(powerObjectKey);
                    }

                    // -1 means no state has been read yet, so the first component sets the state
                    // and each later one must agree with it.
                    if (state == -1) {
                        state = tmpState;
                    } else if (state != tmpState) {
                        return -1;
                    }
                }
            }
            // Still -1 when no component has a power control.
            return state;
        } catch (JSONException e) {
            return -1;
        }

    }

    public void setUserConfigFromJson(JSONObject userConfig) {
        setUserConfig(userConfig.toString());
    }

    public String getMeshId() {
        return this.meshId;
    }

    public boolean isDirectControlSupported() {
        return false;
    }

    public void setInternetSsid(String internetSsid) {
        this.internetSsid = internetSsid;
    }

    /**
     * Fills a thing from a server object. udid, hardware_id, type, password, f_lib_ver and one of
     * firmware or f_ver are required. A missing one throws JSONException, which is rethrown
     * unchecked, so callers get a RuntimeException instead of a half-filled object. The other keys
     * fall back to defaults.
     */
    public Device(JSONObject mDeviceJson) {

        try {

            udid = mDeviceJson.getString("udid");
            hardwareId = mDeviceJson.getString("hardware_id");
            type = mDeviceJson.getInt("type");
            ssid = mDeviceJson.optString("ssid", "");
            password = mDeviceJson.getString("password");
            // "firmware" wins when present; "f_ver" is read only without it.
            if (mDeviceJson.has("firmware"))
                firmware = mDeviceJson.getString("firmware");
            else
                firmware = mDeviceJson.getString("f_ver");
            libraryVersion = mDeviceJson.getString("f_lib_ver");
            ccVersion = mDeviceJson.optString("f_cc_ver", "0");
            modelId = mDeviceJson.optString("model_id", "");
            model = mDeviceJson.optString("model", "");
            // isNull is also true when the key is absent, so both cases leave meshId null.
            if (mDeviceJson.isNull("mesh_id")) {
                meshId = null;
            } else {
                meshId = mDeviceJson.getString("mesh_id");
            }

            JSONObject userConfig = mDeviceJson.optJSONObject("user_config");

            // Name and user access token come from "user_config" when it is an object, otherwise
            // from the top level. In that case userConfig is stored as empty text, which
            // getUserConfigJson reads as an empty object.
            if (userConfig != null) {
                name = userConfig.optString("name", "");
                userAccessToken = userConfig.optString("uat", "");

                this.userConfig = userConfig.toString();
            } else {
                name = mDeviceJson.optString("name", "");
                userAccessToken = mDeviceJson.optString("uat", "");

                this.userConfig = "";
            }


            JSONObject config = mDeviceJson.optJSONObject("config");
            if (config != null) {
                this.config = config.toString();
            } else {
                // Empty text here makes getConfigJson return an empty object.
                this.config = "";
            }

            configVersion = mDeviceJson.optString("config_ver", "0");
            otaSupported = mDeviceJson.optBoolean("ota", false);
            // With no default given, optBoolean yields false when the key is missing.
            primaryUser = mDeviceJson.optBoolean("is_primary_user");
            admin = mDeviceJson.optBoolean("is_admin");

            virtual = mDeviceJson.optBoolean("is_virtual", false);

            roomId = mDeviceJson.optString("roomId", "");

            groupTopicSupported = mDeviceJson.optBoolean("group_topic_supported", false);
            groupUdpBroadcastSupported = mDeviceJson.optBoolean("group_udp_broadcast_supported", false);

            // A non-virtual thing without "internet_info" keeps internetSsid null, so
            // hasNetworkInfo is false for it.
            if (virtual) {
                internetSsid = "the_matrix";
            } else {
                if (mDeviceJson.has("internet_info")) {
                    internetSsid = mDeviceJson.getJSONObject("internet_info").optString("ssid", "");
                }
            }

            bridge = mDeviceJson.optBoolean("is_bridge", false);
            meshSupported = mDeviceJson.optBoolean("mesh_supported", false);

            // Unlike the other flags, this one defaults to true when absent.
            apHidden = mDeviceJson.optBoolean("is_ap_hidden", true);

            JSONObject settingsJson = mDeviceJson.optJSONObject("settings");
            settings = settingsJson != null ? settingsJson.toString() : "";
            group = mDeviceJson.optBoolean("is_group", false);
            pluggedIn = mDeviceJson.optBoolean("is_plugged_in", false);
            connectionModeLocked = mDeviceJson.optBoolean("connection_mode_locked", false);
            wifiEditLocked = mDeviceJson.optBoolean("wifi_edit_locked", false);
            wifiEditDisabled = mDeviceJson.optBoolean("wifi_edit_disabled", false);

            lastSeenTime = 0;

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getDarkIconName(int type) {
        // e.g. type 5 gives "ic_thing_dark_5"; getIconName builds the same name from the
        // instance's own type.
        return "ic_thing_dark_" + type;
    }

    public static String getTypeName(int type) {
        // Codes not listed, such as 17 and 27, fall through to "Device".
        if (type == 1) {
            return "LED";
        } else if (type == 2) {
            return "Cooler";
        } else if (type == 4) {
            return "Air Conditioner";
        } else if (type == 5) {
            return "Fan";
        } else if (type == 6) {
            return "Plug";
        } else if (type == 8) {
            return "Downlight";
        } else if (type == 9) {
            return "Batten";
        } else if (type == 10) {
            return "Switch Set";
        } else if (type == 12) {
            return "Power Strip";
        } else if (type == 14) {
            return "UVC LED";
        } else if (type == 11) {
            return "Chimney";
        } else if (type == 13) {
            return "Geyser";
        } else if (type == 15) {
            return "Battery";
        } else if (type == 16) {
            return "Touch Switch";
        } else if (type == 19) {
            return "LED Strip";
        } else if (type == 18) {
            return "Door Sensor";
        } else if (type == 99) {
            return "IR Remote";
        } else if (type == 101) {
            return "Magic Board";
        } else if (type == 20) {
            return "Curtain";
        } else if (type == 21) {
            return "Room Heater";
        } else if (type == 23) {
            return "Door Lock";
        } else if (type == 25) {
            return "Door Bell";
        } else if (type == 24) {
            return "Water Purifier";
        } else if (type == 26) {
            return "Scene Controller";
        } else if (type == 7) {
            return "Air Purifier";
        } else if (type == 3) {
            return "Inverter";
        } else {
            return "Device";
        }
    }

    public static String labelFor(int type, String subType) {
        // Returns the label of the first entry whose type matches and whose sub-type matches
        // ignoring case. e.g. (1, "RGB") gives "RGB Bulb" and (6, "") gives "Plug". A null
        // sub-type matches nothing and gives "Device". For type 5 only AUDIE's id is listed, so
        // AUDIE_1's id gives "Device".
        for (DeviceType dt : DeviceType.values()) {
            if (dt.getType() == type && dt.getSubType().equalsIgnoreCase(subType)) {
                return dt.getLabel();
            }
        }
        return "Device";
    }

    // Types that can be grouped together with the given type, or null if none.
    public static int[] getCompatibleTypes(int type) {
        // Lights (1, 8, 9, 19, 101) share one array and switches (10, 16, 17) another. Each other
        // listed type groups only with itself. Unlisted codes such as 3 and 27 give null.
        switch (type) {
            case 1:
            case 9:
            case 8:
            case 19:
            case 101:
                return lightTypes;
            case 18:
                return new int[]{18};
            case 13:
                return new int[]{13};
            case 11:
                return new int[]{11};
            case 15:
                return new int[]{15};
            case 4:
                return new int[]{4};
            case 5:
                return new int[]{5};
            case 6:
                return new int[]{6};
            case 7:
                return new int[]{7};
            case 2:
                return new int[]{2};
            case 23:
                return new int[]{23};
            case 21:
                return new int[]{21};
            case 12:
                return new int[]{12};
            case 14:
                return new int[]{14};
            case 20:
                return new int[]{20};
            case 24:
                return new int[]{24};
            case 26:
                return new int[]{26};
            case 99:
                return new int[]{99};
            case 25:
                return new int[]{25};
            case 10:
            case 16:
            case 17:
                return switchTypes;
        }

        return null;
    }

    /**
     * Pairs a type code and a sub-type with a display label; supported marks the entries that
     * getSupportedTypes returns. Entries without a sub-type use the empty string, which labelFor
     * matches only against an empty or same-case-insensitive sub-type.
     */
    public enum DeviceType {
        RGB_LED(1, "rgb", "RGB Bulb", true),
        CCT_LED(1, "cct", "CCT Bulb", true),
        RGB_STRIP(19, "rgb", "RGB Strip", true),
        CCT_STRIP(19, "cct", "CCT Strip", true),
        RGB_DOWNLIGHT(8, "rgb", "RGB Downlight", true),
        CCT_DOWNLIGHT(8, "cct", "CCT Downlight", true),
        RGB_TUBELIGHT(9, "rgb", "RGB Batten", true),
        CCT_TUBELIGHT(9, "cct", "CCT Batten", true),
        FAN_AUDIE(5, FanModel.AUDIE.id, FanModel.AUDIE.label, true),
        PLUG(6, "", "Plug", false),
        SWITCHES(10, "", "Switches", false),
        TOUCH_SWITCHES(16, "", "Touch Switches", false),
        WATER_PURIFIER(24, "", "Water Purifier", false),
        AIR_PURIFIER(7, "", "Air Purifier", false),
        AIR_CONDITIONER(4, "", "Air Conditioner", false),
        /**
         * For code 12 this label differs from getTypeName, which gives "Power Strip".
         */
        POWER_STRIP(12, "", "Brivitix", false),
        HEATER(21, "", "Room Heater", false),
        GEYSER(13, "", "Geyser", true),
        CURTAIN(20, "", "Curtain", false),
        COOLER(2, "", "Cooler", false),
        CONTACT_SENSOR(18, "", "Contact Sensor", false),
        CHIMNEY(11, "", "Chimney", false),
        DOOR_LOCK(23, "", "Door Lock", false),
        DOOR_BELL(25, "", "Door Bell", false),
        FREEZER(27, "", "Freezer", false),
        INVERTER(3, "", "Inverter", false),
        MAGIC_BOARD(101, "", "Magic Board", false);

        private final int type;
        private final String subType;
        private final String label;
        private final boolean supported;

        DeviceType(int type, String subType, String label, boolean supported) {
            this.type = type;
            this.subType = subType;
            this.label = label;
            this.supported = supported;
        }

        public String getLabel() {
            return label;
        }

        public String getSubType() {
            return subType;
        }

        public int getType() {
            return type;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    public static List<DeviceType> getSupportedTypes() {
        // A new list is built on each call, in declaration order: the eight light entries,
        // FAN_AUDIE and GEYSER.
        List<DeviceType> list = new ArrayList<>();

        for (DeviceType n : DeviceType.values()) {
            if (n.isSupported()) {
                list.add(n);
            }
        }
        return list;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelName() {

        if (model != null && !model.isEmpty()) {
            return model;
        }
        // Falls back to the second dash-separated part of the SSID, e.g. "abc-Plug-01" gives
        // "Plug". An SSID with no dash has no second part, so the type name is used instead.
        try {
            return ssid.split("-")[1];
        } catch (IndexOutOfBoundsException e) {
            return getTypeName(type);
        }
    }

    public String getPassword() {
        return password;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSsid() {
        return ssid;
    }

    public DeviceState getController() {
        return this.controller;
    }

    public JSONObject getConfigJson() {
        try {
            // Null, empty and malformed text all give an empty object, so callers never get null.
            if (config == null || config.isEmpty()) {
                return new JSONObject();
            }
            return new JSONObject(config);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public int getType() {
        return type;
    }

    public String getIconName() {
        return "ic_thing_dark_" + type;
    }

    /** Never null: an empty object when the thing has no settings. */
    public JSONObject getSettings() {
        try {
            return settings == null || settings.isEmpty() ? new JSONObject() : new JSONObject(settings);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    /** Online when its state (the one set here, else the stored one) is reachable or local. */
    public boolean isOnline() {
        DeviceState state = controller != null ? controller
                : com.galvoza.base.AppStorage.getThingInfo(com.galvoza.IACEApp.getInstance(), udid);
        return state != null && state.isAvailable();
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    public boolean isConnectionModeLocked() {
        return connectionModeLocked;
    }

    public boolean isWifiEditLocked() {
        return wifiEditLocked;
    }

    public boolean isWifiEditDisabled() {
        return wifiEditDisabled;
    }

    public static class UdidComparator implements Comparator<Device> {
        @Override
        public int compare(Device a, Device b) {
            // Compares udids as decimal integers, so "9" sorts before "10", unlike plain string
            // order. Every udid compared must parse as an int, or parseInt throws
            // NumberFormatException.
            return Integer.compare(Integer.parseInt(a.getUdid()), Integer.parseInt(b.getUdid()));
        }
    }
}

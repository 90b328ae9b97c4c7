/*
 * Persists the app's synced data in two stores: tables reached through
 * AppDatabase.getInstance(context) and its DAOs, and one private SharedPreferences file for
 * session, token and small JSON blobs. The replace* methods take server JSON, wipe the matching
 * table and rebuild it; an entry that fails to parse is logged and dropped rather than aborting
 * the batch. replaceLocations needs Device rows to be stored already, because it filters each
 * location's udids against them, and it then hands the filtered array to replaceThingStates.
 * Deleting a device via deleteThing cascades into automations, locations, groups and the
 * network_info preference. Composite preference values are JSON strings read, changed and written
 * back whole.
 */
package com.galvoza.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Automation;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Group;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.db.dbModels.ThingUdid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather.WeatherInfo;

public class AppStorage {

    /**
     * Looks up by key the per-location SettingsRecord that replaceThingStates writes, one per
     * location id.
     */
    public static SettingsRecord getThingState(Context context, String key) {
        return AppDatabase.getInstance(context).getDeviceDao().getSettings(key);
    }

    public static List<DeviceGroupModel> getAllLocations(Context context) {
        return AppDatabase.getInstance(context).getDeviceDao().getAll();
    }

    public static DeviceGroupModel getLocation(Context context, String key) {
        return AppDatabase.getInstance(context).getDeviceDao().getById(key);
    }

    /**
     * Reads 0 when nothing was saved, and again after clearUserData removes the key.
     */
    public static int getUnreadNotifCount(Context context) {
        SharedPreferences sp = getPrefs(context);
        return sp.getInt("unread_notif_count",0);
    }

    public static void saveUnreadNotifCount(Context context, int count) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putInt("unread_notif_count", count);
        editor.apply();
    }

    /**
     * Rebuilds the DeviceGroupModel table from a server array, keeping only udids that already
     * have a stored Device, so replaceThings should run first or every location ends up empty.
     * Example: entries {id:L1, udids:[a,b]} and {id:L2, udids:[c]} with only a stored give L1 with
     * [a] inserted, L2 not inserted, and both forwarded to replaceThingStates.
     */
    public static void replaceLocations(Context context, JSONArray array) {
        final AppDatabase db = AppDatabase.getInstance(context);
        // Cleared before parsing, so locations missing from array vanish, and an entry that fails
        // to parse is lost rather than kept from the old table.
        db.getDeviceDao().deleteAll();

        // fetch udid info for each location
        JSONArray newLocations = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                JSONArray things = obj.optJSONArray("udids");
                JSONArray newUdids = new JSONArray();
                if (things != null && things.length() != 0) {
                    for (int j = 0; j < things.length(); j++) {
                        String udid = things.getString(j);
                        // A udid without a Device row is dropped; for a found one the stored
                        // device's getUdid is written, not the input string.
                        Device model = getThing(context, udid);
                        if (model == null) continue;
                        newUdids.put(model.getUdid());
                    }
                }
                // Replaces the udids array on the object held inside the caller's array, so the
                // caller's JSON also ends up filtered.
                obj.put("udids", newUdids);
                // Added even when its udid list came out empty, so replaceThingStates still
                // records a state for this location.
                newLocations.put(obj);
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        List<DeviceGroupModel> models = new ArrayList<>(newLocations.length());
        for (int i = 0; i < newLocations.length(); i++) {
            try {
                JSONObject obj = newLocations.getJSONObject(i);
                JSONArray things = obj.optJSONArray("udids");
                // A location with no known things gets no DeviceGroupModel row.
                if (things == null || things.length() == 0) continue;
                models.add(new DeviceGroupModel(obj));
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        db.getDeviceDao().insertAll(models);
        // Runs after insertAll and receives every location that parsed, including those skipped
        // above.
        AppStorage.replaceThingStates(context, newLocations);
    }

    public static List<Device> getAllThings(Context context) {
        return AppDatabase.getInstance(context).getHistoryDao().getAll();
    }

    public static Device getThing(Context context, String key) {
        return AppDatabase.getInstance(context).getHistoryDao().getById(key);
    }

    /**
     * Linear scan over all stored devices comparing getHardwareId case-insensitively to udid;
     * returns the first match, or null when none matches.
     */
    public static Device findThingByUdid(Context context, String udid) {
        for (Device ctr : getAllThings(context)) {
            if (ctr.getHardwareId().equalsIgnoreCase(udid)) {
                return ctr;
            }
        }
        return null;
    }

    /**
     * Only the room id changes; a key with no stored Device is ignored without any log.
     */
    public static void renameThing(Context context, String key, String room) {
        Device thing = getThing(context, key);
        if (thing != null) {
            thing.setRoomId(room);
            updateThing(context, thing);
        }
    }

    /**
     * Wipes the scene DAO's Group table and refills it, one Group per array element; elements that
     * are not objects or fail Group's constructor are logged and skipped.
     */
    public static void replaceGroups(Context context, JSONArray array) {
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getSceneDao().deleteAll();
        List<Group> list = new ArrayList<>(array.length());
        JSONObject entry;
        for (int i = 0; i < array.length(); i++) {
            try {
                entry = array.getJSONObject(i);
                list.add(new Group(entry));
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        db.getSceneDao().insertAll(list);
    }

    public static List<Group> getAllGroups(Context context) {
        return AppDatabase.getInstance(context).getSceneDao().getAll();
    }

    public static Group getGroup(Context context, String key) {
        return AppDatabase.getInstance(context).getSceneDao().getById(key);
    }

    public static void clearAlexaStateInfo(Context context) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.remove("alexa_state_info");
        edit.apply();
    }

    /**
     * Input is an object keyed by id rather than an array: each key becomes the Room's key paired
     * with its nested object, and the Room table is wiped first.
     */
    public static void replaceNotifications(Context context, JSONObject array) {
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getRoomDao().deleteAll();
        List<Room> list = new ArrayList<>();
        Iterator<String> keys = array.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject entry = array.getJSONObject(key);
                list.add(new Room(key, entry));
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        db.getRoomDao().insertAll(list);
    }

    public static List<Room> getAllRooms(Context context) {
        return AppDatabase.getInstance(context).getRoomDao().getAll();
    }

    public static Room getNotification(Context context, String key) {
        return AppDatabase.getInstance(context).getRoomDao().getById(key);
    }

    /**
     * Wipe and rebuild of the Automation table; deleteThing also calls this to write back its
     * pruned automation list.
     */
    public static void replaceAutomations(Context context, JSONArray array) {
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getNetworkDao().deleteAll();
        List<Automation> list = new ArrayList<>(array.length());
        JSONObject entry;
        for (int i = 0; i < array.length(); i++) {
            try {
                entry = array.getJSONObject(i);
                list.add(new Automation(entry));
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        db.getNetworkDao().insertAll(list);
    }

    /**
     * Chooses update or insert by first reading the model's id through getLocation.
     */
    public static void upsertGroupModel(Context context, DeviceGroupModel model) {
        AppDatabase db = AppDatabase.getInstance(context);
        if (getLocation(context, model.getId()) != null) {
            db.getDeviceDao().update(model);
            return;
        }
        db.getDeviceDao().insert(model);
    }

    public static void removeLocationById(Context context, String key) {
        AppDatabase db = AppDatabase.getInstance(context);
        // The SettingsRecord sharing this key is removed before the DeviceGroupModel row itself.
        removeThingState(context, key);
        db.getDeviceDao().deleteById(key);
    }

    /**
     * Rebuilds the ThingUdid link table and all SettingsRecords from location JSON: each entry
     * yields one SettingsRecord keyed by its id and one link per udid. Both tables are cleared
     * first, so links for locations absent from array are gone.
     */
    public static void replaceThingStates(Context context, JSONArray array) {
        List<ThingUdid> udidEntries = new ArrayList<>(array.length());
        List<SettingsRecord> statesList = new ArrayList<>();
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getGroupDao().deleteAll();
        db.getDeviceDao().deleteAllSettings();
        JSONObject obj, state, value, thingStateInfo;
        JSONArray things;
        String thingId;
        long ts;
        for (int i = 0; i < array.length(); i++) {
            try {
                obj = array.getJSONObject(i);
                things = obj.optJSONArray("udids");
                thingId = obj.optString("id");
                state = obj.optJSONObject("state");
                thingStateInfo = new JSONObject();
                if (state != null) {
                    // Throws when state lacks settings.value; the catch below then skips the whole
                    // entry, including its SettingsRecord, since nothing was added yet.
                    value = state.getJSONObject("settings").getJSONObject("value");
                    // Example: state {settings:{value:{ts:42,...}}} stores {settings:{ts:42,...},
                    // ts:42}; a value without ts stores ts 0.
                    ts = value.optLong("ts", 0);
                    thingStateInfo.put("settings", value);
                    thingStateInfo.put("ts", ts);
                }
                // Without a state key the record holds an empty JSON object, but it is still
                // written.
                statesList.add(new SettingsRecord(thingId, thingStateInfo));
                // A location without udids keeps its SettingsRecord and gets no links.
                if (things == null || things.length() == 0) continue;
                for (int j = 0; j < things.length(); j++) {
                    // A non-string udid throws here, but links already added for this entry and
                    // its SettingsRecord stay in the batch.
                    udidEntries.add(new ThingUdid(thingId, things.getString(j)));
                }
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        db.getGroupDao().insertAll(udidEntries);
        db.getDeviceDao().insertAllSettings(statesList);
    }

    /**
     * Full replace of stored devices: clears the Device table and the settings DAO's DeviceState
     * table, then inserts newThings and each non-null controller.
     */
    public static void replaceThings(Context context, List<Device> newThings) {
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getHistoryDao().deleteAll();
        db.getSettingsDao().deleteAll();
        // Both tables are already cleared, so an empty list leaves no devices and no device
        // states.
        if (newThings.size() == 0) return;
        db.getHistoryDao().insertAll(newThings);
        for (Device thing : newThings) {
            // A device without a controller gets no DeviceState row here.
            if (thing.getController() == null) continue;
            db.getSettingsDao().insert(thing.getController());
        }
    }

    public static void updateThing(Context context, Device thing) {
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getHistoryDao().update(thing);
    }

    public static void removeThingState(Context context, String key) {
        final AppDatabase db = AppDatabase.getInstance(context);
        SettingsRecord record = db.getDeviceDao().getSettings(key);
        if (record == null) return;
        db.getDeviceDao().deleteSettings(record);
    }

    /**
     * A device already stored is only updated, leaving its DeviceState untouched; a new one goes
     * through storeThing, which stamps its last-seen time, and then gets a fresh
     * DeviceState.forUdid row.
     */
    public static void saveThing(Context context, Device device) {
        try {
            if (hasThing(context, device.getUdid())) {
                updateThing(context, device);
                return;
            }
            storeThing(context, device);
            insertDeviceState(context, DeviceState.forUdid(device.getUdid()));
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Inserts new things and replaces stored ones, each with its DeviceState.
     */
    public static void saveThingList(Context context, List<Device> things) {
        final AppDatabase db = AppDatabase.getInstance(context);
        // An empty list returns at once; unlike replaceThings nothing is cleared first and no
        // last-seen time is set.
        if (things.size() == 0) return;
        for (Device thing : things) {
            db.getHistoryDao().insert(thing);
            if (thing.getController() == null) continue;
            db.getSettingsDao().insert(thing.getController());
        }
    }

    /**
     * Any exception from the lookup is logged and turned into null, so null means either no row or
     * a failed query.
     */
    public static DeviceState getThingInfo(Context context, String key) {
        try {
            return AppDatabase.getInstance(context).getSettingsDao().getByUdid(key);
        } catch (Exception ex) {
            Logger2.logException(ex);
        }
        return null;
    }

    /**
     * Update for a DeviceState row already present; insertDeviceState below is the path for a new
     * one, as saveThing uses.
     */
    public static void saveDeviceState(Context context, DeviceState info) {
        AppDatabase.getInstance(context).getSettingsDao().update(info);
    }

    public static void insertDeviceState(Context context, DeviceState info) {
        AppDatabase.getInstance(context).getSettingsDao().insert(info);
    }

    public static void updateSettings(Context context, SettingsRecord group) {
        AppDatabase.getInstance(context).getDeviceDao().updateSettings(group);
    }

    public static void saveSettings(Context context, SettingsRecord group) {
        AppDatabase.getInstance(context).getDeviceDao().insertSettings(group);
    }

    public static void updateRoom(Context context, Room room) {
        AppDatabase.getInstance(context).getRoomDao().update(room);
    }

    public static void updateGroupModel(Context context, DeviceGroupModel room) {
        AppDatabase.getInstance(context).getDeviceDao().update(room);
    }

    public static void updateAutomation(Context context, Automation room) {
        AppDatabase.getInstance(context).getNetworkDao().update(room);
    }

    public static void updateGroup(Context context, Group group) {
        AppDatabase.getInstance(context).getSceneDao().update(group);
    }

    public static void saveRoom(Context context, Room room) {
        AppDatabase.getInstance(context).getRoomDao().insert(room);
    }

    public static void saveGroup(Context context, Group room) {
        AppDatabase.getInstance(context).getSceneDao().insert(room);
    }

    public static void saveAutomation(Context context, Automation room) {
        AppDatabase.getInstance(context).getNetworkDao().insert(room);
    }

    /**
     * When the udid is already stored, the full deleteThing cascade runs before re-inserting, so
     * its automation, location and group pruning and its network_info removal all happen while the
     * device is absent from the Device table. The last-seen time is then set from IACEApp's
     * current time.
     */
    public static void storeThing(Context context, Device device) {
        if (hasThing(context, device.getUdid())) {
            try {
                deleteThing(context, device.getUdid());
            } catch (JSONException e) {
                Logger2.warn(e.toString());
            }
        }
        device.setLastSeenTime(IACEApp.getInstance().getCurrentTime());
        AppDatabase.getInstance(context).getHistoryDao().insert(device);
    }

    public static void storeGroup(Context context, Group device) {
        AppDatabase.getInstance(context).getSceneDao().insert(device);
    }

    /**
     * network_info is a JSON object mapping keys to ints. The preference is rewritten only when
     * the key is present, and unparsable stored text makes this throw.
     */
    public static void removeNetworkInfo(Context context, String key) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        final JSONObject obj = new JSONObject(sp.getString("network_info", "{}"));
        if (obj.has(key)) {
            obj.remove(key);
            final SharedPreferences.Editor edit = getEditor(context);
            edit.putString("network_info", obj.toString());
            edit.apply();
        }
    }

    /**
     * Returns -1 when the key is absent; a stored value that is not an int makes getInt throw.
     */
    public static int getNetworkInfo(Context context, String key) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        final JSONObject obj = new JSONObject(sp.getString("network_info", "{}"));
        if (obj.has(key)) {
            return obj.getInt(key);
        }
        return -1;
    }

    /**
     * Throws JSONException when the stored text is not a JSON object; no fallback is built here.
     */
    public static WeatherInfo getWeatherPref(Context context) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        return new WeatherInfo(new JSONObject(sp.getString("weather_pref", "")));
    }

    public static void clearWeatherPref(Context context) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.remove("weather_pref");
        // commit writes synchronously, so the removal is on disk when this returns.
        edit.commit();
    }

    public static void saveWeatherPref(Context context, JSONObject weatherInfo) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("weather_pref", weatherInfo.toString());
        edit.apply();
    }

    /**
     * If the stored text fails to parse, starts from a new object, so earlier entries are lost and
     * only this key is written.
     */
    public static void saveNetworkInfo(Context context, String key, int value) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        JSONObject obj;
        try {
            obj = new JSONObject(sp.getString("network_info", ""));
        } catch (JSONException e) {
            Logger2.warn(e.toString());
            obj = new JSONObject();
        }
        obj.put(key, value);
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("network_info", obj.toString());
        edit.apply();
    }

    /**
     * Removes the device row, then drops the key from every automation's things map and rebuilds
     * the Automation table, then deletes DeviceGroupModels and Groups whose thing queries come
     * back empty, and finally removes key from network_info. Example: automations with things
     * {a,b} and {a}; deleting a keeps the first as {b} and drops the second.
     */
    public static void deleteThing(Context context, String key) throws JSONException {
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getHistoryDao().deleteById(key);
        // force remove thing from automations
        List<Automation> automations = AppStorage.getAllAutomations(context);
        JSONArray automationsNew = new JSONArray();
        for (int i = 0; i < automations.size(); i++) {
            Automation automation = automations.get(i);
            // An automation that never referenced key is kept as is, even if its things map is
            // already empty.
            if (automation.getThings().containsKey(key)) {
                automation.getThings().remove(key);
                // Dropped only when removing this key emptied it.
                if (automation.getThings().isEmpty()) {
                    continue;
                }
            }
            automationsNew.put(automation.toJson());
        }
        // Wipes and rewrites the whole Automation table, not just the changed rows.
        AppStorage.replaceAutomations(context, automationsNew);
        // remove location, if all its things are deleted
        for (DeviceGroupModel thingLocation : getAllLocations(context)) {
            if (getThingsForGroup(context, thingLocation.getId()).size() < 1) {
                db.getDeviceDao().deleteById(thingLocation.getId());
            }
        }
        // remove group, if all its things are deleted
        for (Group thingLocation : getAllGroups(context)) {
            if (getThingsForLocation(context, thingLocation.getId()).size() < 1) {
                db.getSceneDao().deleteById(thingLocation.getId());
            }
        }
        // Can throw on unparsable network_info after all database changes above are already done.
        removeNetworkInfo(context, key);
    }

    /**
     * Returns the {ip, ts} object saved by saveThingIp, or logs a warning and returns null when
     * the udid has no entry.
     */
    public static JSONObject getLocalIpInfo(Context context, String udid) {
        JSONObject info = getThingIps(context);
        try {
            JSONObject obj = info.getJSONObject(udid);
            return obj;
        } catch (JSONException e) {
            Logger2.warn("Local IP info missing for udid = %s", udid);
        }
        return null;
    }

    /**
     * Reads the thing_ips map, sets udid to {ip, ts}, and writes the whole map back. Example:
     * saving a device twice keeps only the later ip and ts.
     */
    public static void saveThingIp(Context context, String udid, String ip, long ts) {
        JSONObject info = getThingIps(context);
        try {
            JSONObject obj = new JSONObject();
            obj.put("ip", ip);
            obj.put("ts", ts);
            info.put(udid, obj);
            final SharedPreferences.Editor edit = getEditor(context);
            edit.putString("thing_ips", info.toString());
            edit.apply();
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Writes an empty object rather than removing the key, so getThingIps parses it without
     * falling back; commit makes it synchronous.
     */
    public static void clearThingIps(Context context) {
        final JSONObject ips = new JSONObject();
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("thing_ips", ips.toString());
        edit.commit();
    }

    /**
     * Unparsable stored text is logged and replaced by an empty object, so callers always get a
     * non-null map.
     */
    public static JSONObject getThingIps(Context context) {
        JSONObject info;
        final SharedPreferences prefs = getPrefs(context);
        try {
            info = new JSONObject(prefs.getString("thing_ips", "{}"));
        } catch (JSONException e) {
            Logger2.warn(e.toString());
            info = new JSONObject();
        }
        return info;
    }

    public static Automation getAutomation(Context context, String key) {
        return AppDatabase.getInstance(context).getNetworkDao().getById(key);
    }

    /**
     * Removal goes through a fetched row, so an unknown key returns without calling delete.
     */
    public static void removeAutomation(Context context, String key) {
        AppDatabase db = AppDatabase.getInstance(context);
        Automation automation = db.getNetworkDao().getById(key);
        if (automation == null) return;
        db.getNetworkDao().delete(automation);
    }

    public static List<Automation> getAllAutomations(Context context) {
        return AppDatabase.getInstance(context).getNetworkDao().getAll();
    }

    /**
     * Copies fcm_token from the preferences file named oldPrefsName into the current file; the old
     * entry is left in place.
     */
    public static void migrateFcmTokenFromLegacyPrefs(Context context) {
        final String oldPrefsName = "iAceApp";

        final SharedPreferences prefs = context.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor newPrefs = getEditor(context);

        String fcmToken = prefs.getString("fcm_token", null);
        // Nothing to migrate, and any token already in the current file stays.
        if (fcmToken == null) {
            return;
        }

        // Overwrites any token already saved in the current file; commit makes the write
        // synchronous.
        newPrefs.putString("fcm_token", fcmToken);
        newPrefs.commit();
    }

    /**
     * Reads 0 when saveAppVersion never ran; clearUserData does not remove this key.
     */
    public static int getAppVersion(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("app_version", 0);
    }

    /**
     * Stores the fixed version value below, which getAppVersion reads back.
     */
    public static void saveAppVersion(Context context) {
        final int version = 13;
        final SharedPreferences.Editor prefs = getEditor(context);
        prefs.putInt("app_version", version);
        prefs.apply();
    }

    /**
     * Reads an empty string when no token is saved; clearUserData leaves this key in place.
     */
    public static String getFcmToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("fcm_token", "");
    }

    public static void saveFcmToken(Context context, String fcmToken) {
        final SharedPreferences.Editor prefs = getEditor(context);
        prefs.putString("fcm_token", fcmToken);
        prefs.apply();
    }

    public static List<Device> getThingsForLocation(Context context, String locationId) {
        return AppDatabase.getInstance(context).getHistoryDao().getByLocation(locationId);
    }

    public static List<Device> getThingsForGroup(Context context, String groupId) {
        return AppDatabase.getInstance(context).getGroupDao().getThings(groupId);
    }

    public static List<DeviceGroupModel> getLocationsByThing(Context context, String udid) {
        return AppDatabase.getInstance(context).getDeviceDao().getByThing(udid);
    }

    public static List<Device> getThingsForNotification(Context context, String roomId) {
        return AppDatabase.getInstance(context).getRoomDao().getThings(roomId);
    }

    /**
     * Resolves the device's room id to a Room row; null when the device itself is not stored.
     */
    public static Room getThingNotification(Context context, String udid) {
        Device thing = getThing(context, udid);
        return thing != null ? getNotification(context, thing.getRoomId()) : null;
    }

    public static String getUserId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("user_id", "");
    }

    /**
     * Scans the user_wifi keys for an exact, case-sensitive match and returns its string, or null
     * when no key matches.
     */
    public static String getUserWifiValue(Context context, String key) throws JSONException {
        final JSONObject wifiInfo = AppStorage.getUserWifi(context);
        final Iterator<String> keys = wifiInfo.keys();
        while (keys.hasNext()) {
            final String nextKey = keys.next();
            if (nextKey.equals(key)) return wifiInfo.getString(key);
        }
        return null;
    }

    /**
     * Existence check by primary key, used by saveThing and storeThing to choose update or
     * replace.
     */
    private static boolean hasThing(Context context, String key) {
        AppDatabase db = AppDatabase.getInstance(context);
        return db.getHistoryDao().getById(key) != null;
    }

    /**
     * All three values are staged on one editor and applied together.
     */
    public static void saveSession(Context context, String sessionId, String userName, String userId) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("session_id", sessionId);
        edit.putString("user_id", userId);
        edit.putString("user_name", userName);
        edit.apply();
    }

    public static String getUserName(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("user_name", "");
    }

    /**
     * Defaults to null, unlike getUserId and getUserName, which default to an empty string.
     */
    public static String getSessionId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("session_id", null);
    }

    /**
     * Removes the account-scoped preference keys and empties six tables: Device, DeviceState,
     * Room, DeviceGroupModel, Automation and Group. The fcm_token, app_version, thing_ips,
     * things_view_option and alexa_state_info keys are left in place.
     */
    public static void clearUserData(Context context) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.remove("user_id");
        edit.remove("user_name");
        edit.remove("session_id");
        edit.remove("fb_id");
        edit.remove("google_id");
        edit.remove("unread_notif_count");
        edit.remove("mi");
        edit.remove("locale");
        edit.remove("network_info");
        edit.remove("weather_pref");
        edit.remove("app_widgets");
        edit.remove("user_info");
        edit.remove("user_wifi");
        edit.remove("inapp_banner");
        edit.remove("inapp_notif");
        final AppDatabase db = AppDatabase.getInstance(context);
        db.getHistoryDao().deleteAll();
        db.getSettingsDao().deleteAll();
        db.getRoomDao().deleteAll();
        db.getDeviceDao().deleteAll();
        db.getNetworkDao().deleteAll();
        db.getSceneDao().deleteAll();
        // The preference removals staged above are written only here, synchronously, after the
        // table wipes.
        edit.commit();
    }

    public static void saveMi(Context context, String mi) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("mi", mi);
        edit.apply();
    }

    public static String getMi(Context context) {
        final SharedPreferences sp = getPrefs(context);
        return sp.getString("mi", "");
    }

    /**
     * The final putString overrides the remove staged before it on the same editor, so the key
     * ends up holding the map without the entry.
     */
    public static void removeInAppBannerEntry(String key, Context context) throws JSONException {
        final JSONObject inApp = getInAppBanner(context);
        inApp.remove(key);
        final SharedPreferences.Editor edit = getEditor(context);
        edit.remove("inapp_banner");
        edit.putString("inapp_banner", inApp.toString());
        edit.apply();
    }

    public static void clearInAppNotif(Context context) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.remove("inapp_notif");
        edit.apply();
    }

    /**
     * A missing key yields an empty object; stored text that is not JSON throws.
     */
    public static JSONObject getInAppBanner(Context context) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        String inApp = sp.getString("inapp_banner", null);
        if (inApp == null) {
            return new JSONObject();
        }
        return new JSONObject(inApp);
    }

    public static JSONObject getInAppNotif(Context context) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        String inApp = sp.getString("inapp_notif", null);
        if (inApp == null) {
            return new JSONObject();
        }
        return new JSONObject(inApp);
    }

    /**
     * Adds or replaces one entry keyed by key in the inapp_banner map and writes the whole map
     * back.
     */
    public static void saveInAppBanner(String key, long ts, JSONObject msg, Context context) throws JSONException {
        final JSONObject inApp = getInAppBanner(context);
        inApp.put(key, msg);
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("inapp_banner", inApp.toString());
        edit.apply();
    }

    /**
     * Replaces the whole inapp_notif value with msg; unlike the banner it holds a single message,
     * not a map.
     */
    public static void saveInAppNotif(long ts, JSONObject msg, Context context) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("inapp_notif", msg.toString());
        edit.apply();
    }

    public static JSONObject getUserInfo(Context context) throws JSONException {
        SharedPreferences sp = getPrefs(context);
        String userInfo = sp.getString("user_info", null);
        if (userInfo == null) {
            return new JSONObject();
        }
        return new JSONObject(userInfo);
    }

    public static void saveUserInfo(Context context, String userInfo) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("user_info", userInfo);
        edit.apply();
    }

    /**
     * Defaults to an empty object, but stored text that is not JSON throws to the caller.
     */
    public static JSONObject getUserWifi(Context context) throws JSONException {
        final SharedPreferences sp = getPrefs(context);
        return new JSONObject(sp.getString("user_wifi", "{}"));
    }

    /**
     * Read-modify-write of the whole user_wifi object, replacing any earlier value for type.
     */
    public static void setUserWifi(Context context, String type, String info) throws JSONException {
        final JSONObject obj = getUserWifi(context);
        obj.put(type, info);
        SharedPreferences.Editor edit = getEditor(context);
        edit.putString("user_wifi", obj.toString());
        edit.apply();
    }

    /**
     * The option is stored as 1 here and 0 in setThingsViewOptionOff.
     */
    public static void setThingsViewOptionDefault(Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putInt("things_view_option", 1);
        editor.apply();
    }

    public static void setThingsViewOptionOff(Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putInt("things_view_option", 0);
        editor.apply();
    }

    /**
     * The caller's defaultValue is returned only when neither setter has ever run.
     */
    public static int getThingsViewOption(Context context, int defaultValue) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("things_view_option", defaultValue);
    }

    /**
     * Performs the same steps as renameThing: sets the room id and updates the row when the device
     * exists.
     */
    public static void renameThingAndPersist(Context context, String key, String room) {
        Device thing = getThing(context, key);
        if (thing != null) {
            thing.setRoomId(room);
            updateThing(context, thing);
        }
    }

    /**
     * Fetch-then-delete, so an unknown key returns without touching the table.
     */
    public static void removeNotification(Context context, String key) {
        AppDatabase db = AppDatabase.getInstance(context);
        Room notification = db.getRoomDao().getById(key);
        if (notification == null) return;
        db.getRoomDao().delete(notification);
    }

    public static void updateThingUdidLink(Context context, String groupId, String oldId) {
        AppDatabase.getInstance(context).getGroupDao().updateLink(groupId, oldId);
    }

    public static void addThingUdid(Context context, String groupId, String udid) {
        final AppDatabase db = AppDatabase.getInstance(context);
        ThingUdid thingUdid = new ThingUdid(groupId, udid);
        db.getGroupDao().insert(thingUdid);
    }

    /**
     * Arguments are taken as udid, groupId but passed to deleteLink as groupId, udid.
     */
    public static void removeGroupDevice(Context context, String udid, String groupId) {
        AppDatabase.getInstance(context).getGroupDao().deleteLink(groupId, udid);
    }

    /** deleteThing for callers without a JSONException handler: a failure is logged. */
    public static void removeDevice(Context context, String udid) {
        try {
            deleteThing(context, udid);
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }

    /**
     * Inserts one link per element; a non-string element throws midway, leaving the links already
     * inserted in place.
     */
    public static void addThingUdids(Context context, String groupId, JSONArray udids) throws JSONException {
        final AppDatabase db = AppDatabase.getInstance(context);
        for (int i = 0; i < udids.length(); i++) {
            ThingUdid thingUdid = new ThingUdid(groupId, udids.getString(i));
            db.getGroupDao().insert(thingUdid);
        }
    }

    public static void setLocale(Context context, String locale) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("locale", locale);
        edit.apply();
    }

    public static String getLocale(Context context) {
        final SharedPreferences sp = getPrefs(context);
        // Defaults to null when no locale was saved, or after clearUserData removes it.
        return sp.getString("locale", null);
    }

    public static String getAlexaStateInfo(Context context) {
        final SharedPreferences sharedPrefs = getPrefs(context);
        return sharedPrefs.getString("alexa_state_info", "");
    }

    public static void saveAlexaStateInfo(Context context, String stateInfo) {
        final SharedPreferences.Editor edit = getEditor(context);
        edit.putString("alexa_state_info", stateInfo);
        edit.apply();
    }

    /**
     * Every preference method in this class reads and writes this one private file; only
     * migrateFcmTokenFromLegacyPrefs opens another.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.rrkabel.smart.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so edits only persist through that editor's own apply or
     * commit.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.edit();
    }
}

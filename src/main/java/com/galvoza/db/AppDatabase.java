/*
 * Declares the Room database with its nine entity tables and eight DAO accessors, and hands out
 * one shared instance. The nested Converters class lets Room store Set<String> fields as JSON
 * array text.
 */
package com.galvoza.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.galvoza.db.dbModels.Automation;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Group;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.db.dbModels.ThingUdid;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import w9.PendingRequest;

import w9.PendingRequestDao;
import x9.DeviceDao;
import x9.GroupDao;
import x9.HistoryDao;
import x9.NetworkDao;
import x9.RoomDao;
import x9.SceneDao;
import x9.SettingsDao;

@Database(entities = {Device.class, DeviceState.class, DeviceGroupModel.class, SettingsRecord.class, ThingUdid.class,
        Group.class, com.galvoza.db.dbModels.Room.class, Automation.class, PendingRequest.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract SceneDao getSceneDao();

    public abstract PendingRequestDao getPendingRequestDao();

    public abstract DeviceDao getDeviceDao();

    public abstract GroupDao getGroupDao();

    public abstract RoomDao getRoomDao();

    public abstract NetworkDao getNetworkDao();

    public abstract HistoryDao getHistoryDao();

    public abstract SettingsDao getSettingsDao();

    // Synchronized so two threads asking at once cannot each build a database; the application
    // context is used so the shared instance does not keep the caller's context alive.
    public static synchronized AppDatabase getInstance(Context mContext) {
        if (instance == null) {
            instance =
                    Room.databaseBuilder(mContext.getApplicationContext(), AppDatabase.class,
                            "com.example.smart".replaceAll("\\.", "_"))
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
        }
        return instance;
    }

    /** Stores a Set<String> (Group bridges) as a JSON array. */
    public static class Converters {
        @TypeConverter
        public static String fromSet(Set<String> set) {
            // e.g. a set holding "a" and "b" becomes ["a","b"], in the set's iteration order.
            return new JSONArray(set).toString();
        }

        @TypeConverter
        public static Set<String> toSet(String text) {
            Set<String> set = new HashSet<>();
            try {
                JSONArray array = new JSONArray(text);
                // Repeated entries in the text collapse to one element.
                for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
            } catch (JSONException | NullPointerException e) {
                // null or unreadable text reads as an empty set
            }
            return set;
        }
    }
}

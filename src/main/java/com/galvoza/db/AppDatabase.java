package com.galvoza.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import w9.PendingRequestDao;
import x9.DeviceDao;
import x9.GroupDao;
import x9.HistoryDao;
import x9.NetworkDao;
import x9.RoomDao;
import x9.SceneDao;
import x9.SettingsDao;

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

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is used so the singleton does not hold an activity or service.
     */
    public static synchronized AppDatabase getInstance(Context mContext) {
        if (instance == null) {
            instance =
                    Room.databaseBuilder(mContext.getApplicationContext(), AppDatabase.class,
                            "com.example.smart".replaceAll("\\.", "_"))
                            .c()
                            .a()
                            .b();
        }
        return instance;
    }
}

/*
 * Room DAO over two tables: DeviceGroupModel rows, looked up by id or through ThingUdid links and
 * Device rooms, and SettingsRecord rows keyed by a string. Inserts replace any row with the same
 * primary key, and each delete query touches only its own table.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.SettingsRecord;

import java.util.List;

/** Locations (DeviceGroupModel rows) and their SettingsRecords. */
@Dao
public interface DeviceDao {
    @Query("SELECT * FROM DeviceGroupModel")
    List<DeviceGroupModel> getAll();

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM DeviceGroupModel WHERE id = :id")
    DeviceGroupModel getById(String id);

    // The groups with a thing in the room: its one caller (RoomDashboardFragment) passes a room id
    @Query("SELECT DISTINCT DeviceGroupModel.* FROM DeviceGroupModel INNER JOIN ThingUdid ON ThingUdid.groupId = DeviceGroupModel.id "
            + "INNER JOIN Device ON Device.udid = ThingUdid.udid WHERE Device.roomId = :roomId")
    List<DeviceGroupModel> getByThing(String roomId);

    /**
     * A row with an existing primary key is replaced rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DeviceGroupModel model);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<DeviceGroupModel> models);

    @Update
    void update(DeviceGroupModel model);

    @Query("DELETE FROM DeviceGroupModel WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM DeviceGroupModel")
    void deleteAll();

    /**
     * Backticks quote the column name key, which is an SQLite keyword; returns null when no record
     * has that key.
     */
    @Query("SELECT * FROM SettingsRecord WHERE `key` = :key")
    SettingsRecord getSettings(String key);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSettings(SettingsRecord record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllSettings(List<SettingsRecord> records);

    @Update
    void updateSettings(SettingsRecord record);

    @Delete
    void deleteSettings(SettingsRecord record);

    @Query("DELETE FROM SettingsRecord")
    void deleteAllSettings();
}

/*
 * Room DAO for DeviceState rows looked up by udid; insert replaces a row that shares its primary
 * key.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.DeviceState;

/** Thing states (DeviceState rows). */
@Dao
public interface SettingsDao {
    /**
     * Returns null when no state is stored for that udid.
     */
    @Query("SELECT * FROM DeviceState WHERE udid = :udid")
    DeviceState getByUdid(String udid);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DeviceState state);

    @Update
    void update(DeviceState state);

    @Query("DELETE FROM DeviceState")
    void deleteAll();
}

/*
 * Room DAO over the Device table: lookups by udid, by mesh or of all rows, replacing inserts,
 * updates, and deletes by udid or of every row.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.Device;

import java.util.List;

/** Things (Device rows). */
@Dao
public interface HistoryDao {
    @Query("SELECT * FROM Device")
    List<Device> getAll();

    /**
     * Returns null when no Device has that udid.
     */
    @Query("SELECT * FROM Device WHERE udid = :udid")
    Device getById(String udid);

    /** Things of a mesh (Group). */
    @Query("SELECT * FROM Device WHERE meshId = :meshId")
    List<Device> getByLocation(String meshId);

    /**
     * A row with the same primary key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Device device);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Device> devices);

    @Update
    void update(Device device);

    @Query("DELETE FROM Device WHERE udid = :udid")
    void deleteById(String udid);

    @Query("DELETE FROM Device")
    void deleteAll();
}

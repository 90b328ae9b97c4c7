/*
 * Room DAO over the Room table, plus a read of the Device rows whose roomId matches a room id.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;

import java.util.List;

/** Rooms. */
@Dao
public interface RoomDao {
    @Query("SELECT * FROM Room")
    List<Room> getAll();

    /**
     * Returns null when no Room has that id.
     */
    @Query("SELECT * FROM Room WHERE id = :id")
    Room getById(String id);

    @Query("SELECT * FROM Device WHERE roomId = :roomId")
    List<Device> getThings(String roomId);

    /**
     * A Room with an existing primary key is replaced instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Room room);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Room> rooms);

    @Update
    void update(Room room);

    @Delete
    void delete(Room room);

    @Query("DELETE FROM Room")
    void deleteAll();
}

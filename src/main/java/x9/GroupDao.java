/*
 * Room DAO that adds and removes ThingUdid links, reads the Device rows linked to a location, and
 * moves links between locations. In the move, UPDATE OR REPLACE makes SQLite delete an existing
 * row that the moved link would collide with on a unique key, instead of failing.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.ThingUdid;

import java.util.List;

/** Links between locations and things (ThingUdid rows). */
@Dao
public interface GroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ThingUdid link);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ThingUdid> links);

    /**
     * Removes one link only; the Device row stays.
     */
    @Query("DELETE FROM ThingUdid WHERE groupId = :groupId AND udid = :udid")
    void deleteLink(String groupId, String udid);

    @Query("DELETE FROM ThingUdid")
    void deleteAll();

    @Query("SELECT Device.* FROM Device INNER JOIN ThingUdid ON ThingUdid.udid = Device.udid WHERE ThingUdid.groupId = :groupId")
    List<Device> getThings(String groupId);

    /** Moves the links of location oldId to groupId. */
    @Query("UPDATE OR REPLACE ThingUdid SET groupId = :groupId WHERE groupId = :oldId")
    void updateLink(String groupId, String oldId);
}

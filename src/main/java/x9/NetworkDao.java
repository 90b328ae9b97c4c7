/*
 * Room DAO over the Automation table; inserts replace rows that share a primary key, and delete
 * removes the row matching the given object's key.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.Automation;

import java.util.List;

/** Routines (Automation rows). */
@Dao
public interface NetworkDao {
    @Query("SELECT * FROM Automation")
    List<Automation> getAll();

    /**
     * Returns null when no Automation has that id.
     */
    @Query("SELECT * FROM Automation WHERE id = :id")
    Automation getById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Automation automation);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Automation> automations);

    /**
     * Changes nothing when the primary key is not stored.
     */
    @Update
    void update(Automation automation);

    @Delete
    void delete(Automation automation);

    @Query("DELETE FROM Automation")
    void deleteAll();
}

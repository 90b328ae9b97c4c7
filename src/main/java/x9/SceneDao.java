/*
 * Room DAO over the Group entity, whose table these queries name mesh_group; inserts replace rows
 * that share a primary key.
 */
package x9;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galvoza.db.dbModels.Group;

import java.util.List;

/** Meshes (Group rows). */
@Dao
public interface SceneDao {
    @Query("SELECT * FROM mesh_group")
    List<Group> getAll();

    /**
     * Returns null when no group has that id.
     */
    @Query("SELECT * FROM mesh_group WHERE id = :id")
    Group getById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Group group);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Group> groups);

    @Update
    void update(Group group);

    /**
     * Deletes only the mesh_group row; this query does not touch Device rows with that meshId.
     */
    @Query("DELETE FROM mesh_group WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM mesh_group")
    void deleteAll();
}

/*
 * Lists, adds and removes PendingRequest rows; delete finds the row by its id primary key.
 */
package w9;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PendingRequestDao {
    @Query("SELECT * FROM PendingRequest")
    List<PendingRequest> getAll();

    @Insert
    void insert(PendingRequest request);

    @Delete
    void delete(PendingRequest request);
}

/*
 * Declares the queue operations on the dora_events table: read at most 200 rows with the lowest
 * ids first, insert rows while skipping any that conflict, purge rows whose expiry_date is before
 * a given time, and delete given rows by primary key.
 */
package app.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {

    @Query("SELECT * FROM dora_events ORDER BY id ASC LIMIT 200")
    List<EventEntity> getEvents();

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertEvents(List<EventEntity> eventList);

    @Query("DELETE FROM dora_events WHERE expiry_date < :currentTime")
    void deleteOlderThan(long currentTime);

    @Delete
    void deleteEvents(List<EventEntity> events);

}

/*
 * Deletes one queued event row per entity by matching its primary key; no other field of the
 * entity is used.
 */
package app.storage;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter<EventEntity> {
    @Override
    public String createQuery() {
        return "DELETE FROM `dora_events` WHERE `id` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        // Binds the entity id as the only placeholder, so an entity whose id is 0 matches no row.
        stmt.bindLong(1, value.eventId);
    }

    public EventDeleteAdapter(RoomDatabase database) {
        super(database);
    }
}

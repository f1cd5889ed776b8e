/*
 * Reusable delete that removes every event whose expiry_date is strictly less than the bound time,
 * so a row expiring exactly at that time is kept.
 */
package app.storage;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class ExpiredEventsDeleteStatement extends SharedSQLiteStatement {
    @Override
    public String createQuery() {
        final String _query = "DELETE FROM dora_events WHERE expiry_date < ?";
        return _query;
    }

    public ExpiredEventsDeleteStatement(RoomDatabase database) {
        super(database);
    }
}

/*
 * Builds the insert statement for queued events and binds one entity's eleven fields to its
 * placeholders in column order. Conflicting rows are skipped silently because of INSERT OR IGNORE.
 */
package app.storage;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class EventInsertAdapter extends EntityInsertionAdapter<EventEntity> {
    @Override
    public String createQuery() {
        return "INSERT OR IGNORE INTO `dora_events` (`id`,`expiry_date`,`name`,`type`,`value_micros`,`currency_code`,`count`,`time_stamp`,`uuid`,`individual_custom_params`,`config_version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        // Placeholder numbers must follow the column list in the query: id is 1 and config_version
        // is 11.
        stmt.bindLong(1, value.eventId);
        stmt.bindLong(2, value.expiryDate);
        // Null strings are bound with bindNull, because binding a null through bindString is not
        // allowed.
        if (value.name == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.name);
        }
        if (value.type == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.type);
        }
        stmt.bindLong(5, value.valueMicros);
        if (value.currencyCode == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, value.currencyCode);
        }
        stmt.bindLong(7, value.count);
        stmt.bindLong(8, value.timeStamp);
        if (value.uuid == null) {
            stmt.bindNull(9);
        } else {
            stmt.bindString(9, value.uuid);
        }
        if (value.individualCustomParams == null) {
            stmt.bindNull(10);
        } else {
            stmt.bindString(10, value.individualCustomParams);
        }
        if (value.configVersion == null) {
            stmt.bindNull(11);
        } else {
            stmt.bindString(11, value.configVersion);
        }
    }

    public EventInsertAdapter(RoomDatabase database) {
        super(database);
    }
}

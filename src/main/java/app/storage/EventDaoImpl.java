/*
 * Implements the event queue queries on a Room database by handing work to three helper
 * statements. Inserts and deletes each run in one transaction, so a batch is applied whole or
 * rolled back if the adapter throws. The expiry purge borrows a reusable compiled statement and
 * returns it after the transaction ends. Reads map each cursor row to an EventEntity by column
 * name.
 */
package app.storage;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDaoImpl implements EventDao {
    public final RoomDatabase database;

    public final EventInsertAdapter insertAdapter;

    public final EventDeleteAdapter deleteAdapter;

    // Shared compiled statement for the expiry purge; callers must pair every acquire with a
    // release so it can be reused.
    public final ExpiredEventsDeleteStatement expiredDeleteStatement;

    public EventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EventInsertAdapter(database);
        this.deleteAdapter = new EventDeleteAdapter(database);
        this.expiredDeleteStatement = new ExpiredEventsDeleteStatement(database);
    }

    @Override
    public void insertEvents(List<EventEntity> eventList) {
        // Room throws here if called from inside a coroutine-suspending transaction, before any
        // work starts.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful is reached only if every insert returns; an exception skips
            // it, and endTransaction then rolls back the whole list.
            this.insertAdapter.insert(eventList);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteEvents(List<EventEntity> events) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Each entity is deleted by its id alone; ids with no matching row change nothing.
            this.deleteAdapter.handleMultiple(events);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteOlderThan(long currentTime) {
        this.database.assertNotSuspendingTransaction();
        // The statement is bound before the transaction opens, and its single placeholder is the
        // cutoff time in milliseconds.
        final SupportSQLiteStatement _stmt = this.expiredDeleteStatement.acquire();
        _stmt.bindLong(1, currentTime);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Released after endTransaction so the statement is handed back even when the update
            // throws.
            this.expiredDeleteStatement.release(_stmt);
        }
    }

    @Override
    public List<EventEntity> getEvents() {
        // Must match the query on the interface: oldest ids first, capped at 200 rows per read.
        final String _sql = "SELECT * FROM dora_events ORDER BY id ASC LIMIT 200";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        // No cancellation signal is passed, so the read runs to completion once started.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry_date");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfValueInMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "value_micros");
            final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfIndividualCustomParams = CursorUtil.getColumnIndexOrThrow(_cursor, "individual_custom_params");
            final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_version");
            // Sized from the row count, which is at most 200 because of the LIMIT.
            final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final EventEntity _item;
                _item = new EventEntity();
                // Integer and long columns are read directly with no null check; only the text
                // columns are tested for NULL below.
                _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
                _item.expiryDate = _cursor.getLong(_cursorIndexOfExpiryDate);
                // Each nullable text column is checked with isNull so a NULL stays null rather
                // than being read as a string.
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.name = null;
                } else {
                    _item.name = _cursor.getString(_cursorIndexOfName);
                }
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _item.type = null;
                } else {
                    _item.type = _cursor.getString(_cursorIndexOfType);
                }
                _item.valueMicros = _cursor.getLong(_cursorIndexOfValueInMicros);
                if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
                    _item.currencyCode = null;
                } else {
                    _item.currencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
                }
                _item.count = _cursor.getInt(_cursorIndexOfCount);
                _item.timeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                if (_cursor.isNull(_cursorIndexOfUuid)) {
                    _item.uuid = null;
                } else {
                    _item.uuid = _cursor.getString(_cursorIndexOfUuid);
                }
                if (_cursor.isNull(_cursorIndexOfIndividualCustomParams)) {
                    _item.individualCustomParams = null;
                } else {
                    _item.individualCustomParams = _cursor.getString(_cursorIndexOfIndividualCustomParams);
                }
                if (_cursor.isNull(_cursorIndexOfConfigVersion)) {
                    _item.configVersion = null;
                } else {
                    _item.configVersion = _cursor.getString(_cursorIndexOfConfigVersion);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}

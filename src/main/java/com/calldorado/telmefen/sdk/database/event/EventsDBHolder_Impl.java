/*
 * Implements the Room database for the event table: it creates and validates the dora_events
 * schema, tracks changes to that table, clears it, and lazily builds the DAO. createOpenHelper
 * wires a RoomOpenHelper delegate whose callbacks do three things: create tables on first open,
 * check the on-disk columns against the expected ones, and forward create, open and
 * destructive-migration events to registered callbacks. onOpen stores the database object before
 * the invalidation tracker is started on it. The DAO instance is shared across threads and built
 * at most once.
 */
package com.calldorado.telmefen.sdk.database.event;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.storage.EventDao;
import app.storage.EventDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventsDBHolder_Impl extends EventsDBHolder {
    /**
     * Volatile, so a DAO published by one thread under the lock is seen fully built by threads
     * that read it without the lock.
     */
    public volatile EventDaoImpl eventDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Version 4 here matches the @Database version. The two hash strings after the delegate
        // let the helper compare the schema identity against the one stored in room_master_table.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4){

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // These columns must mirror the ones checked in onValidateSchema; changing one
                // without the other makes validation fail on open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `dora_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `expiry_date` INTEGER NOT NULL, `name` TEXT, `type` TEXT, `value_micros` INTEGER NOT NULL, `currency_code` TEXT, `count` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `uuid` TEXT, `individual_custom_params` TEXT, `config_version` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity that later opens compare against.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'de1584edbaab0e5f030310e7544bcfab')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only dora_events is dropped. Each registered callback is then told a destructive
                // migration happened.
                _db.execSQL("DROP TABLE IF EXISTS `dora_events`");
                if (EventsDBHolder_Impl.this.mCallbacks != null) {
                    int _size = EventsDBHolder_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        EventsDBHolder_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (EventsDBHolder_Impl.this.mCallbacks != null) {
                    int _size = EventsDBHolder_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        EventsDBHolder_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored before the tracker starts, so the tracker and the
                // callbacks get an open handle.
                EventsDBHolder_Impl.this.mDatabase = _db;
                EventsDBHolder_Impl.this.internalInitInvalidationTracker(_db);
                if (EventsDBHolder_Impl.this.mCallbacks != null) {
                    int _size = EventsDBHolder_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        EventsDBHolder_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column gives the name, SQL type, NOT NULL flag, primary-key position (1 for
                // id, 0 for the rest), default value and source. For example, value_micros must be
                // a non-null INTEGER.
                HashMap _columnsDoraEvents = new HashMap(11);
                _columnsDoraEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDoraEvents.put("expiry_date", new TableInfo.Column("expiry_date", "INTEGER", true, 0, null, 1));
                _columnsDoraEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsDoraEvents.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsDoraEvents.put("value_micros", new TableInfo.Column("value_micros", "INTEGER", true, 0, null, 1));
                _columnsDoraEvents.put("currency_code", new TableInfo.Column("currency_code", "TEXT", false, 0, null, 1));
                _columnsDoraEvents.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                _columnsDoraEvents.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0, null, 1));
                _columnsDoraEvents.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
                _columnsDoraEvents.put("individual_custom_params", new TableInfo.Column("individual_custom_params", "TEXT", false, 0, null, 1));
                _columnsDoraEvents.put("config_version", new TableInfo.Column("config_version", "TEXT", false, 0, null, 1));
                HashSet _foreignKeysDoraEvents = new HashSet(0);
                HashSet _indicesDoraEvents = new HashSet(0);
                TableInfo _infoDoraEvents = new TableInfo("dora_events", _columnsDoraEvents, _foreignKeysDoraEvents, _indicesDoraEvents);
                TableInfo _existingDoraEvents = TableInfo.read(_db, "dora_events");
                // Any difference in columns, foreign keys or indices fails validation. The message
                // then shows the expected and found layouts together.
                if (!_infoDoraEvents.equals(_existingDoraEvents)) {
                    return new RoomOpenHelper.ValidationResult(false, "dora_events(com.calldorado.telmefen.sdk.database.event.EventEntity).\n Expected:\n" + _infoDoraEvents + "\n" + " Found:\n" + _existingDoraEvents);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "de1584edbaab0e5f030310e7544bcfab", "70a8d2515ed776abe2001f19fef387e2");
        // The helper is built by the factory the configuration supplies, under the configured
        // database name.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only dora_events is watched for changes, with no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dora_events");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, because the work below is blocking disk I/O on the
        // whole file.
        this.assertNotMainThread();
        SupportSQLiteDatabase _db = this.getOpenHelper().getWritableDatabase();
        try {
            // Rows are deleted inside a transaction, and the finally block always ends it, even
            // when the delete throws.
            this.beginTransaction();
            _db.execSQL("DELETE FROM `dora_events`");
            this.setTransactionSuccessful();
        }
        finally {
            this.endTransaction();
            // The checkpoint writes WAL contents back into the main file. VACUUM runs only outside
            // a transaction because SQLite rejects it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The DAO needs no type converters.
        _typeConvertersMap.put(EventDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations exist, so an empty list is returned.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public EventDao eventDao() {
        // The fast path reads the volatile field without locking. The second null check inside the
        // lock stops two threads from each creating a DAO.
        if (this.eventDao != null) {
            return this.eventDao;
        }
        synchronized (this) {
            if (this.eventDao == null) {
                this.eventDao = new EventDaoImpl(this);
            }
            return this.eventDao;
        }
    }
}

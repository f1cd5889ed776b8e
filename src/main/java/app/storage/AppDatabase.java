/*
 * Keeps one shared holder for the events database, plus the migration from schema version 3 to 4,
 * which discards any old event rows and recreates the table.
 */
package app.storage;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.calldorado.telmefen.sdk.database.event.EventsDBHolder;

/**
 * Holds the events database that EventSender.initialize builds.
 */
public final class AppDatabase {

    public static final AppDatabase INSTANCE = new AppDatabase();

    /**
     * Stays null until some code assigns it; volatile makes that assignment visible to other
     * threads that read it, such as the tests' worker threads.
     */
    public volatile EventsDBHolder eventsDb;

    /**
     * Into version 4: the table is made anew in the schema that EventsDBHolder_Impl creates.
     */
    public static final Migration MIGRATION = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Dropping first means version 3 rows are lost rather than converted, and the create
            // below never meets an older table layout.
            db.execSQL("DROP TABLE IF EXISTS `dora_events`");
            db.execSQL("CREATE TABLE IF NOT EXISTS `dora_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `expiry_date` INTEGER NOT NULL, `name` TEXT, `type` TEXT, `value_micros` INTEGER NOT NULL, `currency_code` TEXT, `count` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `uuid` TEXT, `individual_custom_params` TEXT, `config_version` TEXT)");
        }
    };
}

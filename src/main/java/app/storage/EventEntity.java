/*
 * Room table mapping for one queued event, whose rows are written by the insert adapter, read back
 * in id order and purged by expiry_date.
 */
package app.storage;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

@Entity(tableName = "dora_events")
public final class EventEntity {

    /**
     * Defaults to 0, which the insert statement turns into NULL so SQLite assigns a fresh id.
     */
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    public int eventId;

    /**
     * Epoch milliseconds; rows with a value below the purge cutoff are deleted.
     */
    @ColumnInfo(name = "expiry_date")
    public long expiryDate;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "value_micros")
    public long valueMicros;

    @ColumnInfo(name = "currency_code")
    public String currencyCode;

    @ColumnInfo(name = "count")
    public int count;

    @ColumnInfo(name = "time_stamp")
    public long timeStamp;

    /**
     * A new random value is generated for every instance, even one being filled from the cursor
     * before its stored uuid replaces it.
     */
    @ColumnInfo(name = "uuid")
    public String uuid = UUID.randomUUID().toString();

    @ColumnInfo(name = "individual_custom_params")
    public String individualCustomParams;

    @ColumnInfo(name = "config_version")
    public String configVersion;
}

package app.sync;

import com.calldorado.telmefen.sdk.database.event.EventsDBHolder;

import app.dora.DoraHelper;
import app.storage.AppDatabase;
import app.storage.EventEntity;

import java.util.List;
import java.util.TimerTask;

// Timer task that drops expired events and sends the events
// still queued in the database, unless a flush is already running
// or the daily quota is reached.

public final class EventFlushTask extends TimerTask {

    @Override
    public void run() {
        // Locks the same monitor as EventSender's static synchronized methods, so a timed flush
        // never overlaps scheduleDispatch or dispatchBatch.
        synchronized (EventSender.class) {
            SdkSettings app = SdkSettings.INSTANCE;
            EventsDBHolder db = AppDatabase.INSTANCE.eventsDb;

            // Only one flush at a time; the flag stays set until the send callback clears it.
            if (app.flushing) {
                return;
            }
            app.flushing = true;

            long now = System.currentTimeMillis();
            db.eventDao().deleteOlderThan(now);

            // Passing 0 counts no new events against the quota.
            if (DoraHelper.isDailyQuotaExceeded(0)) {
                app.flushing = false;
                return;
            }
            List<EventEntity> events = db.eventDao().getEvents();
            if (events.size() == 0) {
                app.flushing = false;
                return;
            }
            EventSender.dispatchBatch(events);
        }
    }

}

/*
 * Runs events from the public entry points to the server. initialize must run first: it opens the
 * event database, loads config and registers or patches the client. sendEvent and queueEvents
 * filter events, and prepareAndSend turns them into rows and saves them on a background thread.
 * scheduleDispatch then decides whether to post the queued rows now or leave them to the timer
 * flush. A flushing flag in the settings singleton, checked under the EventSender class lock,
 * stops a new flush from starting while one is marked running, and it is cleared when the response
 * or failure is handled.
 */
package app.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.android.installreferrer.api.InstallReferrerClient;
import com.calldorado.telmefen.sdk.DoraSDK;
import com.calldorado.telmefen.sdk.base.DoraEventValue;
import com.calldorado.telmefen.sdk.database.event.EventsDBHolder;

import app.dora.AdvertisingIdHandler;
import app.dora.ClientRegistrar;
import app.dora.ClientRegistrar.ClientIdType;
import app.dora.DoraHelper;
import app.dora.InstallReferrerListener;
import app.dora.ReferrerHandler;
import app.network.NetworkHolder;
import app.storage.AppDatabase;
import app.storage.EventEntity;

import models.client.ClientModel;
import models.event.Event;
import models.event.EventBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Validates events, stores them in the database and sends them.
 */

public final class EventSender {

    /**
     * Static synchronized, so concurrent initialize calls run one at a time.
     */
    public synchronized static void initialize(Context ctx, String clientId, String appKey, @Nullable HashMap<String, String> initParams,
                                               @NonNull DoraSDK.DoraCallback changeCallback, @Nullable DoraSDK.DoraConfigCallback configCallback) {

        // A null context is reported through onSdkNotInit, and initialized stays false so a later
        // call can try again.
        if (ctx == null) {
            changeCallback.onSdkNotInit();
            return;
        }

        Context applicationCtx = ctx.getApplicationContext();
        SdkSettings app = SdkSettings.INSTANCE;

        if (app.initialized) {
            return; // SDK was already initialized
        }
        // The flag is set before setup, so any later initialize call returns at once, even if the
        // steps below throw.
        app.initialized = true;
        app.setup(applicationCtx, clientId, appKey);

        // validate custom params
        if (initParams != null && !app.advancedMode) {
            // At most 30 entries are accepted; with 31 the callback fires and no custom params are
            // stored at all.
            if (initParams.size() <= 30) {
                app.customParams = initParams;
            } else {
                changeCallback.onMaxParamsSetExceeded();
            }
        }

        // With destructive fallback, a schema change that has no migration path drops and
        // recreates the table, so queued events are lost.
        AppDatabase.INSTANCE.eventsDb =
                Room.databaseBuilder(applicationCtx, EventsDBHolder.class, "dora_events")
                        .addMigrations(AppDatabase.MIGRATION)
                        .fallbackToDestructiveMigration()
                        .build();

        ConfigStore configStore = ConfigStore.INSTANCE;
        // Context and callback are assigned under the store's lock before loadConfig, so the load
        // sees both.
        synchronized (configStore) {
            configStore.context = applicationCtx;
            configStore.configCallback = configCallback;
            configStore.loadConfig(false);
        }

        if (app.advancedMode) {
            boolean shouldFetchReferrer = app.referrerEnabled;
            boolean shouldFetchAdvertisingId = app.advertiserIdEnabled;
            // The persisted flags are read up front; each fetch-enabled id is fetched fresh, and
            // otherwise an already enabled stored id is sent as a patch.
            boolean hasPersistedReferrerId = app.isClientIdEnabled(ClientIdType.REFERRER);
            boolean hasPersistedAdvertisingId = app.isClientIdEnabled(ClientIdType.ADVERTISER_ID);
            boolean hasPersistedPlatformId = app.isClientIdEnabled(ClientIdType.PLATFORM);
            // query referrer

            if (shouldFetchReferrer) {
                ReferrerHandler referrerHandler = new ReferrerHandler();
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(applicationCtx).build();
                referrerClient.startConnection(new InstallReferrerListener(referrerClient, referrerHandler));
            } else if (hasPersistedReferrerId) {
                ClientRegistrar.patchClient(ClientIdType.REFERRER);
            }

            if (shouldFetchAdvertisingId) {
                DoraHelper.fetchAdvertisingId(applicationCtx, new AdvertisingIdHandler());
            } else if (hasPersistedAdvertisingId) {
                ClientRegistrar.patchClient(ClientIdType.ADVERTISER_ID);
            }

            // The platform id has no fetch step and is patched whenever it is enabled.
            if (hasPersistedPlatformId) {
                ClientRegistrar.patchClient(ClientIdType.PLATFORM);
            }

        } else {
            // Without advanced mode the client is created rather than patched.
            ClientRegistrar.createClient(applicationCtx);
        }

        // refresh once the sync interval has passed
        boolean shouldRefreshData = System.currentTimeMillis() > app.lastSyncTime + app.syncInterval;

        if (shouldRefreshData) {
            ClientRegistrar.refreshConfig();
        }

    }

    public static void sendEvent(String name, String type, DoraEventValue value, int count, HashMap<String, String> parameters,
                                 @NonNull DoraSDK.DoraCallback changeCallback) {
        Timber.d("Preparing for send event name: %s", name);
        SdkSettings app = SdkSettings.INSTANCE;
        // Every event is rejected until initialize has set the flag.
        if (!app.initialized) {
            changeCallback.onSdkNotInit();
            return;
        }

        // A true result means the name or type failed validation, and the event is dropped; the
        // helper gets the callback for its own reporting.
        if (DoraHelper.validateEventNameAndType(name, type, changeCallback)) {
            return;
        }


        if (!app.isWhiteListed(name)) {
            changeCallback.onEventNotWhiteListed(name);
            return;
        }

        List<EventData> eventsList = new ArrayList<>();
        // The single event is wrapped in a list so it follows the same path as a batch.
        eventsList.add(new EventData(name, type, value, count, parameters));

        prepareAndSend(eventsList, changeCallback);
    }

    /**
     * Removes rejected events from the caller's list in place, so the list must be modifiable.
     */
    public static void queueEvents(List<EventData> events, @NonNull DoraSDK.DoraCallback changeCallback) {
        Timber.d("Preparing for send events list: %s", events.toString());

        SdkSettings app = SdkSettings.INSTANCE;
        if (!app.initialized) {
            changeCallback.onSdkNotInit();
            return;
        }

        Iterator<EventData> iterator = events.iterator();

        while (iterator.hasNext()) {
            EventData event = iterator.next();
            boolean shouldRemove = DoraHelper.validateEventNameAndType(event.name, event.type, changeCallback);

            if (shouldRemove) {
                iterator.remove();
            } else if (!app.isWhiteListed(event.name)) {
                iterator.remove();
                changeCallback.onEventNotWhiteListed(event.name);
            }

        }

        // If every event was filtered out, nothing is stored or scheduled.
        if (events.isEmpty()) {
            return;
        }

        prepareAndSend(events, changeCallback);
    }

    public static void prepareAndSend(List<EventData> eventsList, @NonNull DoraSDK.DoraCallback changeCallback) {
        SdkSettings app = SdkSettings.INSTANCE;

        // convert the events to database entities
        List<EventEntity> entityList = new ArrayList<>();
        for (EventData event : eventsList) {
            // The time is taken per event, so events in one batch can carry slightly different
            // timestamps.
            long now = System.currentTimeMillis();
            EventEntity entity = new EventEntity();
            entity.name = event.name;
            entity.type = event.type;
            // Without a value, valueMicros stays 0 and currencyCode stays null.
            if (event.value != null) {
                entity.valueMicros = event.value.getValue();
                entity.currencyCode = event.value.getCurrencyCode();
            }

            entity.count = event.count;
            entity.timeStamp = now;
            // expires after three months
            entity.expiryDate = now + 7889400000L;
            entity.configVersion = app.localConfigVersion;

            if (!event.params.isEmpty()) {
                HashMap<String, String> params = event.params;

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries are written as "key":"value" followed by a comma, with no braces, so
                    // {a=1} becomes "a":"1", with the trailing comma kept.
                    sb.append("\"").append(key).append("\"").append(":").append("\"").append(value).append("\"").append(",");
                }
                entity.individualCustomParams = sb.toString();
            }

            entityList.add(entity);
        }

        // A fresh single-thread executor runs the database work off the caller's thread; shutdown
        // still lets the queued task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveAndSend(entityList, changeCallback));
        executor.shutdown();
    }

    /**
     * Shares the EventSender class lock with the timer flush task, so their checks and updates of
     * the flushing flag never interleave.
     */
    public static synchronized void scheduleDispatch(List<EventEntity> entities,@NonNull DoraSDK.DoraCallback changeCallback) {
        SdkSettings app = SdkSettings.INSTANCE;
        EventsDBHolder db = AppDatabase.INSTANCE.eventsDb;

        // reschedule the timer
        app.flushTimer.cancel();
        app.flushTimer = new Timer();
        app.flushTimer.schedule(new EventFlushTask(), app.flushIntervalSeconds * 1000L);

        // dont attempt to flush if there is one in progress
        if (app.flushing) {
            return;
        }
        app.flushing = true;

        long now = System.currentTimeMillis();
        // Expired rows are purged before the queue is read, so they are never sent.
        db.eventDao().deleteOlderThan(now);

        // The quota check uses the count of newly saved entities, not the size of the stored
        // queue.
        boolean willExceedMaxDailyCount = DoraHelper.isDailyQuotaExceeded(entities.size());

        if (willExceedMaxDailyCount) {
            changeCallback.onMaxEventsPerDayExceeded();
            app.flushing = false;
            return;
        }

        // More than 50 entities in one call are reported, but they were already inserted and stay
        // queued for the timer flush.
        if (entities.size() > 50) {
            changeCallback.onMaxEventsPerTryExceeded();
            app.flushing = false;
            return;
        }

        List<EventEntity> events = db.eventDao().getEvents();
        if (events.size() == 0) {
            app.flushing = false;
            return;
        }

        // minimum batch size make sure that we receive enough to send
        if (events.size() < app.batchSize) {
            app.flushing = false;
            return;
        }

        // update eventsSent count for quota
        int currentTotal = app.eventTrackingCount;
        // The quota counter grows by the newly saved entities, while the batch sent can hold up to
        // 200 stored rows.
        app.setEventTrackingCount(currentTotal + entities.size());
        dispatchBatch(events);
    }

    public synchronized static void dispatchBatch(List<EventEntity> eventEntities) {
        SdkSettings app = SdkSettings.INSTANCE;
        EventsDBHolder db = AppDatabase.INSTANCE.eventsDb;


        // Rows are mapped to transfer objects for the request, and the same entity list is kept
        // for deletion on success.
        List<Event> eventDtoList = DoraHelper.mapEvents(eventEntities);
        NetworkHolder nh = NetworkHolder.INSTANCE;

        retrofit2.Callback<Void> callback = new Callback<Void>() {

            private void handleResponse(Response<Void> response, EventsDBHolder db, List<EventEntity> events, SdkSettings app) {
                try {
                    // Rows are deleted only after a successful response; on any other status they
                    // remain queued and are sent again by a later flush.
                    if (response.isSuccessful()) {
                        db.eventDao().deleteEvents(events);
                        Timber.d("Successfully dispatched events");
                    } else {
                        Timber.d("Unsuccesfull response, code = %s", response.code());
                    }
                    // The flag is cleared on every path of this handler, including the exception
                    // branch below.
                    app.flushing = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    app.flushing = false;
                    DoraSDK.sendErrorEvent("DORA_ERROR", "e", "retrofit, send event response", ex);
                    Timber.d("Error in event response, ex = %s", ex.getMessage());
                }
            }

            @Override
            public void onResponse(@NonNull retrofit2.Call<Void> call, @NonNull Response<Void> response) {
                // Database work is moved off the thread that delivers the Retrofit callback, since
                // Room rejects queries on the main thread by default.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> handleResponse(response, db, eventEntities, app));
                executor.shutdown();

            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<Void> call, @NonNull Throwable t) {
                // On a network failure no rows are deleted, so the whole batch stays queued for a
                // retry.
                app.flushing = false;
                Timber.d("Failed to send event, error = %s", t.getMessage());
            }
        };

        String clientId = app.clientId;
        // The request is enqueued asynchronously; the flushing flag stays set until one of the
        // callbacks runs.
        nh.statsApi.sendEvent(app.eventEndpoint, clientId,
                new EventBatch(new ClientModel(), eventDtoList)
        ).enqueue(callback);

    }

    public static void saveAndSend(List<EventEntity> events, DoraSDK.DoraCallback changeCallback) {
        try {
            EventsDBHolder db = AppDatabase.INSTANCE.eventsDb;

            // Rows are stored before any send, so a failed upload leaves them in the database.
            db.eventDao().insertEvents(events);
            EventSender.scheduleDispatch(events, changeCallback);

        } catch (Exception ex) {
            ex.printStackTrace();
            DoraSDK.sendErrorEvent("DORA_ERROR", "e", "send event, saving event in DB and sending", ex);
        }
    }

}

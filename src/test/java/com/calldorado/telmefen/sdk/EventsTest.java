/*
 * Robolectric tests of the event path, in which DoraSDK.sendEvent and sendEvents validate events,
 * store them as rows in the events table, and a flush sends the rows to the server and deletes
 * them. The tests read the events the server received for the current client key and count stored
 * rows on a worker thread. They cover parameter merging and limits, the whitelist, error events,
 * rows kept while the server is down, per-try and daily caps, and deletion of expired rows.
 * Setting flushIntervalSeconds to 1 lets the timer flush within a wait.
 */
package com.calldorado.telmefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calldorado.telmefen.sdk.base.DoraEventValue;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.storage.AppDatabase;
import app.storage.EventEntity;
import app.sync.EventData;
import app.sync.SdkSettings;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends ServerTestBase {

    private static final String WHITELIST_CONFIG = "{\"config\":{\"version\":{\"key\":\"v1\"},"
            + "\"content\":{\"whitelist\":{\"open\":\"1\",\"buy\":\"1\"}}}}";

    /**
     * Gives an empty list until the server has received anything for this client.
     */
    private List<JsonObject> received() {
        return server.events.getOrDefault(DoraSDK.getClientKey(), Collections.emptyList());
    }

    private JsonObject receivedEvent(String name) {
        for (JsonObject event : received()) {
            if (event.get("name").getAsString().equals(name)) return event;
        }
        return null;
    }

    /** Room refuses the main thread, which is the test's. */
    private static <T> T onWorker(Callable<T> job) {
        try {
            // Each call uses a new single-thread executor; get() blocks until the job ends, and
            // any failure is rethrown wrapped in a RuntimeException.
            return Executors.newSingleThreadExecutor().submit(job).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int storedEvents() {
        return onWorker(() -> AppDatabase.INSTANCE.eventsDb.eventDao().getEvents().size());
    }

    @Test
    public void sentEventsReachTheServerWithTheirParamsAndLeaveTheTableEmpty() throws Exception {
        start();
        SdkSettings.INSTANCE.flushIntervalSeconds = 1;
        DoraSDK.setCustomParam("theme", "dark");
        HashMap<String, String> own = new HashMap<>();
        own.put("theme", "light");
        own.put("level", "3");

        // 1990000 micros is 1.99 EUR, with a count of 2 and the event's own params.
        DoraSDK.sendEvent("buy", "shop", new DoraEventValue(1990000, "EUR"), 2, own);
        DoraSDK.sendEvent("open", "app");
        waitFor(() -> received().size() == 2 && storedEvents() == 0);

        JsonObject buy = receivedEvent("buy");
        assertEquals("shop", buy.get("type").getAsString());
        assertEquals(2, buy.get("count").getAsInt());
        assertEquals(1990000, buy.getAsJsonObject("event_value").get("value_micros").getAsLong());
        assertEquals("EUR", buy.getAsJsonObject("event_value").get("currency_code").getAsString());
        // An event's own param wins over a global one with the same key: buy gets theme light,
        // while open, which has no own params, keeps the global dark.
        assertEquals(2, buy.getAsJsonObject("custom_params").size());
        assertEquals("light", buy.getAsJsonObject("custom_params").get("theme").getAsString());
        assertEquals("3", buy.getAsJsonObject("custom_params").get("level").getAsString());
        // v1 is the version of the config served at start.
        assertEquals("v1", buy.get("client_config_version").getAsString());
        assertFalse(buy.get("event_id").getAsString().isEmpty());
        assertTrue(buy.has("event_sequence_number"));
        JsonObject open = receivedEvent("open");
        assertEquals(1, open.get("count").getAsInt());
        assertEquals("dark", open.getAsJsonObject("custom_params").get("theme").getAsString());
    }

    @Test
    public void sendEventsSendsTheValidEntriesAndDropsTheRest() throws Exception {
        writeConfig(WHITELIST_CONFIG);
        start();
        List<EventData> events = new ArrayList<>();
        events.add(new EventData("open", "app", null, 1, null));
        // The null name and the non-whitelisted "jump" are reported and dropped, and the other two
        // are sent.
        events.add(new EventData(null, "app", null, 1, null));
        events.add(new EventData("jump", "game", null, 1, null));
        events.add(new EventData("buy", "shop", null, 1, null));

        DoraSDK.sendEvents(events);
        waitFor(() -> received().size() == 2 && storedEvents() == 0);
        assertTrue(receivedEvent("open") != null && receivedEvent("buy") != null);
        assertEquals(List.of("onNullParameters event name", "onEventNotWhiteListed jump"), messages);
    }

    @Test
    public void sendErrorEventSendsACaughtError() throws Exception {
        start();
        DoraSDK.sendErrorEvent("DORA_ERROR", "Tag", "method", new IllegalStateException("x"));
        waitFor(() -> receivedEvent("caught_error") != null);
        JsonObject error = receivedEvent("caught_error");
        assertEquals("DORA_ERROR", error.get("type").getAsString());
        // The message joins the tag, the method and the throwable's toString with ", ".
        assertEquals("Tag, method, java.lang.IllegalStateException: x",
                error.getAsJsonObject("custom_params").get("message").getAsString());
    }

    @Test
    public void rowsStayWhileTheServerIsDownAndTheTimerSendsThemLater() throws Exception {
        start();
        SdkSettings.INSTANCE.flushIntervalSeconds = 1;
        int port = server.port();
        server.stop();
        try {
            DoraSDK.sendEvent("open", "app");
            // Waits until the failed flush has ended with its row still stored.
            waitFor(() -> storedEvents() == 1 && !SdkSettings.INSTANCE.flushing);
        } finally {
            // A server on the same port lets the timer's next flush send the kept row.
            server = new StubServer(port, configFile);
        }
        waitFor(() -> received().size() == 1 && storedEvents() == 0);
    }

    @Test
    public void rejectedEventsReachTheMessageCallbackAndAreNotStored() throws Exception {
        DoraSDK.sendEvent("open", "app");
        // Before start the event is refused with onSdkNotInit.
        assertEquals(List.of("onSdkNotInit"), messages);
        writeConfig(WHITELIST_CONFIG);
        start();
        messages.clear();

        DoraSDK.sendEvent(null, "app");
        DoraSDK.sendEvent("open", null);
        DoraSDK.sendEvent("jump", "game");
        assertEquals(List.of("onNullParameters event name", "onNullParameters event type",
                "onEventNotWhiteListed jump"), messages);
        // None of the rejected events became a row.
        assertEquals(0, storedEvents());
    }

    @Test
    public void illegalAndTooManyParamsAreDroppedFromTheEvent() throws Exception {
        start();
        SdkSettings.INSTANCE.flushIntervalSeconds = 1;
        HashMap<String, String> params = new HashMap<>();
        params.put("ok", "1");
        // The quote and comma in this value make only this param drop, while 31 params below
        // exceed the limit and the whole set is dropped.
        params.put("bad", "a\",\"b");
        DoraSDK.sendEvent("open", "app", params);
        HashMap<String, String> many = new HashMap<>();
        for (int i = 0; i < 31; i++) many.put("p" + i, "v");
        DoraSDK.sendEvent("buy", "shop", many);

        waitFor(() -> received().size() == 2);
        assertEquals("{\"ok\":\"1\"}", receivedEvent("open").get("custom_params").toString());
        assertFalse(receivedEvent("buy").has("custom_params"));
        assertEquals(List.of("onIllegalCharactersInParams", "onMaxParamsSetExceeded"), messages);
    }

    @Test
    public void perTryAndDailyLimitsKeepTheRowsUntilANewDay() throws Exception {
        start();
        List<EventData> events = new ArrayList<>();
        // 51 events trip onMaxEventsPerTryExceeded, so none is sent and all 51 stay stored.
        for (int i = 0; i < 51; i++) events.add(new EventData("open", "app", null, 1, null));
        DoraSDK.sendEvents(events);
        waitFor(() -> messages.contains("onMaxEventsPerTryExceeded") && !SdkSettings.INSTANCE.flushing);
        assertEquals(51, storedEvents());

        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SdkSettings.INSTANCE.setEventTrackingDay(today);
        // With today's count at 10000 the daily limit is reached, so the new row is stored and
        // nothing is sent.
        SdkSettings.INSTANCE.setEventTrackingCount(10000);
        DoraSDK.sendEvent("open", "app");
        waitFor(() -> messages.contains("onMaxEventsPerDayExceeded") && !SdkSettings.INSTANCE.flushing);
        assertEquals(52, storedEvents());
        assertTrue(received().isEmpty());

        // Moving the stored day to yesterday starts a new day, so all 53 rows go out, and
        // afterwards the stored count is 1.
        SdkSettings.INSTANCE.setEventTrackingDay(today - 1);
        DoraSDK.sendEvent("open", "app");
        waitFor(() -> received().size() == 53 && storedEvents() == 0);
        assertEquals(1, SdkSettings.INSTANCE.eventTrackingCount);
    }

    @Test
    public void expiredRowsAreDeletedBeforeASend() throws Exception {
        start();
        EventEntity expired = new EventEntity();
        expired.name = "old";
        expired.type = "app";
        // Expires one millisecond in the past and is inserted straight into the table, bypassing
        // the SDK's checks.
        expired.expiryDate = System.currentTimeMillis() - 1;
        onWorker(() -> {
            AppDatabase.INSTANCE.eventsDb.eventDao().insertEvents(List.of(expired));
            return null;
        });

        DoraSDK.sendEvent("open", "app");
        waitFor(() -> received().size() == 1 && storedEvents() == 0);
        // Only "open" arrives, so the expired row was deleted rather than sent.
        assertEquals("open", received().get(0).get("name").getAsString());
    }
}

/*
 * Runs each Robolectric test of the SDK against a local StubServer and records the SDK's messages.
 * The server, its temporary config file and the dora.baseUrl system property are set up by the
 * first test that finds the server null, and are reused after that. Before every test, the config
 * file is reset, the server's recorded clients and events are cleared, and the SDK singletons are
 * set back to a fresh-process state. A callback is then installed that appends each message's name
 * to messages. Tests call start() or init directly, then use waitFor to run the main looper until
 * a condition such as settled() holds.
 */
package com.calldorado.telmefen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.dora.ClientRegistrar.ClientIdType;
import app.sync.ConfigStore;
import app.sync.SdkSettings;
import server.StubServer;

/**
 * Starts the stand-in server once, on a free loopback port that dora.baseUrl points at, and gives
 * each test a fresh SDK process and a recorded messageCallback.
 */
public abstract class ServerTestBase {

    /**
     * Static, so later tests reuse the instance created by the first one instead of binding a new
     * port each time.
     */
    protected static StubServer server;
    protected static Path configFile;

    protected Context context;
    /**
     * JUnit makes a new test instance per test method, so this starts empty for every test; the
     * thread-safe list lets callbacks add entries while the test reads.
     */
    protected final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            configFile = Files.createTempFile("config", ".json");
            // Port 0 lets the operating system pick a free port; port() reads back the one
            // actually bound for the URL below.
            server = new StubServer(0, configFile);
            System.setProperty("dora.baseUrl", "http://127.0.0.1:" + server.port() + "/");
        }
        // Undoes any writeConfig from the previous test; the source path is resolved against the
        // working directory.
        Files.copy(Paths.get("stubs/config.json"), configFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Clearing the server's live maps means client() and clientHas only see what the current
        // test registered.
        server.clients.clear();
        server.events.clear();
        context = RuntimeEnvironment.getApplication();
        newProcess();
        // Replaces the previous test's callback; the two methods that take a name append it, e.g.
        // "onEventNotWhiteListed purchase".
        DoraSDK.messageCallback = new DoraSDK.DoraCallback() {
            public void onSdkNotInit() { messages.add("onSdkNotInit"); }
            public void onMaxEventsPerTryExceeded() { messages.add("onMaxEventsPerTryExceeded"); }
            public void onMaxEventsPerDayExceeded() { messages.add("onMaxEventsPerDayExceeded"); }
            public void onMaxParamsSetExceeded() { messages.add("onMaxParamsSetExceeded"); }
            public void onIllegalCharactersInParams() { messages.add("onIllegalCharactersInParams"); }
            public void onEventNotWhiteListed(String name) { messages.add("onEventNotWhiteListed " + name); }
            public void onNullParameters(String name) { messages.add("onNullParameters " + name); }
        };
    }

    /** What a new process of the host app starts with; the stored state stays. */
    protected static void newProcess() {
        SdkSettings settings = SdkSettings.INSTANCE;
        settings.initialized = false;
        settings.customParams = null;
        settings.conflictHandled = false;
        settings.flushing = false;
        settings.configRequestInFlight = false;
        settings.campaignCallback = null;
        // A cancelled Timer discards its scheduled tasks and accepts no new ones, so the old one
        // is stopped and a fresh one put in its place.
        settings.flushTimer.cancel();
        settings.flushTimer = new Timer();
        ConfigStore.INSTANCE.snapshot = null;
    }

    protected JsonObject client() {
        // ConcurrentHashMap.get throws on a null key, so this needs a client key to be set; it
        // gives null while the server has no record for that key.
        return server.clients.get(SdkSettings.INSTANCE.clientKey);
    }

    protected boolean clientHas(String field, String value) {
        JsonObject client = client();
        // The field is compared as JSON text, so a string keeps its quotes and the match is by
        // substring: "not_available" serializes as "\"not_available\"", which contains
        // not_available.
        return client != null && client.has(field) && client.get(field).toString().contains(value);
    }

    /** Registered, both lookups patched and their replies taken, and no config request open. */
    protected boolean settled() {
        SdkSettings settings = SdkSettings.INSTANCE;
        // Polled by waitFor, so every part must become true; if either field never holds
        // not_available, the wait fails after 10 seconds.
        return clientHas("advertiser_id", "not_available") && clientHas("referral", "not_available")
                && !settings.isClientIdEnabled(ClientIdType.ADVERTISER_ID)
                && !settings.isClientIdEnabled(ClientIdType.REFERRER) && !settings.configRequestInFlight;
    }

    /** A start of the host app, waited on until it has settled. */
    protected void start() throws InterruptedException {
        DoraSDK.init(context, "account-id", "account-key");
        waitFor(this::settled);
    }

    protected static void writeConfig(String json) throws Exception {
        // Replaces the file the server reads on each config request, so the next request gets this
        // body; startServer restores the default before the next test.
        Files.write(configFile, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, where the SDK's network callbacks arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after a false check, so a condition that already holds
        // returns without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs what is queued on the main looper, where the network callbacks land; the
            // short sleep gives the server and worker threads real time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

/*
 * Robolectric tests that start the SDK against a local stub server and check what a first or later
 * start sends: client registration, patches for the advertising ID, install referrer and platform,
 * config refresh, and retries. Most tests call start(), change stored settings or the server's
 * records, then call restart() to imitate a new app process and wait for the effect. The server's
 * client records, SdkSettings.INSTANCE and the "doraSdk" preferences are the shared state being
 * checked. The last test calls OperatorResolver directly with no server involved.
 */
package com.calldorado.telmefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.dora.ClientRegistrar;
import app.dora.ClientRegistrar.ClientIdType;
import app.dora.InstallReferrerListener;
import app.dora.OperatorCode;
import app.dora.OperatorResolver;
import app.dora.ReferrerHandler;
import app.sync.SdkSettings;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClientRegistrationTest extends ServerTestBase {

    /**
     * Re-runs init on top of newProcess() with the same account values, so state stored by an
     * earlier start is read again; this init passes no property map and no ready callback.
     */
    private void restart() throws InterruptedException {
        newProcess();
        DoraSDK.init(context, "account-id", "account-key");
    }

    @Test
    public void firstStartRegistersTheClientPatchesTheAdvertisingIdAndFetchesTheConfig() throws Exception {
        // The "plan" property should come back under the registered client's "properties" object.
        HashMap<String, String> initMap = new HashMap<>();
        initMap.put("plan", "free");
        // Counts ready-callback calls; the wait below needs at least one.
        AtomicInteger ready = new AtomicInteger();
        DoraSDK.init(context, "account-id", "account-key", initMap, ready::incrementAndGet);

        waitFor(() -> settled() && ready.get() > 0);
        assertEquals(1, server.clients.size());
        JsonObject client = server.clients.get(DoraSDK.getClientKey());
        assertEquals("account-key", client.get("app_key").getAsString());
        assertTrue(client.has("install_time"));
        JsonObject platform = client.getAsJsonObject("platform");
        assertEquals("Android SDK", platform.get("os").getAsString());
        assertEquals("35", platform.get("os_version").getAsString());
        assertEquals("en_US", platform.get("locale").getAsString());
        // 310 is the code taken from the en_US locale when no network operator is set, as the last
        // test shows.
        assertEquals(310, platform.get("mcc").getAsInt());
        assertEquals("free", client.getAsJsonObject("properties").get("plan").getAsString());
        // The 0 is the fallback if the key is absent, so reading 3 shows the stub server's config
        // was fetched.
        assertEquals(3, DoraSDK.getConfigValue("ads", "limit", 0));
    }

    @Test
    public void laterStartRepeatsAPendingLookupAndResendsAnIdTheServerDidNotTake() throws Exception {
        start();
        String key = DoraSDK.getClientKey();
        // the referrer lookup found no service, the advertising ID patch found no client
        new InstallReferrerListener(new TestReferrerClient(null), new ReferrerHandler())
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
        // Removing the record makes the advertising ID patch find no client, so the ID stays
        // marked for sending.
        JsonObject stored = server.clients.remove(key);
        ClientRegistrar.patchClient(ClientIdType.ADVERTISER_ID);
        waitFor(() -> SdkSettings.INSTANCE.isClientIdEnabled(ClientIdType.ADVERTISER_ID));
        // The record is put back without both fields, so only a resend on the next start can fill
        // them.
        stored.remove("referral");
        stored.remove("advertiser_id");
        server.clients.put(key, stored);

        restart();
        // The pending referrer lookup is sent as "not_available" and both flags clear, while the
        // key stays the same and no second client is registered.
        waitFor(() -> clientHas("referral", "not_available") && clientHas("advertiser_id", "not_available")
                && !SdkSettings.INSTANCE.referrerEnabled
                && !SdkSettings.INSTANCE.isClientIdEnabled(ClientIdType.ADVERTISER_ID));
        assertEquals(key, DoraSDK.getClientKey());
        assertEquals(1, server.clients.size());
    }

    @Test
    public void laterStartPatchesAChangedPlatform() throws Exception {
        start();
        // A German locale changes both the locale string and the locale-derived mcc, from 310 to
        // 262.
        RuntimeEnvironment.setQualifiers("de-rDE");

        restart();
        waitFor(() -> clientHas("platform", "de_DE") && !SdkSettings.INSTANCE.isClientIdEnabled(ClientIdType.PLATFORM));
        assertEquals(262, client().getAsJsonObject("platform").get("mcc").getAsInt());
    }

    @Test
    public void configIsRefreshedOnlyOnceTheSyncIntervalHasPassed() throws Exception {
        start();
        // The stub now serves config version "v2" with limit 7.
        writeConfig("{\"config\":{\"version\":{\"key\":\"v2\"},\"content\":{\"ads\":{\"limit\":\"7\"}}}}");

        restart();
        // Right after start the sync interval has not passed, so once no request is in flight the
        // old value 3 must remain.
        waitFor(() -> !SdkSettings.INSTANCE.configRequestInFlight);
        assertEquals(3, DoraSDK.getConfigValue("ads", "limit", 0));

        // Resetting lastSyncTime makes the interval count as elapsed; commit() writes it before
        // the restart reads it.
        context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).edit().putLong("lastSyncTime", 0).commit();
        restart();
        waitFor(() -> DoraSDK.getConfigValue("ads", "limit", 0) == 7);
    }

    @Test
    public void aClientKeyTheServerHasGetsANewKeyAndOneMoreTry() throws Exception {
        // A stored key that the server already holds forces the SDK to make a new key and register
        // again.
        context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).edit().putString("client_key", "taken").commit();
        server.clients.put("taken", new JsonObject());

        start();
        String key = DoraSDK.getClientKey();
        assertNotEquals("taken", key);
        assertTrue(server.clients.containsKey(key));
        assertEquals(key, context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).getString("client_key", null));
    }

    @Test
    public void theServerDownGetsARetryThatRegistersOnceItAnswers() throws Exception {
        // The port is kept so the replacement server listens where the SDK already points.
        int port = server.port();
        server.stop();
        try {
            DoraSDK.init(context, "account-id", "account-key");
            // the failed registration schedules its retry on the main looper
            waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
            assertFalse(SdkSettings.INSTANCE.advancedMode);
        } finally {
            // In finally, so a server exists again even if an assertion above fails.
            server = new StubServer(port, configFile);
        }
        // Moving the main looper clock on one minute runs the scheduled retry, which must now
        // register.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(this::settled);
    }

    @Test
    public void installReferrerAnswersArePatchedOrLeftPending() throws Exception {
        start();
        ReferrerHandler handler = new ReferrerHandler();

        // An OK answer sends the full referrer as "referral" and takes the campaign name from
        // utm_campaign.
        new InstallReferrerListener(new TestReferrerClient("https://shop.example/?utm_source=ads&utm_campaign=spring"), handler)
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        waitFor(() -> clientHas("referral", "utm_campaign=spring") && "spring".equals(SdkSettings.INSTANCE.campaignName));

        // FEATURE_NOT_SUPPORTED is final: "not_available" is sent and the lookup is turned off.
        new InstallReferrerListener(new TestReferrerClient(null), handler)
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
        waitFor(() -> clientHas("referral", "not_available"));
        assertFalse(SdkSettings.INSTANCE.referrerEnabled);

        // SERVICE_UNAVAILABLE sends nothing and leaves the lookup on for a later start, so the
        // check needs no wait.
        new InstallReferrerListener(new TestReferrerClient(null), handler)
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
        assertTrue(SdkSettings.INSTANCE.referrerEnabled);
    }

    @Test
    public void operatorCodeComesFromTheNetworkOperatorElseFromTheLocale() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // The operator string is mcc then mnc: "26201" gives 262 and 1.
        shadowOf(telephony).setNetworkOperator("26201");
        OperatorCode code = OperatorResolver.resolveOperatorCode(context);
        assertEquals(262, (int) code.getMcc());
        assertEquals(1, (int) code.getMnc());

        // An empty operator falls back to the locale, giving 310 and mnc 0 for en_US.
        shadowOf(telephony).setNetworkOperator("");
        code = OperatorResolver.resolveOperatorCode(context);
        assertEquals(310, (int) code.getMcc());
        assertEquals(0, (int) code.getMnc());
    }

    /** Plays the Play Store's part, which these machines lack. */
    private static final class TestReferrerClient extends InstallReferrerClient {
        /**
         * null stands for an answer with no referrer.
         */
        private final String referrer;

        TestReferrerClient(String referrer) {
            this.referrer = referrer;
        }

        /**
         * startConnection does nothing because each test calls onInstallReferrerSetupFinished
         * itself.
         */
        public boolean isReady() { return true; }
        public void startConnection(InstallReferrerStateListener listener) { }
        public void endConnection() { }

        public ReferrerDetails getInstallReferrer() {
            // The referrer goes under the bundle key that ReferrerDetails reads it from.
            Bundle bundle = new Bundle();
            bundle.putString("install_referrer", referrer);
            return new ReferrerDetails(bundle);
        }
    }
}

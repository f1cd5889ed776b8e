/*
 * Robolectric tests of how served config reaches the app through DoraSDK.getConfigValue and
 * getConfigGroupMap. They check typed parsing and defaults, that a config with a new version
 * replaces the stored one while the same version is ignored, and that the stored config outlives a
 * restart. updateConfigs and init start requests whose end the tests detect by
 * configRequestInFlight turning false.
 */
package com.calldorado.telmefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.sync.SdkSettings;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends ServerTestBase {

    @Test
    public void theServedConfigReachesTheAppThroughItsReaders() throws Exception {
        AtomicInteger ready = new AtomicInteger();
        DoraSDK.init(context, "account-id", "account-key", ready::incrementAndGet);
        waitFor(() -> settled() && ready.get() > 0);

        // The ready callback fires exactly once for the first load.
        assertEquals(1, ready.get());
        assertEquals(3, DoraSDK.getConfigValue("ads", "limit", 0));
        assertTrue(DoraSDK.getConfigValue("ads", "enabled", false));
        assertEquals(1500L, DoraSDK.getConfigValue("ads", "timeout", 0L));
        assertEquals("Welcome", DoraSDK.getConfigValue("ads", "title", ""));
        HashMap<String, String> ads = DoraSDK.getConfigGroupMap("ads");
        assertEquals(4, ads.size());
        // Changing the returned map leaves the stored config untouched, so the map handed out is a
        // separate copy.
        ads.put("limit", "9");
        assertEquals(3, DoraSDK.getConfigValue("ads", "limit", 0));
    }

    @Test
    public void missingOrUnparsableValuesGiveTheDefault() throws Exception {
        // No init has run, so every read gives its default and the group map is empty rather than
        // null.
        assertEquals(5, DoraSDK.getConfigValue("ads", "limit", 5));
        assertTrue(DoraSDK.getConfigValue("ads", "enabled", true));
        assertEquals(5L, DoraSDK.getConfigValue("ads", "timeout", 5L));
        assertEquals("none", DoraSDK.getConfigValue("ads", "title", "none"));
        assertTrue(DoraSDK.getConfigGroupMap("ads").isEmpty());

        writeConfig("{\"config\":{\"version\":{\"key\":\"v1\"},\"content\":{\"ads\":{\"rate\":\"1.5\"}}}}");
        start();
        assertEquals(5, DoraSDK.getConfigValue("games", "limit", 5));
        assertEquals(5, DoraSDK.getConfigValue("ads", "limit", 5));
        // "1.5" fails int and long parsing and is not a boolean word, so each of these reads falls
        // back to its default.
        assertEquals(5, DoraSDK.getConfigValue("ads", "rate", 5));
        assertEquals(5L, DoraSDK.getConfigValue("ads", "rate", 5L));
        assertTrue(DoraSDK.getConfigValue("ads", "rate", true));
        assertTrue(DoraSDK.getConfigGroupMap("games").isEmpty());
    }

    @Test
    public void updateConfigsReplacesTheConfigWithANewVersionAndKeepsItOnTheSame() throws Exception {
        DoraSDK.updateConfigs();
        // Before init the call is refused with onSdkNotInit.
        assertEquals(List.of("onSdkNotInit"), messages);
        start();

        writeConfig("{\"config\":{\"version\":{\"key\":\"v2\"},\"content\":{\"game\":{\"speed\":\"2\"}}}}");
        DoraSDK.updateConfigs();
        waitFor(() -> !SdkSettings.INSTANCE.configRequestInFlight);
        assertEquals(2, DoraSDK.getConfigValue("game", "speed", 0));
        // The new version replaces the whole config, so the ads group is gone rather than merged.
        assertTrue(DoraSDK.getConfigGroupMap("ads").isEmpty());

        // The same version key v2 with new content is ignored, so speed stays 2.
        writeConfig("{\"config\":{\"version\":{\"key\":\"v2\"},\"content\":{\"game\":{\"speed\":\"5\"}}}}");
        DoraSDK.updateConfigs();
        waitFor(() -> !SdkSettings.INSTANCE.configRequestInFlight);
        assertEquals(2, DoraSDK.getConfigValue("game", "speed", 0));
    }

    @Test
    public void theStoredConfigSurvivesARestartAndItsVersionIsSent() throws Exception {
        start();
        newProcess();
        writeConfig("{\"config\":{\"version\":{\"key\":\"v1\"},\"content\":{\"ads\":{\"limit\":\"8\"}}}}");
        // lastSyncTime 0 forces a fetch at init, but the served version v1 matches the stored one,
        // so its limit 8 is not applied and limit stays 3 before and after the request.
        context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).edit().putLong("lastSyncTime", 0).commit();

        DoraSDK.init(context, "account-id", "account-key");
        assertEquals(3, DoraSDK.getConfigValue("ads", "limit", 0));
        waitFor(() -> !SdkSettings.INSTANCE.configRequestInFlight);
        assertEquals(3, DoraSDK.getConfigValue("ads", "limit", 0));
    }
}

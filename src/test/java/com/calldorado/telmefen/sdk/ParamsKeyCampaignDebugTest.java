/*
 * Robolectric tests of global custom parameters, the client key getter, the campaign listener and
 * the debug broadcast. Params given to init and set later are merged into each event; invalid
 * values are dropped before storing, and a set over the limit is refused whole. A campaign
 * listener hears the campaign name once. A "telmefen_debug" broadcast flips the stored debug flag,
 * shows a toast, and plants or removes the debug logging tree.
 */
package com.calldorado.telmefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dora.ClientRegistrar;
import app.dora.ClientRegistrar.ClientIdType;
import app.sync.SdkSettings;
import telmefen.logging.TelmefenDebugTree;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class ParamsKeyCampaignDebugTest extends ServerTestBase {

    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments alternate key and value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void globalCustomParamsReachEveryLaterEvent() throws Exception {
        DoraSDK.init(context, "account-id", "account-key", map("plan", "free"), null);
        waitFor(this::settled);
        DoraSDK.setCustomParams(map("theme", "dark"));
        DoraSDK.setCustomParam("lang", "de");

        DoraSDK.sendEvent("open", "app");
        waitFor(() -> !server.events.getOrDefault(DoraSDK.getClientKey(), List.of()).isEmpty());
        JsonObject params = server.events.get(DoraSDK.getClientKey()).get(0).getAsJsonObject("custom_params");
        // The plan from init plus the two params set later makes 3.
        assertEquals(3, params.size());
        assertEquals("free", params.get("plan").getAsString());
        assertEquals("dark", params.get("theme").getAsString());
        assertEquals("de", params.get("lang").getAsString());
    }

    @Test
    public void customParamsAreValidatedBeforeTheyAreStored() throws Exception {
        DoraSDK.setCustomParams(map("theme", "dark"));
        DoraSDK.setCustomParam("lang", "de");
        // Both calls are refused before init, and customParams stays null.
        assertEquals(List.of("onSdkNotInit", "onSdkNotInit"), messages);
        assertNull(SdkSettings.INSTANCE.customParams);
        start();
        messages.clear();

        // The empty value is dropped without a message, and the values with quotes are dropped and
        // reported, so only ok is stored.
        DoraSDK.setCustomParams(map("empty", "", "bad", "x\":\"y", "ok", "1"));
        DoraSDK.setCustomParam("worse", "a\",\"b");
        assertEquals(map("ok", "1"), SdkSettings.INSTANCE.customParams);
        HashMap<String, String> many = new HashMap<>();
        for (int i = 0; i < 30; i++) many.put("p" + i, "v");
        // This set of 30 is refused whole and reported, so ok remains the only stored param.
        DoraSDK.setCustomParams(many);
        assertEquals(map("ok", "1"), SdkSettings.INSTANCE.customParams);
        assertEquals(List.of("onIllegalCharactersInParams", "onIllegalCharactersInParams", "onMaxParamsSetExceeded"),
                messages);
    }

    @Test
    public void getClientKeyIsTheKeyTheServerHoldsTheClientUnder() throws Exception {
        assertEquals("", DoraSDK.getClientKey());
        assertEquals(List.of("onSdkNotInit"), messages);
        start();
        assertTrue(server.clients.containsKey(DoraSDK.getClientKey()));
    }

    @Test
    public void theCampaignListenerIsToldOnce() throws Exception {
        // Retrofit calls back on its own threads here, as the JVM is not Dalvik
        List<String> told = new CopyOnWriteArrayList<>();
        // Before start the listener is refused with onSdkNotInit.
        DoraSDK.setCampaignListener(told::add);
        assertEquals(List.of("onSdkNotInit"), messages);
        start();

        DoraSDK.setCampaignListener(told::add);
        SdkSettings.INSTANCE.setIdValue(ClientIdType.REFERRER, "https://shop.example/?utm_campaign=spring");
        // The first patch tells the listener; the second, awaited until the referrer is no longer
        // dirty, must not tell it again.
        ClientRegistrar.patchClient(ClientIdType.REFERRER);
        waitFor(() -> !told.isEmpty());
        ClientRegistrar.patchClient(ClientIdType.REFERRER);
        waitFor(() -> !SdkSettings.INSTANCE.isClientIdEnabled(ClientIdType.REFERRER));
        assertEquals(List.of("spring"), told);

        List<String> later = new ArrayList<>();
        // A listener set once the name is known is told at once, on the calling thread.
        DoraSDK.setCampaignListener(later::add);
        assertEquals(List.of("spring"), later);
    }

    @Test
    public void theDebugBroadcastTogglesDebugLogging() throws Exception {
        start();
        context.sendBroadcast(new Intent("telmefen_debug"));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).getBoolean("isDebugModeOn", false));
        assertEquals("Debug mode: true", ShadowToast.getTextOfLatestToast());
        // The debug tree is planted first, and sendEvent then logs under the TelmefenDebug tag.
        assertTrue(Timber.forest().get(0) instanceof TelmefenDebugTree);
        DoraSDK.sendEvent("open", "app");
        assertTrue(ShadowLog.getLogsForTag("TelmefenDebug").stream()
                .anyMatch(log -> log.msg.equals("Preparing for send event name: open")));
        waitFor(() -> server.events.containsKey(DoraSDK.getClientKey()));

        context.sendBroadcast(new Intent("telmefen_debug"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).getBoolean("isDebugModeOn", true));
        // The second broadcast turns debug mode off and removes every tree.
        assertEquals(0, Timber.treeCount());
    }
}

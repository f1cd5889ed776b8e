/*
 * Checks that init sets initialized and a non-empty client key, synchronously, and saves that key
 * in the "doraSdk" preferences. It then waits for registration to settle, so no network work is
 * still running when the next test resets state.
 */
package com.calldorado.telmefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sync.SdkSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestBase {

    @Test
    public void initLeavesTheSdkInitializedWithAStoredClientKey() throws Exception {
        DoraSDK.init(context, "account-id", "account-key");

        assertTrue(SdkSettings.INSTANCE.initialized);
        String key = DoraSDK.getClientKey();
        assertFalse(key.isEmpty());
        assertEquals(key, context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE).getString("client_key", null));
        waitFor(this::settled);
    }
}

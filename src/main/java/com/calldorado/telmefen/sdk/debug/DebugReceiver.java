/*
 * Flips a stored debug flag each time a matching broadcast arrives, shows the new state in a
 * toast, and plants or removes Timber trees to match. The flag is kept in private shared
 * preferences, so it survives restarts.
 */
package com.calldorado.telmefen.sdk.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import telmefen.logging.TelmefenDebugTree;

import timber.log.Timber;

/**
 * Toggles debug logging each time a "telmefen_debug" broadcast arrives and keeps the new state
 * in the "doraSdk" preferences.
 */
public class DebugReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing context, intent or action, or any other action, ends the call before
        // preferences are read or written.
        if (context == null
                || intent == null
                || intent.getAction() == null
                || !intent.getAction().equals("telmefen_debug")) return;

        SharedPreferences sharedPreferences = context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE);
        String clientKey = sharedPreferences
                .getString("client_key", "0");
        boolean oldMode = sharedPreferences
                .getBoolean("isDebugModeOn", false);
        // A stored false, or an absent key that defaults to false, becomes true, and true becomes
        // false.
        boolean currentMode = !oldMode;
        sharedPreferences.edit().putBoolean("isDebugModeOn", currentMode).apply();

        Toast.makeText(context, "Debug mode: " + currentMode, Toast.LENGTH_LONG).show();

        if (currentMode) {
            Timber.plant(new TelmefenDebugTree());
            Timber.d("client key = %s", clientKey);
        } else {
            // uprootAll removes every planted tree, not only the one planted above, so turning
            // debug off also silences any other Timber trees.
            Timber.uprootAll();
        }
    }
}

/*
 * Holds the SDK's process-wide state in one mutable singleton and mirrors what a later run needs
 * into the "doraSdk" preferences. setup must run first: it stores the context, opens the
 * preferences and reloads the persisted values, so any setter that calls sharedPreferences.edit()
 * before it throws NullPointerException. Each setter updates its field and writes the same value
 * with apply(), which reaches disk asynchronously. Per-ID state uses keys built from the
 * ClientIdType with the prefixes "pending_", "dirty_" and "value_", which are three separate
 * entries. The whitelist check reads ConfigStore's current snapshot.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.calldorado.telmefen.sdk.DoraSDK;

import app.dora.ClientRegistrar;
import app.dora.ClientRegistrar.ClientIdType;
import models.request.PlatformModel;

import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

/**
 * The SDK's state. What a later run must know is kept in the "doraSdk" preferences and read back
 * by setup.
 */
public final class SdkSettings {

    public static final SdkSettings INSTANCE = new SdkSettings();

    public Context context;
    public SharedPreferences sharedPreferences;
    public boolean initialized;
    public boolean advancedMode;
    public boolean conflictHandled;

    // sent as x-api-key and app_key
    public String clientId;
    public String appKey;
    public String clientKey;
    public PlatformModel platformModel;

    // a lookup still to repeat
    public boolean referrerEnabled;
    public boolean advertiserIdEnabled;

    public HashMap<String, String> customParams;

    public String campaignName;
    public DoraSDK.CampaignCallback campaignCallback;

    public String localConfigVersion;
    public long lastSyncTime;
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public long syncInterval = 24 * 60 * 60 * 1000L;
    public boolean configRequestInFlight;

    /**
     * Day of year and the number of events counted on it, persisted by the setters below and
     * reloaded by setup, so both carry over into a later run.
     */
    public int eventTrackingDay;
    public int eventTrackingCount;

    /**
     * A Timer starts its own background thread when it is constructed; this one is made together
     * with the instance.
     */
    public Timer flushTimer = new Timer();
    public int flushIntervalSeconds = 60;
    public boolean flushing;
    public int batchSize = 1;
    public String eventEndpoint = "/events";

    public void setup(Context context, String clientId, String appKey) {
        this.context = context;
        this.clientId = clientId;
        this.appKey = appKey;
        sharedPreferences = context.getSharedPreferences("doraSdk", Context.MODE_PRIVATE);

        // An install with no stored key gets one from onClientConflict, which persists it before
        // anything else reads clientKey.
        clientKey = sharedPreferences.getString("client_key", null);
        if (clientKey == null) {
            onClientConflict();
        }
        advancedMode = sharedPreferences.getBoolean("advancedMode", false);
        // Reloading the pending_ flags lets a lookup left unfinished in an earlier run be
        // repeated.
        referrerEnabled = sharedPreferences.getBoolean("pending_" + ClientIdType.REFERRER, false);
        advertiserIdEnabled = sharedPreferences.getBoolean("pending_" + ClientIdType.ADVERTISER_ID, false);
        campaignName = sharedPreferences.getString("campaignName", null);
        localConfigVersion = sharedPreferences.getString("localConfigVersion", null);
        lastSyncTime = sharedPreferences.getLong("lastSyncTime", 0);
        eventTrackingDay = sharedPreferences.getInt("eventTrackingDay", 0);
        eventTrackingCount = sharedPreferences.getInt("eventTrackingCount", 0);

        // Built anew on every setup rather than read from preferences.
        platformModel = new PlatformModel(context);
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public PlatformModel getPlatformModel() {
        return platformModel;
    }

    public HashMap<String, String> getParams() {
        return customParams;
    }

    public void onClientCreated() {
        // Persisted so that setup in a later run reads advancedMode back as true.
        advancedMode = true;
        sharedPreferences.edit().putBoolean("advancedMode", true).apply();
    }

    /**
     * Makes and keeps a new random client key; also the first key of an install.
     */
    public void onClientConflict() {
        // A fresh random UUID replaces any stored key, and the old key is no longer kept.
        clientKey = UUID.randomUUID().toString();
        sharedPreferences.edit().putString("client_key", clientKey).apply();
    }

    public void scheduleClientRetry() {
        // Posted on the main looper one minute later; nothing here cancels an earlier posting, so
        // each call adds a separate attempt.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> ClientRegistrar.createClient(context), 60 * 1000L);
    }

    public void setIdPending(ClientIdType type, boolean pending) {
        // Only these two types have a field; any other type only gets its preference written.
        if (type == ClientIdType.REFERRER) {
            referrerEnabled = pending;
        } else if (type == ClientIdType.ADVERTISER_ID) {
            advertiserIdEnabled = pending;
        }
        sharedPreferences.edit().putBoolean("pending_" + type, pending).apply();
    }

    /**
     * Whether the ID is still to be sent, its last patch not taken by the server.
     */
    public boolean isClientIdEnabled(ClientIdType type) {
        // Reads the "dirty_" entry that setIdDirty writes, not the "pending_" entry that
        // setIdPending writes.
        return sharedPreferences.getBoolean("dirty_" + type, false);
    }

    public void setIdDirty(ClientIdType type, boolean dirty) {
        sharedPreferences.edit().putBoolean("dirty_" + type, dirty).apply();
    }

    public String getIdValue(ClientIdType type) {
        return sharedPreferences.getString("value_" + type, null);
    }

    public void setIdValue(ClientIdType type, String value) {
        sharedPreferences.edit().putString("value_" + type, value).apply();
    }

    /**
     * A campaign name already stored is told at once, and the callback is then cleared.
     */
    public void setCampaignCallback(DoraSDK.CampaignCallback callback) {
        campaignCallback = callback;
        if (callback != null && campaignName != null) {
            callback.onCampaignResponse(campaignName);
            // Otherwise the callback stays in campaignCallback.
            campaignCallback = null;
        }
    }

    public void updateLastRequestTime(long now) {
        lastSyncTime = now;
        sharedPreferences.edit().putLong("lastSyncTime", now).apply();
    }

    public void setEventTrackingDay(int day) {
        eventTrackingDay = day;
        sharedPreferences.edit().putInt("eventTrackingDay", day).apply();
    }

    public void setEventTrackingCount(int count) {
        eventTrackingCount = count;
        sharedPreferences.edit().putInt("eventTrackingCount", count).apply();
    }

    /**
     * With a config group "whitelist", only its keys pass; without one every name passes.
     */
    public boolean isWhiteListed(String name) {
        ConfigStore.Snapshot snapshot = ConfigStore.INSTANCE.snapshot;
        ConfigStore.Group whitelist = snapshot == null ? null : snapshot.group("whitelist");
        // A missing snapshot counts as having no whitelist, so before any config load every name
        // passes; only the whitelist's keys are checked, never its values.
        return whitelist == null || whitelist.values.containsKey(name);
    }
}

/*
 * Helpers for the SDK's event tracking: they fetch the advertising ID on a background thread,
 * clean and check custom params and event names against the SdkSettings singleton's limits, turn
 * stored EventEntity rows into Event objects, and write a fetched remote config into ConfigStore.
 * The validators report problems through DoraCallback methods rather than exceptions.
 * SdkSettings.INSTANCE is the shared state that the param limits, the daily quota and the config
 * version all read or update.
 */
package app.dora;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.calldorado.telmefen.sdk.DoraSDK;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.storage.EventEntity;
import app.sync.ConfigStore;
import app.sync.SdkSettings;
import models.client.Price;
import models.event.Event;
import models.response.ConfigModel;
import models.response.ConfigResponse;
import models.response.VersionModel;
import retrofit2.Response;

/**
 * Utility helper methods for the dora module — advertiser ID retrieval,
 * param validation, and event mapping.
 */
public final class DoraHelper {

    public static int counter;

    /** Callback for async client ID retrieval: the install referrer or the advertising ID. */
    public interface ClientIdListener {
        /**
         * The source tells the receiver which kind of ID was resolved; fetchAdvertisingId always
         * passes ADVERTISER_ID.
         */
        void onClientIdReady(ClientRegistrar.ClientIdType source, String id);
        void onClientIdUnavailable(ClientRegistrar.ClientIdType source);
    }

    /** Retrieves Google Play Services advertising ID asynchronously. */
    public static void fetchAdvertisingId(final Context context,
                                           @NonNull final ClientIdListener listener) {
        // A fresh single-thread executor runs one task; shutdown() below lets that task finish and
        // then lets the thread end, so the listener is called on that worker thread, not the
        // caller's.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adId = adInfo.getId();

                if (adId != null && !adId.isEmpty()) {
                    listener.onClientIdReady(ClientRegistrar.ClientIdType.ADVERTISER_ID, adId);
                } else {
                    listener.onClientIdUnavailable(ClientRegistrar.ClientIdType.ADVERTISER_ID);
                }
            } catch (GooglePlayServicesNotAvailableException
                    | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                // When Play Services is missing or repairable, the result is reported as ready
                // with the literal "not_available" rather than as unavailable.
                listener.onClientIdReady(ClientRegistrar.ClientIdType.ADVERTISER_ID, "not_available");
            } catch (Exception e) {
                // Any other failure is reported as unavailable and also sent as a DORA_ERROR
                // event.
                e.printStackTrace();
                listener.onClientIdUnavailable(ClientRegistrar.ClientIdType.ADVERTISER_ID);
                DoraSDK.sendErrorEvent("DORA_ERROR", "g", "request advertiser ID", e);
            }
        });
        service.shutdown();
    }

    /** Removes params whose key or value contains "," or ":" (quotes included), notifying via callback. */
    public static void removeIllegalParams(@NonNull HashMap<String, String> params,
                                            @NonNull DoraSDK.DoraCallback callback) {
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // map.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // hasIllegalCharacters calls contains() on both strings, so a null key or value
            // throws; removeEmptyParams removes such entries first if it is run beforehand.
            if (hasIllegalCharacters(entry.getKey(), entry.getValue())) {
                // The callback fires once for each removed entry, so three bad entries give three
                // notifications.
                callback.onIllegalCharactersInParams();
                iterator.remove();
            }
        }
    }

    /** Removes params with null or empty keys/values. */
    public static void removeEmptyParams(@NonNull HashMap<String, String> params) {
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey() == null || entry.getKey().isEmpty()
                    || entry.getValue() == null || entry.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    /** Returns true if key or value contains JSON-breaking sequences. */
    public static boolean hasIllegalCharacters(String key, String value) {
        // Only the quoted sequences "," and ":" count, so a bare comma or colon passes.
        return key.contains("\",\"") || key.contains("\":\"")
                || value.contains("\",\"") || value.contains("\":\"");
    }

    /** Validates global custom params against SDK state and limits. */
    public static boolean validateParams(HashMap<String, String> params,
                                          @NonNull DoraSDK.DoraCallback callback) {
        SdkSettings prefs = SdkSettings.INSTANCE;

        if (!prefs.initialized) {
            callback.onSdkNotInit();
            return false;
        }
        if (params == null || params.isEmpty()) {
            return false;
        }
        // The limit is 30 in total: 20 new params with 15 already stored gives 35, which is
        // rejected even though each count alone is under 30.
        if (params.size() > 30
                || (prefs.customParams != null
                    && params.size() + prefs.customParams.size() > 30)) {
            callback.onMaxParamsSetExceeded();
            return false;
        }
        return true;
    }

    /** Validates basic string params (no config check). Returns true if validation failed. */
    public static boolean validateEventNameAndType(String eventName, String eventType,
                                                    @NonNull DoraSDK.DoraCallback callback) {
        if (eventName == null) {
            callback.onNullParameters("event name");
            return true;
        }
        if (eventType == null) {
            callback.onNullParameters("event type");
            return true;
        }
        return false;
    }

    /** Validates event name/type + config params for the single-event tracking method. */
    public static boolean validateEventWithConfig(String eventName, String eventDescription,
                                                   @NonNull SdkSettings prefs,
                                                   @NonNull DoraSDK.DoraCallback callback) {
        if (!prefs.initialized) {
            callback.onSdkNotInit();
            return false;
        }
        // One slot is reserved for the event itself: with 30 stored custom params, 30 + 1 = 31
        // exceeds the limit.
        if (prefs.customParams != null
                && prefs.customParams.size() + 1 > 30) {
            callback.onMaxParamsSetExceeded();
            return false;
        }
        // Empty or null name or description fails without any callback.
        if (eventName == null || eventName.isEmpty()
                || eventDescription == null || eventDescription.isEmpty()) {
            return false;
        }
        if (hasIllegalCharacters(eventName, eventDescription)) {
            callback.onIllegalCharactersInParams();
            return false;
        }
        return true;
    }

    /**
     * Returns whether adding {@code paramsCount} to today's tracked count exceeds the daily limit;
     * on a new day the stored count is reset instead.
     */
    public static boolean isDailyQuotaExceeded(int paramsCount) {
        SdkSettings prefs = SdkSettings.INSTANCE;
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        // Only the day of the year is compared; on a change the count is reset to 0 and the call
        // reports not exceeded whatever paramsCount is.
        if (today != prefs.eventTrackingDay) {
            prefs.setEventTrackingDay(today);
            prefs.setEventTrackingCount(0);
            return false;
        }
        // With 9990 already counted today, adding 20 gives 10010 > 10000, so the quota is
        // exceeded; this method does not add paramsCount to the stored count.
        return prefs.eventTrackingCount + paramsCount > 10000;
    }

    /** Converts EventEntity records to Event objects. */
    public static List<Event> mapEvents(List<EventEntity> events) {
        List<Event> eventList = new ArrayList<>();
        for (EventEntity record : events) {
            Event e = new Event(record.name, record.type, record.uuid, record.eventId,
                    record.count, record.timeStamp);
            // A config version of "0" is treated as none and not attached.
            if (record.configVersion != null && !record.configVersion.equals("0")) {
                e.setClientConfigVersion(record.configVersion);
            }
            if (record.individualCustomParams != null) {
                HashMap<String, String> params = null;
                String json = record.individualCustomParams;
                // The stored string loses its first character and its last two, is split on ","
                // into pairs and each pair on ":"; only pairs with at least two parts are kept. A
                // 3-character string leaves an empty middle, nothing is put, and the map stays
                // unset.
                if (!json.isEmpty() && json.length() >= 3) {
                    params = new HashMap<>();
                    String[] kvPairs = json.substring(1, json.length() - 2).split("\",\"");
                    if (kvPairs.length > 0) {
                        for (String pair : kvPairs) {
                            String[] kv = pair.split("\":\"");
                            if (kv.length > 1) {
                                params.put(kv[0], kv[1]);
                            }
                        }
                    }
                }
                if (params != null && !params.isEmpty()) {
                    e.setCustomParamsMap(params);
                }
            }
            // A price is attached only when there is a non-zero micros amount and a currency code.
            if (record.valueMicros != 0 && record.currencyCode != null) {
                e.setEventValueModel(new Price(record.valueMicros, record.currencyCode));
            }
            eventList.add(e);
        }
        return eventList;
    }

    /** Persists the config response to local preferences. */
    public static void saveRemoteConfig(Response<ConfigResponse> response) {
        ConfigResponse body = response.body();
        // Each guard returns before anything is written, so an incomplete response leaves the
        // previously stored config and version in place.
        if (body == null) return;

        ConfigModel configModel = body.getConfigModel();
        if (configModel == null) return;

        VersionModel versionModel = configModel.getVersionModel();
        if (versionModel == null) return;

        String newVersion = versionModel.getKey();
        if (newVersion == null || newVersion.isEmpty()) return;

        HashMap<String, HashMap<String, String>> contentGroups = configModel.getContentGroupsMap();
        if (contentGroups == null || contentGroups.isEmpty()) return;

        SdkSettings prefs = SdkSettings.INSTANCE;
        ConfigStore configStore = ConfigStore.INSTANCE;
        // Holding the ConfigStore lock during the clear and the rewrite keeps other code that
        // locks on it from seeing a half-written config.
        synchronized (configStore) {
            // The clear is applied first so groups or items missing from the new response do not
            // survive from the old config.
            configStore.preferences.edit().clear().apply();
            SharedPreferences.Editor editor = configStore.preferences.edit();
            for (Map.Entry<String, HashMap<String, String>> group : contentGroups.entrySet()) {
                String groupName = group.getKey();
                HashMap<String, String> items = group.getValue();
                for (Map.Entry<String, String> item : items.entrySet()) {
                    // Keys join group and item with a semicolon, so group "ui" with item "color"
                    // is stored as "ui;color".
                    editor.putString(groupName + ";" + item.getKey(), item.getValue());
                }
            }
            editor.apply();
            configStore.setConfigLoaded(true);
        }
        // The version is updated both in memory and in SdkSettings' preferences, after the config
        // itself has been written.
        prefs.localConfigVersion = newVersion;
        prefs.sharedPreferences.edit().putString("localConfigVersion", newVersion).apply();
    }

}

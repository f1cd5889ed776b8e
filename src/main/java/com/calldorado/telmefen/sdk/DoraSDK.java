/*
 * Provides a static entry point that starts the event sender, records custom parameters, sends
 * single or batched events, and reads values from the cached configuration snapshot. Each public
 * call wraps its work in try/catch, so nothing escapes to the host app. Apart from the init
 * overloads and sendErrorEvent itself, a failure is printed and then reported as a "caught_error"
 * event through sendErrorEvent. Custom parameters are merged into the shared SdkSettings.INSTANCE
 * map. The client key, campaign listener and config refresh first check SdkSettings' initialized
 * flag and call onSdkNotInit when it is false.
 */
package com.calldorado.telmefen.sdk;

import app.sync.ConfigStore;
import app.sync.EventData;
import app.sync.EventSender;
import app.sync.SdkSettings;

import android.content.Context;
import android.util.Log;

import com.calldorado.telmefen.sdk.base.DoraEventValue;

import app.dora.ClientRegistrar;
import app.dora.DoraHelper;

import java.util.HashMap;
import java.util.List;

public class DoraSDK {

    private static final String TAG = "DoraSDK";


    /**
     * Receives each problem found while checking init, parameters or events. Every call in this
     * class hands EventSender or DoraHelper the shared messageCallback as this handler.
     */
    public interface DoraCallback {
        void onSdkNotInit();

        void onMaxEventsPerTryExceeded();

        void onMaxEventsPerDayExceeded();

        void onMaxParamsSetExceeded();

        void onIllegalCharactersInParams();

        void onEventNotWhiteListed(String eventName);

        void onNullParameters(String paramName);
    }

    /**
     * Receives a campaign response string. It can be registered only through setCampaignListener
     * after the SDK is initialized.
     */
    public interface CampaignCallback {
        void onCampaignResponse(String response);
    }

    /**
     * Two init overloads forward this unchanged to EventSender.initialize. The three-argument
     * overload passes null instead.
     */
    public interface DoraConfigCallback {
        void onConfigReady();
    }


    /**
     * Starts the sender with null init parameters and no config-ready callback. Any exception is
     * only printed, not reported as an event.
     */
    public static void init(Context context, String accountId, String accountKey) {
        try {
            EventSender.initialize(context, accountId, accountKey, null, messageCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shared handler that turns each reported problem into an error-level log line under its own
     * log tag. It is passed into every EventSender and DoraHelper call here, so replacing it
     * changes how all of them report.
     */
    public static DoraCallback messageCallback = new DoraCallback() {
        @Override
        public void onSdkNotInit() {
            Log.e("Telmefen", "Telmefen SDK was not properly initialized");
        }

        @Override
        public void onMaxEventsPerTryExceeded() {
            Log.e("Telmefen", "The maximum events per send is exceeded");

        }

        @Override
        public void onMaxEventsPerDayExceeded() {
            Log.e("Telmefen", "The maximum events per day is exceeded");

        }

        @Override
        public void onMaxParamsSetExceeded() {
            Log.e("Telmefen", "Exceeded maximum number of parameters that can be set");

        }

        @Override
        public void onIllegalCharactersInParams() {
            Log.e("Telmefen", "Params contain illegal characters, they will not be saved");

        }

        @Override
        public void onEventNotWhiteListed(String eventName) {
            Log.e("Telmefen", "The event name \"" + eventName + "\" is not whitelisted, not sending");
        }

        @Override
        public void onNullParameters(String paramName) {
            Log.e("Telmefen", "The parameter \"" + paramName + "\" should not be null");
        }
    };


    /**
     * Passes initParams and configCallback through as given. Failures are only printed.
     */
    public static void init(Context context, String accountId, String accountKey, HashMap<String, String> initParams, DoraConfigCallback configCallback) {
        try {
            EventSender.initialize(context, accountId, accountKey, initParams, messageCallback, configCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void init(Context context, String accountId, String accountKey, DoraConfigCallback configCallback) {
        try {
            EventSender.initialize(context, accountId, accountKey, null, messageCallback, configCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Validation runs first, then the two cleanup passes, so only parameters that survive them are
     * merged. Merging uses putAll, so a stored key is overwritten and stored keys not in
     * customParams stay. For example, stored {a=1,b=2} plus {b=3,c=4} gives {a=1,b=3,c=4}. If
     * validateParams returns false, or cleanup leaves nothing, the stored map is untouched.
     */
    public static void setCustomParams(HashMap<String, String> customParams) {
        try {
            DoraCallback callback = messageCallback;
            SdkSettings settings = SdkSettings.INSTANCE;

            if (DoraHelper.validateParams(customParams, callback)) {
                DoraHelper.removeEmptyParams(customParams);
                DoraHelper.removeIllegalParams(customParams, callback);
                if (customParams.size() > 0) {
                    // The shared map is created lazily on the first accepted parameter.
                    if (settings.customParams == null)
                        settings.customParams = new HashMap<>();

                    // add the map to the already existing map
                    settings.customParams.putAll(customParams);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "set custom param hashmap", e);
        }
    }


    /**
     * Stores one key/value pair in the shared custom map once validateEventWithConfig accepts it
     * against the current settings.
     */
    public static void setCustomParam(String paramName, String paramValue) {
        try {
            DoraCallback callback = messageCallback;
            SdkSettings settings = SdkSettings.INSTANCE;

            if (DoraHelper.validateEventWithConfig(paramName, paramValue, settings, callback)) {
                if (settings.customParams == null)
                    settings.customParams = new HashMap<>();

                String oldValue = settings.customParams.get(paramName);
                // A value equal to the stored one returns early without writing. A different value
                // replaces the entry, and a new key adds one.
                if (oldValue != null && oldValue.equals(paramValue)) {
                    return; // no change
                }

                settings.customParams.put(paramName, paramValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "set custom param key value", e);
        }
    }


    /**
     * Each sendEvent overload forwards to EventSender.sendEvent and fills omitted arguments with
     * value null, count 1 and params null. For example, sendEvent("x", "t") sends value null,
     * count 1, params null.
     */
    public static void sendEvent(String name, String type, DoraEventValue value, int eventCount) {
        try {
            EventSender.sendEvent(name, type, value, eventCount, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    public static void sendEvent(String name, String type, DoraEventValue value) {
        try {
            EventSender.sendEvent(name, type, value, 1, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    public static void sendEvent(String name, String type) {
        try {
            EventSender.sendEvent(name, type, null, 1, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }


    public static void sendEvent(String name, String type, int eventCount) {
        try {
            EventSender.sendEvent(name, type, null, eventCount, null, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }

    public static void sendEvent(String name, String type, HashMap<String, String> params) {
        try {
            EventSender.sendEvent(name, type, null, 1, params, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }


    public static void sendEvent(String name, String type, int eventCount, HashMap<String, String> params) {
        try {
            EventSender.sendEvent(name, type, null, eventCount, params, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }


    public static void sendEvent(String name, String type, DoraEventValue value, int eventCount, HashMap<String, String> params) {
        try {
            EventSender.sendEvent(name, type, value, eventCount, params, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }


    public static void sendEvent(String name, String type, DoraEventValue value, HashMap<String, String> params) {
        try {
            EventSender.sendEvent(name, type, value, 1, params, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send event", e);
        }
    }


    /**
     * Hands a prepared list to EventSender.queueEvents instead of sending one event. Failures are
     * reported with the label "send events list".
     */
    public static void sendEvents(List<EventData> events) {
        try {
            EventSender.queueEvents(events, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "send events list", e);
        }
    }


    /**
     * Builds a one-entry params map whose "message" is "tag, method, exception". For example,
     * ("DORA_ERROR", "DoraSDK", "send event", e) yields "DoraSDK, send event, " followed by e's
     * toString. It is sent as event "caught_error" with the given type and count 1.
     */
    public static void sendErrorEvent(String type, String tag, String method, Exception exception) {
        try {
            HashMap<String, String> errorBundle = new HashMap<>();
            errorBundle.put("message", tag + ", " + method + ", " + exception);
            EventSender.sendEvent("caught_error", type, null, 1, errorBundle, messageCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The int, boolean and String lookups delegate to ConfigStore. When that throws, they report
     * the error and return defaultValue.
     */
    public static int getConfigValue(String group, String key, int defaultValue) {
        try {
            return ConfigStore.getInt(group, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value int", e);
            return defaultValue;
        }
    }


    public static boolean getConfigValue(String group, String key, boolean defaultValue) {
        try {
            return ConfigStore.getBoolean(group, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value boolean", e);
            return defaultValue;
        }
    }


    /**
     * The long lookup reads the current snapshot directly. It returns defaultValue when there is
     * no snapshot, the group is missing, the key has no value, or the text is not a valid long.
     */
    public static long getConfigValue(String group, String key, long defaultValue) {
        try {

            ConfigStore.Snapshot snapshot = ConfigStore.INSTANCE.snapshot;

            if (snapshot == null) {
                return defaultValue;
            }
            if (!snapshot.groups.containsKey(group)) {
                return defaultValue;
            }
            String value = snapshot.group(group).value(key);

            if (value == null) {
                return defaultValue;
            }

            // For example, "1500" returns 1500L, while "15.5" or "abc" makes parseLong throw. That
            // inner failure is printed and answered with defaultValue without sending an error
            // event.
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                e.printStackTrace();
                return defaultValue;
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value long", e);
            return defaultValue;
        }
    }


    public static String getConfigValue(String group, String key, String defaultValue) {
        try {
            return ConfigStore.getString(group, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config value String", e);
            return defaultValue;
        }
    }


    /**
     * Returns a fresh HashMap copy of the group's values, so the caller's changes do not reach the
     * snapshot. A missing snapshot or group gives an empty map.
     */
    public static HashMap<String, String> getConfigGroupMap(String group) {
        try {
            HashMap<String, String> groupMap = new HashMap<>();
            ConfigStore.Snapshot snapshot = ConfigStore.INSTANCE.snapshot;

            if (snapshot != null && snapshot.groups.containsKey(group)) {
                ConfigStore.Group configGroup = snapshot.group(group);
                groupMap = new HashMap<>(configGroup.values);
            }

            return groupMap;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get config group map", e);
            return new HashMap<>();
        }
    }


    /**
     * Returns the stored client key only after init. Before that, onSdkNotInit fires and an empty
     * string is returned. If an exception is caught, "0" is returned.
     */
    public static String getClientKey() {
        try {
            DoraCallback callback = messageCallback;
            SdkSettings settings = SdkSettings.INSTANCE;

            String clientKey;
            if (!settings.initialized) {
                callback.onSdkNotInit();
                clientKey = "";
            } else {
                clientKey = settings.clientKey;
            }

            return clientKey;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "get client key", e);
            return "0";
        }

    }


    /**
     * The listener is stored in settings only when the SDK is initialized. An earlier call
     * triggers onSdkNotInit and the listener is not kept, so this must be called after init.
     */
    public static void setCampaignListener(CampaignCallback campaignCallback) {
        try {
            DoraCallback callback = messageCallback;
            SdkSettings settings = SdkSettings.INSTANCE;
            if (!settings.initialized) {
                callback.onSdkNotInit();
            } else {
                settings.setCampaignCallback(campaignCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "set campaign listener", e);
        }
    }


    /**
     * Asks ClientRegistrar to refresh configuration only once initialized. Otherwise the only
     * effect is onSdkNotInit.
     */
    public static void updateConfigs() {
        try {
            DoraCallback callback = messageCallback;

            if (!SdkSettings.INSTANCE.initialized) {
                callback.onSdkNotInit();
            } else {
                ClientRegistrar.refreshConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorEvent("DORA_ERROR", TAG, "update config", e);
        }
    }


}

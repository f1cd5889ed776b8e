/*
 * Holds the remote config as a snapshot of groups of string values, rebuilt from the "doraConfig"
 * preferences, and reads typed values out of it. loadConfig needs context set first. It builds a
 * complete new Snapshot and only then assigns it to the volatile field, so a reader sees either
 * the old map or the finished new one. The static getters read INSTANCE.snapshot and return the
 * caller's default when there is no snapshot, group or key, or when the text does not parse. When
 * asked to, loadConfig tells the config callback after each rebuild.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.telmefen.sdk.DoraSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote config, kept in its own preferences as "group;item" keys and read through a
 * snapshot of groups.
 */
public final class ConfigStore {

    public static final ConfigStore INSTANCE = new ConfigStore();

    public Context context;
    public DoraSDK.DoraConfigCallback configCallback;
    public SharedPreferences preferences;
    public volatile Snapshot snapshot;

    public static final class Snapshot {
        public final HashMap<String, Group> groups = new HashMap<>();

        public Group group(String name) {
            return groups.get(name);
        }
    }

    public static final class Group {
        public final HashMap<String, String> values = new HashMap<>();

        public String value(String key) {
            return values.get(key);
        }
    }

    /**
     * Rebuilds the snapshot from the preferences, each key split at its first ";".
     */
    public synchronized void loadConfig(boolean notify) {
        // Throws NullPointerException if context has not been assigned yet.
        preferences = context.getSharedPreferences("doraConfig", Context.MODE_PRIVATE);
        Snapshot loaded = new Snapshot();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // For example, "ads;limit" gives group "ads" and key "limit", while "a;b;c" gives
            // group "a" and key "b;c".
            int split = key.indexOf(';');
            // Preference keys with no ';' belong to no group and are skipped.
            if (split < 0) continue;
            Group group = loaded.groups.computeIfAbsent(key.substring(0, split), name -> new Group());
            // String.valueOf turns any stored type into text, so an int 3 becomes "3", which the
            // typed getters parse back.
            group.values.put(key.substring(split + 1), String.valueOf(entry.getValue()));
        }
        snapshot = loaded;
        if (notify && configCallback != null) {
            configCallback.onConfigReady();
        }
    }

    public void setConfigLoaded(boolean notify) {
        loadConfig(notify);
    }

    private static String value(String group, String key) {
        Snapshot current = INSTANCE.snapshot;
        Group values = current == null ? null : current.group(group);
        return values == null ? null : values.value(key);
    }

    public static int getInt(String group, String key, int defaultValue) {
        try {
            // A missing value reaches parseInt as null, which also throws NumberFormatException,
            // so absent and unparsable values both give the default; "1.5" gives the default as
            // well.
            return Integer.parseInt(value(group, key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String group, String key, boolean defaultValue) {
        String value = value(group, key);
        // Only the words true and false count, in any case; "1" or null gives the default.
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }

    public static String getString(String group, String key, String defaultValue) {
        String value = value(group, key);
        return value == null ? defaultValue : value;
    }
}

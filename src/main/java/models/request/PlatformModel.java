/*
 * Captures the carrier codes, locale, OS level, model and manufacturer, then checks them against
 * the snapshot in private preferences and overwrites that snapshot. Constructor order matters.
 * compareWithStored must read the old values and report the dirty state to SdkSettings before
 * savePlatform replaces them. If the save came first, every comparison would see the current
 * values and find no change.
 */
package models.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;

import app.dora.ClientRegistrar;
import app.dora.OperatorCode;
import app.dora.OperatorResolver;

import app.sync.SdkSettings;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public final class PlatformModel {
    @SerializedName("os_version")
    private final String osVersion;

    @SerializedName("os")
    private final String os;

    @SerializedName("locale")
    private final String locale;

    @SerializedName("mnc")
    private final Integer mnc;

    @SerializedName("mcc")
    private final Integer mcc;

    @SerializedName("model")
    private final String deviceModel;

    @SerializedName("manufacturer")
    private final String deviceManufacturer;

    public PlatformModel(Context context) {
        // mcc and mnc must come back non-null. compareWithStored and savePlatform unbox them into
        // putInt, which throws NullPointerException on null.
        OperatorCode operatorCode = OperatorResolver.resolveOperatorCode(context);
        this.mcc = operatorCode.getMcc();
        this.mnc = operatorCode.getMnc();
        this.os = "Android SDK";
        this.locale = getLocale(context);
        this.osVersion = getOsVersion();
        // Model and manufacturer are sent with the platform but are neither stored nor compared,
        // so a device change alone does not mark the platform dirty.
        this.deviceModel = Build.MODEL;
        this.deviceManufacturer = Build.MANUFACTURER;

        compareWithStored(context);
        savePlatform(context);
    }

    @NonNull
    @Override
    public final String toString() {
        return "{ osVersion = " + this.osVersion
                + ", os = " + this.os
                + ", locale = " + this.locale
                + ", mnc = " + this.mnc
                + ", mcc = " + this.mcc
                + ", deviceModel = " + this.deviceModel
                + ", deviceManufacturer = " + this.deviceManufacturer
                + "}";
    }

    /**
     * Returns the configuration locale text, such as "en_US". Returns null when resources,
     * configuration or locale is missing, or when the text is empty.
     */
    public final String getLocale(Context context) {
        Resources resources = context.getResources();
        if (resources == null) return null;

        Configuration configuration = resources.getConfiguration();
        if (configuration == null) return null;

        Locale locale = configuration.locale;
        if (locale == null) return null;

        String localeName = locale.toString();

        return localeName.isEmpty() ? null : localeName;
    }

    /**
     * The API level as text, e.g. SDK_INT 33 gives "33".
     */
    public final String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    // Stores values seen for the first time and reports whether any stored value differs from the current one.
    public final void compareWithStored(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("doraPlatform", Context.MODE_PRIVATE);

        SdkSettings sdkSettings = SdkSettings.INSTANCE;

        // 0 and "0" mean nothing has been stored yet. A real stored mcc or mnc of 0 can't be told
        // apart from absence, so it is written again rather than compared.
        int mcc = sharedPreferences.getInt("mcc", 0);
        int mnc = sharedPreferences.getInt("mnc", 0);
        String os = sharedPreferences.getString("os", "0");
        String locale = sharedPreferences.getString("locale", "0");
        String osVersion = sharedPreferences.getString("osVersion", "0");

        boolean isChanged = false;

        // Example: stored mcc 310 with current 311 sets isChanged. A stored 0 on the first run
        // writes 311 and leaves isChanged false.
        if (mcc == 0) {
            sharedPreferences.edit()
                    .putInt("mcc", this.mcc)
                    .apply();
        } else {
            if (mcc != this.mcc) {
                isChanged = true;
            }
        }

        if (mnc == 0) {
            sharedPreferences.edit()
                    .putInt("mnc", this.mnc)
                    .apply();
        } else {
            if (mnc != this.mnc) {
                isChanged = true;
            }
        }

        if (os.equals("0")) {
            sharedPreferences.edit()
                    .putString("os", this.os)
                    .apply();
        } else {
            if (!os.equals(this.os)) {
                isChanged = true;
            }
        }

        // A null current locale never equals a stored one, so it counts as a change. putString
        // with null removes the key, and the next run then reads the "0" default again.
        if (locale.equals("0")) {
            sharedPreferences.edit()
                    .putString("locale", this.locale)
                    .apply();
        } else {
            if (!locale.equals(this.locale)) {
                isChanged = true;
            }
        }

        if (osVersion.equals("0")) {
            sharedPreferences.edit()
                    .putString("osVersion", this.osVersion)
                    .apply();
        } else {
            if (!osVersion.equals(this.osVersion)) {
                isChanged = true;
            }
        }

        // Passes false as well as true, so each construction reports only this comparison's
        // result.
        sdkSettings.setIdDirty(ClientRegistrar.ClientIdType.PLATFORM, isChanged);
    }

    /**
     * Writes all five current values in one edit, so the next construction compares against this
     * run's platform.
     */
    public final void savePlatform(Context context) {
        context.getSharedPreferences("doraPlatform", Context.MODE_PRIVATE)
                .edit()
                .putInt("mcc", this.mcc)
                .putInt("mnc", this.mnc)
                .putString("os", this.os)
                .putString("locale", this.locale)
                .putString("osVersion", this.osVersion)
                .apply();
    }
}

/*
 * Builds the body for ConfigNetworkAPI.postNewClient. Client key, app key, platform and custom
 * parameters come from the settings singleton. Install time, last update time, installer and
 * version are read from the package manager for the running app. Each package lookup catches a
 * missing package and falls back to null, zero, an empty string or "unknown", so the constructor
 * still produces a request.
 */
package models.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import app.sync.SdkSettings;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public final class InitRequest {
    @SerializedName("app_key")
    private final String appKey;

    @SerializedName("client_key")
    private final String clientKey;

    @SerializedName("install_time")
    private final Long installTime;

    @SerializedName("last_update_time")
    private final Long lastUpdateTime;

    @SerializedName("installer_name")
    private final String installerName;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("app_version_code")
    private Integer appVersionCode;

    @SerializedName("referral")
    private final String referral;

    @SerializedName("advertiser_id")
    private final String advertiserId;

    @SerializedName("platform")
    private final PlatformModel platformModel;

    @SerializedName("properties")
    private final HashMap<String, String> customInitParameters;

    public InitRequest(Context context) {
        // These two fields are final and set only here, so every InitRequest sends both as empty
        // strings.
        this.referral = "";
        this.advertiserId = "";

        SdkSettings sdkSettings = SdkSettings.INSTANCE;

        // loadAppVersion assigns the two non-final fields itself. Final fields can't be assigned
        // from a helper method, so the others take return values here instead.
        loadAppVersion(context);

        this.clientKey = sdkSettings.getClientKey();
        this.appKey = sdkSettings.getAppKey();
        this.installTime = fetchInstallTime(context);
        this.installerName = fetchInstallerName(context);
        this.lastUpdateTime = fetchLastUpdateTime(context);
        this.platformModel = sdkSettings.getPlatformModel();
        // The settings map is assigned by reference, so changes made to it before serialization
        // appear in this request.
        this.customInitParameters = sdkSettings.customParams;
    }

    @NonNull
    @Override
    public final String toString() {
        // Requires a non-null platformModel. The other fields print as "null" when absent.
        return "{ referral = " + this.referral
                + ", advertiserId = " + this.advertiserId
                + ", clientKey = " + this.clientKey
                + ", appKey = " + this.appKey
                + ", platform = " + this.platformModel.toString()
                + ", installTime = " + this.installTime
                + ", installerName = " + this.installerName
                + ", appVersion = " + this.appVersion
                + ", appVersionCode = " + this.appVersionCode
                + ", lastUpdateTime = " + this.lastUpdateTime
                + ", customInitParameters = " + this.customInitParameters
                + "}";
    }

    /**
     * Returns first-install epoch milliseconds for this app's own package. Returns null when the
     * package isn't found or a null along the call chain raises NullPointerException.
     */
    public final Long fetchInstallTime(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calls getInstallSourceInfo on API 30 and above, where getInstallerPackageName is deprecated,
     * and the older call below that. A null result gives "unknown". An exception also leaves
     * "unknown", because the assignment never completes.
     */
    public final String fetchInstallerName(Context context) {
        String installerName = "unknown";
        PackageManager packageManager = context.getPackageManager();
        String currentPackageName = context.getPackageName();

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                installerName = packageManager.getInstallSourceInfo(currentPackageName).getInstallingPackageName();
            } else {
                installerName = packageManager.getInstallerPackageName(currentPackageName);
            }

            if (installerName == null) {
                installerName = "unknown";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return installerName;
    }

    /**
     * On any exception, both fields keep the defaults of an empty string and 0. versionName can
     * itself be null. versionCode is the int field, deprecated since API 28 in favor of
     * getLongVersionCode.
     */
    public final void loadAppVersion(Context context) {
        String appVersion = "";
        int appVersionCode = 0;

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            0);

            appVersion = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.appVersion = appVersion;
        this.appVersionCode = appVersionCode;
    }

    /**
     * Same lookup and failure handling as fetchInstallTime, but returns lastUpdateTime, which
     * equals firstInstallTime until the app is first updated.
     */
    public final Long fetchLastUpdateTime(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .lastUpdateTime;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}

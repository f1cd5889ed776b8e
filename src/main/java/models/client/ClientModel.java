/*
 * Identifies the client and app inside event batches. Both keys are read from the settings
 * singleton at construction, so a later key change needs a new instance.
 */
package models.client;

import app.sync.SdkSettings;

import com.google.gson.annotations.SerializedName;

public final class ClientModel {

    @SerializedName("client_key")
    private final String clientKey;

    @SerializedName("app_key")
    private final String appKey;

    public ClientModel() {
        SdkSettings sdkSettings = SdkSettings.INSTANCE;
        this.clientKey = sdkSettings.getClientKey();
        this.appKey = sdkSettings.getAppKey();
    }

}

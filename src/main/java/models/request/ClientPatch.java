/*
 * Body for ConfigNetworkAPI.patchClient. Only the client key is required. Advertiser id, referral
 * and platform stay null unless their setters are called, so Gson's defaults leave unset ones out
 * of the JSON.
 */
package models.request;

import com.google.gson.annotations.SerializedName;

public final class ClientPatch {

    @SerializedName("client_key")
    private final String clientKey;

    @SerializedName("advertiser_id")
    private String advertiserId;

    @SerializedName("referral")
    private String referral;

    @SerializedName("platform")
    private PlatformModel platformModel;

    public ClientPatch(String clientKey) {
        this.clientKey = clientKey;
    }

    public final void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public final void setReferral(String referral) {
        this.referral = referral;
    }

    public final void setPlatformModel(PlatformModel platformModel) {
        this.platformModel = platformModel;
    }
}

/*
 * Body returned by patchClient. Its client object maps to CampaignModel and is null when missing.
 */
package models.response;

import com.google.gson.annotations.SerializedName;

public final class ClientResponse {

    @SerializedName("client")
    private CampaignModel patchModel;

    public final CampaignModel getPatchModel() {
        return this.patchModel;
    }
}

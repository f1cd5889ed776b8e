/*
 * Gson-filled holder for the campaign string in a patch response. It is null when absent.
 */
package models.response;

import com.google.gson.annotations.SerializedName;

public final class CampaignModel {

    @SerializedName("campaign")
    private String campaign;

    public final String getCampaign() {
        return this.campaign;
    }
}

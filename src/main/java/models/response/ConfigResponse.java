/*
 * Top-level body of getLatestConfig, wrapping the config object. It is null if the response omits
 * that object.
 */
package models.response;

import com.google.gson.annotations.SerializedName;

public final class ConfigResponse {

    @SerializedName("config")
    private ConfigModel configModel;

    public final ConfigModel getConfigModel() {
        return this.configModel;
    }
}

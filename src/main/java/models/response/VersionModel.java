/*
 * Holds the config version key string, which is null when the JSON omits it.
 */
package models.response;

import com.google.gson.annotations.SerializedName;

public final class VersionModel {

    @SerializedName("key")
    private String key;

    public final String getKey() {
        return this.key;
    }
}

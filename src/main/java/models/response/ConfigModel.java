/*
 * Config payload: a version key plus content grouped as group name to key-value map. Gson leaves
 * either one null when the JSON omits it, and the getter returns the map itself.
 */
package models.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public final class ConfigModel {

    @SerializedName("version")
    private VersionModel versionModel;

    @SerializedName("content")
    private HashMap<String, HashMap<String, String>> contentGroupsMap;

    public final VersionModel getVersionModel() {
        return this.versionModel;
    }

    public final HashMap<String, HashMap<String, String>> getContentGroupsMap() {
        return this.contentGroupsMap;
    }
}

/*
 * Gson payload for one tracked event. The constructor fixes name, type, id, sequence number, count
 * and timestamp. Config version, money value and custom parameters come only through setters. They
 * stay null unless set, and Gson's default settings then leave them out of the JSON.
 */
package models.event;

import com.google.gson.annotations.SerializedName;

import models.client.Price;

import java.util.HashMap;

public final class Event {

    @SerializedName("name")
    private final String name;

    @SerializedName("type")
    private final String type;

    @SerializedName("event_id")
    private final String uuid;

    @SerializedName("event_sequence_number")
    private final Integer id;

    @SerializedName("client_config_version")
    private String clientConfigVersion;

    @SerializedName("count")
    private final Integer valueCount;

    @SerializedName("event_value")
    private Price eventValueModel;

    @SerializedName("custom_params")
    private HashMap<String, String> customParamsMap;

    @SerializedName("timestamp")
    private final Long timestamp;

    public Event(String name, String type, String uuid, Integer id, Integer valueCount, Long timestamp) {
        this.name = name;
        this.type = type;
        this.uuid = uuid;
        this.valueCount = valueCount;
        this.id = id;
        this.timestamp = timestamp;
    }

    public final void setClientConfigVersion(String clientConfigVersion) {
        this.clientConfigVersion = clientConfigVersion;
    }

    public final void setCustomParamsMap(HashMap<String, String> customParamsMap) {
        // Copies the map, so later changes by the caller don't alter the event. A null argument
        // throws NullPointerException from the HashMap copy constructor.
        this.customParamsMap = new HashMap<String, String>(customParamsMap);
    }

    public final void setEventValueModel(Price eventValueModel) {
        this.eventValueModel = eventValueModel;
    }
}

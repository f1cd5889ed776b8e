/*
 * Request body for StatsNetworkAPI.sendEvent, pairing one client identity with a list of events.
 * The list is kept by reference, not copied.
 */
package models.event;

import com.google.gson.annotations.SerializedName;

import models.client.ClientModel;

import java.util.List;

public final class EventBatch {

    @SerializedName("client")
    private final ClientModel clientModel;

    @SerializedName("events")
    private final List<Event> eventList;

    public EventBatch(ClientModel clientModel, List<Event> eventList) {
        this.clientModel = clientModel;
        this.eventList = eventList;
    }
}

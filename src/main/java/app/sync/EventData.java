/*
 * Holds one event to be sent and builds its params map when it is constructed. Global parameters
 * from the settings singleton are copied in first. Caller-supplied parameters are then validated
 * and cleaned, and added on top, so a custom key replaces a global key with the same name.
 */
package app.sync;

import com.calldorado.telmefen.sdk.DoraSDK;
import com.calldorado.telmefen.sdk.base.DoraEventValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.dora.DoraHelper;

import java.util.HashMap;

public final class EventData {
    public final String name;
    public final String type;
    public final int count;
    public final DoraEventValue value;
    // merged params map with local and custom
    public final HashMap<String, String> params = new HashMap<>();


    public EventData(String name, String type, DoraEventValue value, int count, HashMap<String, String> parameters) {
        this.name = name;
        this.type = type;
        this.count = count;
        this.value = value;
        SdkSettings app = SdkSettings.INSTANCE;
        // lets add the local params to the event params object
        Gson gson = new Gson();
        // Serialising to JSON and reading it back with the type token coerces whatever getParams
        // returns into a String to String map.
        HashMap<String, String> globalParams = gson.fromJson(gson.toJson(app.getParams()), new ParamsTypeToken().getType());
        if (globalParams != null && globalParams.size() > 0) {
            params.putAll(globalParams);
        }

        // add custom parameters
        if (DoraHelper.validateParams(parameters, DoraSDK.messageCallback)) {
            // The cleanup helpers receive the caller's own map, not a copy.
            DoraHelper.removeEmptyParams(parameters);
            DoraHelper.removeIllegalParams(parameters, DoraSDK.messageCallback);
            if (parameters.size() > 0) {
                // putAll after the globals means that, for example, global {a=1} plus custom {a=2}
                // ends up as {a=2}.
                params.putAll(parameters);
            }
        }
    }
}

package app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The subclass keeps the HashMap<String, String> type at runtime, so Gson can read JSON back into
 * that map type.
 */
public final class ParamsTypeToken extends TypeToken<HashMap<String, String>> {

}

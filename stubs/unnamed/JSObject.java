// Stand-in for the Capacitor bridge's JSObject: a JSONObject whose puts throw no checked exception.
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public final JSObject k(String key, boolean value) {
        return set(key, value);
    }

    public final JSObject j(String key, String value) {
        return set(key, value);
    }

    public final JSObject f(int value, String key) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}

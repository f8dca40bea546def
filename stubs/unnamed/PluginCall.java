// Stand-in for the Capacitor bridge's PluginCall: the page's options and the callback that takes
// the answer, resolve's data or reject's message.
package unnamed;

import java.util.function.BiConsumer;

import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    private final BiConsumer<JSObject, String> callback;

    /**
     * @param callback gets (data, null) on resolve and (null, message) on reject
     */
    public PluginCall(JSObject data, BiConsumer<JSObject, String> callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSONArray getArray(String name) {
        Object value = data.opt(name);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public void resolve(JSObject result) {
        callback.accept(result, null);
    }

    public void reject(String message) {
        callback.accept(null, message);
    }
}

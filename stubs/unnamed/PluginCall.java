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
        return get(name, String.class, defaultValue);
    }

    public Integer getInt(String name) {
        return get(name, Integer.class, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return get(name, Boolean.class, defaultValue);
    }

    public JSONArray getArray(String name) {
        return get(name, JSONArray.class, null);
    }

    /** The option under that name when it has that type, else the default. */
    private <T> T get(String name, Class<T> type, T defaultValue) {
        Object value = data.opt(name);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public void resolve(JSObject result) {
        callback.accept(result, null);
    }

    public void reject(String message) {
        callback.accept(null, message);
    }
}

// Stand-in for the Capacitor bridge's Plugin base class: bound to its bridge, keeps the page's
// listener calls by event name and answers them from notifyListeners.
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Context getContext() {
        return bridge.activity;
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, List.of()));
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    public void handleOnDestroy() {
    }
}

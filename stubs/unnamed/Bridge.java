// Stand-in for the Capacitor bridge: creates the WebView and one instance of each registered
// plugin, and runs the page's calls on the plugins' @PluginMethod methods. It loads no page.
package unnamed;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    public WebView k;
    final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.k = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Runs the named plugin's @PluginMethod with the page's call, or rejects the call.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            // The method is invoked at once on the calling thread, unlike Capacitor's bridge,
            // which posts each plugin call to a background handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method " + methodName + " not found on plugin " + pluginName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    /**
     * Collects the plugin classes that the activity registers before its bridge is created.
     */
    public static class Builder {
        public final List<Class<? extends Plugin>> b = new ArrayList<>();

        public Bridge create(Activity activity) {
            return new Bridge(activity, b);
        }
    }
}

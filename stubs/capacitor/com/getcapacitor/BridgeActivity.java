// Stand-in for Capacitor's BridgeActivity, which needs Gradle, the Android SDK and a WebView: it
// makes the registered plugins and routes the web app's calls to their @PluginMethod methods.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sends a call of the web app to the plugin's method; the returned call can be waited for. */
    public PluginCall call(String plugin, String method, JSONObject options) throws ReflectiveOperationException {
        Plugin target = plugins.get(plugin);
        Method handler = target.getClass().getMethod(method, PluginCall.class);
        if (!handler.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
        PluginCall call = new PluginCall(options);
        // The method runs synchronously on the calling thread here, whereas Capacitor's bridge
        // posts plugin calls to its own background thread.
        handler.invoke(target, call);
        return call;
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}

// Stand-in for Capacitor's BridgeActivity: creates the registered plugins, dispatches the web layer's
// calls to their @PluginMethod methods, hands answers and events back, and carries permission requests.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    /** The web layer's side: gets every plugin event. */
    public interface WebListener { void onEvent(String plugin, String event, JSObject data); }

    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> pendingPermissions = new HashMap<>();
    private WebListener webListener;
    private int nextRequestCode = 1000;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        registered.add(pluginClass);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : registered) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(p.getName(), p);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    /**
     * Events reach this Java listener here, whereas Capacitor's BridgeActivity sends plugin events
     * to JavaScript in its WebView.
     */
    public void setWebListener(WebListener listener) { webListener = listener; }

    /** The web layer's call: runs plugin.method with the JSON data; the answer comes back once. */
    public void callPlugin(String pluginName, String methodName, String json, PluginCall.Answer answer) {
        // Capacitor's BridgeActivity has no such entry point, since its calls come from the
        // WebView's JavaScript; here tests call it directly and get the answer through
        // PluginCall.Answer.
        PluginCall call;
        try { call = new PluginCall(new JSObject(json == null ? "{}" : json), answer); }
        catch (Exception e) { answer.answer(null, "bad data: " + e.getMessage()); return; }
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) { call.reject("plugin not registered: " + pluginName); return; }
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            m.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("method not implemented: " + methodName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    void notifyWebLayer(String plugin, String event, JSObject data) {
        WebListener l = webListener;
        if (l != null) l.onEvent(plugin, event, data);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int code;
        synchronized (pendingPermissions) {
            code = nextRequestCode++;
            pendingPermissions.put(code, new Object[]{plugin, call, callbackName});
        }
        requestPermissions(permissions, code);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Object[] pending;
        synchronized (pendingPermissions) { pending = pendingPermissions.remove(requestCode); }
        if (pending == null) return;
        PluginCall call = (PluginCall) pending[1];
        try {
            Method cb = pending[0].getClass().getDeclaredMethod((String) pending[2], PluginCall.class);
            cb.setAccessible(true);
            cb.invoke(pending[0], call);
        } catch (Exception e) {
            call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }
}

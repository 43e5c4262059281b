// Stand-in for Capacitor's Plugin base class: the members the app's plugins call, run by BridgeActivity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    BridgeActivity bridge;

    public Context getContext() { return bridge; }

    public Activity getActivity() { return bridge; }

    String getName() { return getClass().getAnnotation(CapacitorPlugin.class).name(); }

    String[] permissionsFor(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (p.alias().equals(alias)) return p.strings();
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        for (String p : permissionsFor(alias))
            if (bridge.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer goes to the named @PermissionCallback. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyWebLayer(getName(), eventName, data);
    }
}

// Stand-in for Capacitor's Plugin: the base of a native plugin that the page calls through the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Called once the bridge has created the plugin. */
    public void load() {
    }

    /** Called when the activity that holds the bridge is destroyed. */
    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.emit(this, eventName, data);
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.getPermissionState(permissionsOf(alias));
    }

    /** Prompts for the alias's permissions, then calls the named @PermissionCallback method with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
    }

    private String[] permissionsOf(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) return permission.strings();
            }
        }
        throw new IllegalArgumentException("unknown permission alias " + alias);
    }
}

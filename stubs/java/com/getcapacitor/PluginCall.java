// Stand-in for Capacitor's PluginCall: one call from the page, with its data and its answer.
package com.getcapacitor;

import org.json.JSONObject;

/**
 * Hands each answer straight to the Callback given at construction: resolve() sends an empty
 * object, and each reject overload passes null for the code or error it does not take. Getters
 * give null, or the default, when a value has the wrong type.
 */
public class PluginCall {
    /** Where the answer goes: the page's side of the bridge. */
    public interface Callback {
        void resolved(JSObject data);

        void rejected(String message, String code, Exception error);
    }

    private final String methodName;
    private final JSObject data;
    private final Callback callback;

    public PluginCall(String methodName, JSObject data, Callback callback) {
        this.methodName = methodName;
        this.data = data;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        return value instanceof JSONObject ? JSObject.from((JSONObject) value) : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.resolved(result);
    }

    public void reject(String message) {
        callback.rejected(message, null, null);
    }

    public void reject(String message, String code) {
        callback.rejected(message, code, null);
    }

    public void reject(String message, Exception error) {
        callback.rejected(message, null, error);
    }
}

// Stand-in for Capacitor's Bridge: shows a WebView, creates the registered plugins, routes a page call
// (plugin name, method name, JSON data) to that @PluginMethod on a plugin thread, hands answers and
// events back to the page's side, and routes permission results to the @PermissionCallback method.
package com.getcapacitor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bridge {
    /** The page's side of plugin events. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private static final int PERMISSION_REQUEST_CODE = 9538;

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CapacitorPlugins");
        thread.setDaemon(true);
        return thread;
    });
    /** Permissions the user has turned down, so that their state reads as denied rather than prompt. */
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    private volatile EventListener eventListener;
    private Plugin pendingPlugin;
    private PluginCall pendingCall;
    private String pendingCallback;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        // The WebView is shown but never given a page, whereas Capacitor's bridge loads the app's
        // web assets into it; in this stub, page calls reach plugins only through call.
        this.webView = new WebView(activity);
        activity.setContentView(webView);
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plugin " + type.getName(), error);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Set<String> getPluginNames() {
        return plugins.keySet();
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** A call from the page: runs the plugin's @PluginMethod on the plugin thread. */
    public void call(String pluginName, String methodName, JSONObject data, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(methodName, JSObject.from(data), callback);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin, methodName, PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
            return;
        }
        pluginThread.execute(() -> invoke(plugin, method, call));
    }

    void emit(Plugin plugin, String eventName, JSObject data) {
        EventListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
        }
    }

    PermissionState getPermissionState(String[] permissions) {
        PermissionState state = PermissionState.GRANTED;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
            if (!denied.contains(permission)) return PermissionState.PROMPT;
            state = PermissionState.DENIED;
        }
        return state;
    }

    synchronized void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        pendingPlugin = plugin;
        pendingCall = call;
        pendingCallback = callbackName;
        // On the main thread, as the activity's own calls are, so that a fast answer can't overtake the request.
        activity.runOnUiThread(() -> activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE));
    }

    synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE || pendingPlugin == null) return;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) denied.remove(permissions[i]);
            else denied.add(permissions[i]);
        }
        Plugin plugin = pendingPlugin;
        PluginCall call = pendingCall;
        Method callback = find(plugin, pendingCallback, PermissionCallback.class);
        pendingPlugin = null;
        pendingCall = null;
        if (callback == null) {
            call.reject("no permission callback " + pendingCallback);
            return;
        }
        pluginThread.execute(() -> invoke(plugin, callback, call));
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        pluginThread.shutdown();
    }

    private static Method find(Plugin plugin, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            // A plugin method's exception turns into a rejection of the call here, whereas
            // Capacitor's bridge rethrows it as a RuntimeException on its plugin thread.
            call.reject(String.valueOf(cause), cause instanceof Exception ? (Exception) cause : null);
        } catch (IllegalAccessException error) {
            call.reject(String.valueOf(error), error);
        }
    }
}

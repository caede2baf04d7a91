/*
 * Hosts the Capacitor WebView and registers the native plugins before the bridge starts. The local
 * runtime plugin is loaded by class name, so if it is missing only a warning is logged. After the
 * bridge exists, the activity deletes an older notification channel, turns on edge-to-edge drawing
 * and, on Android 13 or later, asks for notification permission. Each resume asks the server
 * runtime service, also found by name, to refresh its notification.
 */
package com.fendeto.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

/**
 * FendeTo 主 Activity
 *
 * 继承自 BridgeActivity，加载 Capacitor WebView 承载前端代码。
 * 本身不实现业务逻辑。
 * 注册自定义 Capacitor Plugin。
 */
public class MainActivity extends BridgeActivity {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;
    /**
     * Id of a notification channel that is deleted on every create.
     */
    private static final String LEGACY_KEEPALIVE_CHANNEL = "fendeto-keepalive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BridgeActivity will initialize plugins only during super.onCreate().
        registerPlugin(FileDownloadPlugin.class);
        registerPlugin(ScreenshotCapturePlugin.class);
        registerServerPlugins();
        super.onCreate(savedInstanceState);

        removeLegacyKeepAliveChannel();
        EdgeToEdge.enable(this);
        requestNotificationPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshServerNotification();
    }

    private void refreshServerNotification() {
        try {
            // The class is looked up by name and its static no-argument refreshNotification is
            // invoked with a null receiver. Any exception, including the class being absent, is
            // swallowed so resume carries on.
            Class<?> type = Class.forName("com.fendeto.app.server.ServerRuntimeService");
            type.getMethod("refreshNotification").invoke(null);
        } catch (Exception ignored) {}
    }

    private void removeLegacyKeepAliveChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.deleteNotificationChannel(LEGACY_KEEPALIVE_CHANNEL);
    }

    /** Android 13+ 需运行时请求 POST_NOTIFICATIONS。 */
    private void requestNotificationPermission() {
        // Below API 33, posting notifications needs no runtime grant, so nothing is requested.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
    }

    private void registerServerPlugins() {
        try {
            Class<?> pluginType = Class.forName("com.fendeto.app.server.LocalRuntimePlugin");
            // asSubclass throws if the loaded class does not extend Plugin. That lands in the
            // catch and is logged the same way as a missing class.
            registerPlugin(pluginType.asSubclass(Plugin.class));
        } catch (Exception error) {
            Log.w("BeeLocalRuntime", "local runtime plugin not available", error);
        }
    }
}

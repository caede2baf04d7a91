/*
 * Robolectric tests that drive MainActivity through an AppSession, calling plugin methods by
 * plugin and method name with JSON text and checking the answers, notifications, started intents,
 * clipboard and files they cause. Each test gets a new session in boot and ends it in close, so no
 * state carries from one test to the next. Waits go through session.waitFor with a limit in
 * milliseconds. Permission prompts are answered through answerPermissions, which hands back the
 * permissions the pending prompt asked for.
 */
package com.fendeto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;

import com.fendeto.console.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private NotificationManager notifications;
    private AppSession session;

    @Before
    public void boot() {
        // The keepalive channel is created before the session starts, so the first test can check
        // whether startup removed it.
        notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel("fendeto-keepalive", "keepalive", NotificationManager.IMPORTANCE_LOW));
        // A new session per test, shut down in close.
        session = new AppSession();
    }

    @After
    public void close() throws Exception {
        session.shutdown();
    }

    @Test
    public void startRegistersPluginsShowsThePageEdgeToEdgeAndAsksForNotificationsOnce() {
        MainActivity activity = session.activity;
        // Exactly these three plugins are registered on the bridge, no more and no fewer.
        assertEquals(Set.of("FileDownload", "ScreenshotCapture", "LocalRuntime"), activity.getBridge().getPluginNames());
        // The bridge's WebView must be the first child of the content view, i.e. the page fills
        // the window.
        assertSame(activity.getBridge().getWebView(),
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // A transparent status bar lets the page draw under it.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        // The channel made in boot is gone once the activity has started.
        assertNull(notifications.getNotificationChannel("fendeto-keepalive"));
        // Granting the pending prompt returns what it asked for: only the notification permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                session.answerPermissions(true));

        // A second activity built after the grant requests no permission, so the notification
        // prompt appears once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void everyResumeRepostsTheServerNotification() throws Exception {
        // await blocks until the call answers; the notification may come later, so it is polled
        // for up to 30 s.
        session.await("LocalRuntime", "startServer", "{}");
        assertTrue(session.waitFor(() -> notifications.getActiveNotifications().length > 0, 30_000));
        // With every notification cancelled, one pause and resume must bring back exactly one.
        notifications.cancelAll();
        session.controller.pause().resume();
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void fileAccessPromptIsReadBackByStatus() throws Exception {
        session.answerPermissions(true); // the notification prompt comes first
        // call returns at once with an Answer that is filled when the plugin replies.
        AppSession.Answer answer = session.call("LocalRuntime", "requestFileAccess", "{}");
        // A one-element array lets the lambda store what it read, since a captured local must be
        // effectively final.
        String[][] asked = new String[1][];
        // Polls until a prompt is pending and denies it; the loop stops when answerPermissions
        // returns non-null.
        session.waitFor(() -> (asked[0] = session.answerPermissions(false)) != null, 5_000);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked[0]);
        session.waitFor(answer::isDone, 5_000);
        // A denied request still resolves with data, not an error.
        assertNotNull(answer.data);
        // getStatus reports the denial afterwards.
        assertEquals("denied", storage());

        session.call("LocalRuntime", "requestFileAccess", "{}");
        // The same request granted this time flips the stored state to granted.
        session.waitFor(() -> session.answerPermissions(true) != null, 5_000);
        assertEquals("granted", storage());
    }

    /**
     * Reads storage.state from a fresh getStatus call.
     */
    private String storage() throws Exception {
        return session.await("LocalRuntime", "getStatus", "{}").data.getJSONObject("storage").getString("state");
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        session.await("LocalRuntime", "openBatterySettings", "{}");
        // nextStartedActivity yields the intents the app started, oldest first.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, session.nextStartedActivity().getAction());
        session.await("LocalRuntime", "openAppSettings", "{}");
        Intent appSettings = session.nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // App settings are opened for this package by a package: URI.
        assertEquals("package:com.fendeto.app.prod.server", appSettings.getDataString());
    }

    @Test
    public void screenshotIsAJpegOfTheWindow() throws Exception {
        // The rect is in page coordinates, with viewportWidth giving the page width it was
        // measured at.
        AppSession.Answer shot = session.await("ScreenshotCapture", "take",
                "{\"rect\":{\"x\":10,\"y\":10,\"w\":100,\"h\":50},\"viewportWidth\":320}");
        byte[] jpeg = Base64.decode(shot.data.getString("data"), Base64.NO_WRAP);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the data is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The reported source size is the decor view's, so the capture is of the whole window.
        assertEquals(session.activity.getWindow().getDecorView().getWidth(), shot.data.getInt("sourceWidth"));
        assertEquals(session.activity.getWindow().getDecorView().getHeight(), shot.data.getInt("sourceHeight"));
    }

    @Test
    public void screenshotRejectsMissingOrEmptyArea() throws Exception {
        // Both a rect and a viewportWidth are required; lacking either gives the parameters
        // message.
        assertEquals("截图参数不可用", session.await("ScreenshotCapture", "take", "{\"viewportWidth\":320}").error);
        assertEquals("截图参数不可用", session.await("ScreenshotCapture", "take",
                "{\"rect\":{\"x\":0,\"y\":0,\"w\":10,\"h\":10}}").error);
        // A rect without h is an unusable area, a different message from a missing rect.
        assertEquals("截图区域不可用", session.await("ScreenshotCapture", "take",
                "{\"rect\":{\"x\":0,\"y\":0,\"w\":10},\"viewportWidth\":320}").error);
    }

    @Test
    public void clipboardBroadcastSetsTheClipboardAndRecordsTheResult() throws Exception {
        // The broadcast's result file reads ok 2 and the clipboard holds the decoded text.
        assertEquals("ok 2", clipboard("5L2g5aW9"));
        ClipboardManager clipboard = session.app.getSystemService(ClipboardManager.class);
        assertEquals("你好", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty input and input that is not valid Base64 are recorded as different errors.
        assertEquals("error empty", clipboard(""));
        assertEquals("error invalid", clipboard("A"));
    }

    private String clipboard(String b64) throws Exception {
        // setPackage confines the broadcast to this app's own receiver.
        session.app.sendBroadcast(new Intent("com.fendeto.app.action.SET_CLIPBOARD")
                .setPackage(session.app.getPackageName()).putExtra("b64", b64));
        // The session is pumped before the result file is read, so the receiver has run by then.
        session.pump();
        // The file is read whole as UTF-8 and compared exactly, so it holds just the last result.
        File result = new File(session.app.getFilesDir(), "data/home/.fendeto/clipboard-result");
        return new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
    }
}

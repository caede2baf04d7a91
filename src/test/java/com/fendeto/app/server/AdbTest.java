/*
 * Tests the wireless-debugging flow through LocalRuntime calls, reading the adb block of getStatus
 * after each step. session.announce publishes a service of a given type on a local port, with a
 * pairing code for pairing services and null for connect services. The server must be running and
 * the adb_wifi_enabled global setting on before enabling leads anywhere. Waits on state poll
 * getStatus until a value appears or the limit passes.
 */
package com.fendeto.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.fendeto.console.AppSession;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 8, wireless debugging: enable, pair, connect, disable through LocalRuntime, read back by getStatus. */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own session.
     */
    private final AppSession session = new AppSession();

    @After
    public void tearDown() throws Exception {
        session.shutdown();
    }

    private JSONObject adb() throws Exception {
        // Returns only the adb object of getStatus's data.
        return session.await("LocalRuntime", "getStatus", "{}").data.getJSONObject("adb");
    }

    private boolean adbState(String state) throws Exception {
        // Polls getStatus for up to 30 s until adb.state equals the given state.
        return session.waitFor(() -> {
            try {
                return state.equals(adb().getString("state"));
            } catch (Exception e) {
                // A failure reading status is rethrown unchecked, so it ends the wait with an
                // error instead of counting as not yet.
                throw new RuntimeException(e);
            }
        }, 30_000);
    }

    private void startServer() throws Exception {
        session.await("LocalRuntime", "startServer", "{}");
        // Waits up to 60 s on the static state field rather than on getStatus.
        assertTrue(session.waitFor(() -> "running".equals(ServerRuntimeService.state), 60_000));
    }

    private void wirelessDebugging(int on) {
        // Sets the system's wireless-debugging switch: 1 on, 0 off.
        Settings.Global.putInt(session.app.getContentResolver(), "adb_wifi_enabled", on);
    }

    @Test
    public void pairsConnectsAndDisables() throws Exception {
        // Holds the host:port the adb worker connects to; it exists only while a connection target
        // is kept.
        File target = new File(session.app.getFilesDir(), "data/home/.fendeto/adb-target");
        startServer();
        wirelessDebugging(1);
        session.await("LocalRuntime", "enableAdb", "{}");
        // A pairing service on 37001 with its code; after enabling, adb waits for pairing.
        session.announce("_adb-tls-pairing._tcp", 37001, "482913");
        assertTrue(adbState("waiting_pair"));

        session.await("LocalRuntime", "pairAdb", "{\"code\":\"111111\"}");
        // A wrong code leaves the device unpaired with the expired-code detail.
        assertEquals("配对失败：配对码可能已过期，请重新打开配对弹窗", adb().getString("detail"));
        assertFalse(adb().getBoolean("paired"));
        // The connect service, announced before the pairing dialog opens again, is found after pairing.
        session.announce("_adb-tls-connect._tcp", 37002, null);
        // The pairing service is announced again so the second attempt finds it.
        session.announce("_adb-tls-pairing._tcp", 37001, "482913");
        session.await("LocalRuntime", "pairAdb", "{\"code\":\"482913\"}");
        assertTrue(adbState("connected"));
        assertTrue(adb().getBoolean("paired"));
        assertEquals("127.0.0.1:37002", new String(Files.readAllBytes(target.toPath())).trim());

        session.await("LocalRuntime", "disableAdb", "{}");
        assertEquals("disabled", adb().getString("state"));
        // Disabling removes the target file.
        assertFalse(target.exists());
        session.await("LocalRuntime", "refreshAdb", "{}");
        // A refresh does not bring a disabled adb back.
        assertEquals("disabled", adb().getString("state"));
        session.await("LocalRuntime", "enableAdb", "{}");
        // Enabling again leaves the disabled state.
        assertNotEquals("disabled", adb().getString("state"));

        // Disabled while the worker connects to a port found just now: neither the target nor the connection stays.
        session.waitFor(() -> false, 500);
        session.announce("_adb-tls-connect._tcp", 37003, null);
        session.call("LocalRuntime", "disableAdb", "{}");
        // A 2 s pause lets the worker finish whatever it began after the disable.
        session.waitFor(() -> false, 2_000);
        assertFalse(target.exists());
        File connected = new File(session.app.getFilesDir(), "data/home/.android/stand-in/connected");
        // The connection record must not list port 37003.
        assertFalse(new String(Files.readAllBytes(connected.toPath())).contains("127.0.0.1:37003"));
    }

    @Test
    public void rules() throws Exception {
        // A code with a letter is refused as InvalidPairingCode, before any server is running.
        assertEquals("InvalidPairingCode", session.await("LocalRuntime", "pairAdb", "{\"code\":\"12a456\"}").code);

        session.await("LocalRuntime", "refreshAdb", "{}");
        JSONObject notReady = adb();
        assertFalse(notReady.getBoolean("available"));
        // Before the server runs, adb is unavailable and not_ready.
        assertEquals("not_ready", notReady.getString("state"));

        startServer();
        wirelessDebugging(0);
        session.await("LocalRuntime", "refreshAdb", "{}");
        // With the server running but the system switch off, the state is off.
        assertEquals("off", adb().getString("state"));

        session.await("LocalRuntime", "openDeveloperSettings", "{}");
        Intent opened = session.nextStartedActivity();
        // Permission-request intents started earlier are skipped to reach the settings intent.
        while (opened != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction())) {
            opened = session.nextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, opened.getAction());
    }
}

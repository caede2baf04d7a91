/*
 * Tests enrolling this phone with a remote server through a configuration code, then running,
 * checking and removing the daemon. A RemoteServer started for each test issues codes and can
 * delete or revoke computers; the session calls connectDaemon with a code and a host mode. Results
 * are read from getStatus, from refreshComputerInfo's link and detail, and from the saved
 * configuration file. The session is shut down before the remote server in close.
 */
package com.fendeto.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendeto.console.AppSession;
import com.fendeto.console.RemoteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
    private RemoteServer remote;
    private AppSession session;
    private File config;

    @Before
    public void boot() throws Exception {
        // The remote server starts before the session so codes can be issued at once.
        remote = RemoteServer.start();
        session = new AppSession();
        // Written on a successful connect and removed with the daemon.
        config = new File(session.app.getFilesDir(), "data/daemon/daemon-config.json");
    }

    @After
    public void close() throws Exception {
        session.shutdown();
        remote.stop();
    }

    private AppSession.Answer connect(String code, String host) throws Exception {
        // host is either server or daemon; it decides whether this phone also runs the server.
        return session.await("LocalRuntime", "connectDaemon",
                new JSONObject().put("code", code).put("host", host).toString());
    }

    private JSONObject status() throws Exception {
        return session.await("LocalRuntime", "getStatus", "{}").data;
    }

    private JSONObject refresh() throws Exception {
        return session.await("LocalRuntime", "refreshComputerInfo", "{}").data;
    }

    private boolean linkBecomes(String link) throws Exception {
        // Polls refreshComputerInfo for up to 15 s until its link is the given value.
        return session.waitFor(() -> {
            try {
                return link.equals(refresh().getString("link"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15_000);
    }

    /**
     * Builds a configuration code with chosen fields: fendeto_ followed by URL-safe, unpadded
     * Base64 of the JSON, the shape remote codes also take.
     */
    private static String code(String serverUrl, int computerId, String enrollmentCode) throws Exception {
        String json = new JSONObject().put("serverUrl", serverUrl).put("computerId", computerId)
                .put("enrollmentCode", enrollmentCode).toString();
        return "fendeto_" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void connectEnrollsThisPhoneAndRunsTheDaemon() throws Exception {
        session.await("LocalRuntime", "startServer", "{}");
        assertTrue(session.waitFor(() -> "running".equals(ServerRuntimeService.state), 60_000));
        // The server is running, and server mode keeps it running.
        AppSession.Answer answer = connect(remote.code("phone1", ""), "server");
        // The first computer enrolled gets id 1.
        assertEquals("{\"computerId\":1,\"name\":\"phone1\"}", answer.data.toString());
        JSONObject status = status();
        JSONObject daemon = status.getJSONObject("daemon");
        assertEquals("running", daemon.getString("state"));
        assertEquals(1, daemon.getInt("computerId"));
        assertEquals(remote.url(), daemon.getString("serverUrl"));
        assertEquals("phone1", daemon.getString("computerName"));
        assertEquals("server", status.getString("mode"));
        assertEquals("running", status.getJSONObject("server").getString("state"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, saved.getInt("computerId"));
        // The saved configuration keeps the computer id and a non-empty token.
        assertFalse(saved.getString("computerToken").isEmpty());

        // Daemon host: this phone runs no server, the daemon goes on under the new computer.
        assertEquals("phone2", connect(remote.code("phone2", ""), "daemon").data.getString("name"));
        JSONObject daemonHost = status();
        assertEquals("daemon", daemonHost.getString("mode"));
        assertEquals("stopped", daemonHost.getJSONObject("server").getString("state"));
        // The server's pid file is removed once the mode is daemon.
        assertFalse(new File(session.app.getFilesDir(), "runtime-server.pid").exists());
        assertEquals("running", daemonHost.getJSONObject("daemon").getString("state"));
        assertEquals(2, daemonHost.getJSONObject("daemon").getInt("computerId"));
    }

    @Test
    public void badCodesAreRejectedWithTheirMessages() throws Exception {
        // Percent signs are not Base64, and text without the prefix is no code; both give the
        // format message.
        assertEquals("配置码格式不对，请检查后重试。", connect("fendeto_%%%", "daemon").error);
        assertEquals("配置码格式不对，请检查后重试。", connect(" abc ", "daemon").error);
        // The remote server issues an expired or an unknown code on request.
        assertEquals("配置码已过期，请让管理员重新生成。", connect(remote.code("old", "expired"), "daemon").error);
        assertEquals("配置码无效，请让管理员重新生成。", connect(remote.code("never", "unknown"), "daemon").error);
        String issued = remote.code("phone", "");
        // substring(8) drops the eight-character fendeto_ prefix to read the enrollment code out
        // of a real code.
        String enrollment = new JSONObject(new String(Base64.getUrlDecoder().decode(issued.substring(8)),
                StandardCharsets.UTF_8)).getString("enrollmentCode");
        // A valid enrollment code for computer 99, which does not exist.
        assertEquals("这台电脑不存在，请让管理员重新生成配置码。", connect(code(remote.url(), 99, enrollment), "daemon").error);
        // Nothing listens on port 1, so the server cannot be reached.
        assertEquals("连不上服务器，请检查网络后重试。", connect(code("http://127.0.0.1:1", 1, "x"), "daemon").error);
        // Failed connects leave the daemon unconfigured and write no configuration.
        assertEquals("unconfigured", status().getJSONObject("daemon").getString("state"));
        assertFalse(config.exists());
    }

    @Test
    public void refreshTellsOnlineOfflineAndConnecting() throws Exception {
        connect(remote.code("phone1", ""), "daemon");
        assertTrue(linkBecomes("online"));
        assertEquals("phone1", refresh().getString("name"));
        remote.stop();
        // With the server gone, a refresh reports connecting and unchecked, and getStatus shows
        // the same link.
        JSONObject unreachable = refresh();
        assertEquals("connecting", unreachable.getString("link"));
        assertFalse(unreachable.getBoolean("checked"));
        assertEquals("connecting", status().getJSONObject("daemon").getString("link"));
        session.await("LocalRuntime", "stopDaemon", "{}");
        // Once the daemon is stopped, the link is offline.
        assertEquals("offline", refresh().getString("link"));
    }

    @Test
    public void refreshRules() throws Exception {
        AppSession.Answer before = session.await("LocalRuntime", "refreshComputerInfo", "{}");
        // Refreshing before any connect answers with NotConfigured.
        assertEquals("NotConfigured", before.code);

        connect(remote.code("phone1", ""), "daemon");
        // Deleting computer 1 on the server is reported as deleted with its detail.
        remote.delete(1);
        assertTrue(linkBecomes("deleted"));
        assertEquals("这台电脑已在服务器上删除，退出后重新添加接入。", refresh().getString("detail"));

        connect(remote.code("phone2", ""), "daemon");
        // Revoking computer 2's credential is reported as credential.
        remote.revoke(2);
        JSONObject revoked = refresh();
        assertEquals("credential", revoked.getString("link"));
        assertEquals("接入凭证已失效，退出后重新接入。", revoked.getString("detail"));

        // A server without this endpoint: the fact can't be checked.
        Files.write(config.toPath(), new JSONObject().put("serverUrl", remote.url() + "/old").put("computerId", 2)
                .put("computerToken", "t").toString().getBytes(StandardCharsets.UTF_8));
        // The configuration was rewritten to a server path without the endpoint, so the link is
        // unknown.
        assertEquals("unknown", refresh().getString("link"));
    }

    @Test
    public void daemonStopsStartsAndIsRemoved() throws Exception {
        connect(remote.code("phone1", ""), "daemon");
        session.await("LocalRuntime", "stopDaemon", "{}");
        JSONObject stopped = status().getJSONObject("daemon");
        // Stopping keeps the configuration, so computerId stays, and removes the pid file.
        assertEquals("stopped", stopped.getString("state"));
        assertEquals(1, stopped.getInt("computerId"));
        assertFalse(new File(session.app.getFilesDir(), "data/daemon/daemon.pid").exists());

        session.await("LocalRuntime", "startDaemon", "{}");
        // startDaemon brings the static daemonState back to running within 30 s.
        assertTrue(session.waitFor(() -> "running".equals(ServerRuntimeService.daemonState), 30_000));

        session.await("LocalRuntime", "uninstallDaemon", "{}");
        JSONObject status = status();
        // After uninstall every field is null or empty, the mode is back to server and the daemon
        // folder is gone.
        assertEquals("{\"state\":\"unconfigured\",\"detail\":\"\",\"computerId\":null,\"serverUrl\":null,"
                + "\"computerName\":null,\"link\":null,\"linkDetail\":null}", status.getJSONObject("daemon").toString());
        assertEquals("server", status.getString("mode"));
        assertFalse(config.getParentFile().exists());
    }

    @Test
    public void aDaemonThatExitsIsStoppedWithItsReason() throws Exception {
        connect(remote.code("phone1", ""), "daemon");
        String pid = new String(Files.readAllBytes(new File(session.app.getFilesDir(), "data/daemon/daemon.pid").toPath()),
                StandardCharsets.UTF_8);
        // kill sends SIGTERM by default; a process ended by it reports exit code 143, that is 128
        // plus 15.
        new ProcessBuilder("kill", pid).start().waitFor();
        assertTrue(session.waitFor(() -> "stopped".equals(ServerRuntimeService.daemonState), 10_000));
        // The daemon is marked stopped with a detail naming its exit code.
        assertTrue(status().getJSONObject("daemon").getString("detail").startsWith("接入器已退出（退出码 143）"));
    }
}

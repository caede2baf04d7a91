/*
 * Tests the local server's life: installing the runtime and the Termux environment, starting and
 * stopping, restoring changed files, reporting errors, reading the log, writing DNS files and
 * reporting installs. Most tests call LocalRuntime through the session and wait on
 * ServerRuntimeService's static state; answer9630 checks the HTTP port from outside. The Termux
 * test calls RuntimeInstaller and TermuxBootstrap directly to rerun unpacking under chosen
 * conditions. Files are checked under the app's files folder, with runtime as the install target.
 */
package com.fendeto.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendeto.app.BuildConfig;
import com.fendeto.console.AppSession;
import com.fendeto.console.ReportReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerRuntimeTest {
    private AppSession session;
    private File files;
    private File runtime;

    @Before
    public void boot() {
        session = new AppSession();
        files = session.app.getFilesDir();
        // The runtime install folder; some tests replace it with an empty file to make the install
        // fail.
        runtime = new File(files, "runtime");
    }

    @After
    public void close() throws Exception {
        session.shutdown();
    }

    private JSONObject status() throws Exception {
        return session.await("LocalRuntime", "getStatus", "{}").data;
    }

    private String serverState() throws Exception {
        return status().getJSONObject("server").getString("state");
    }

    private void startAndWait(String state) throws Exception {
        session.await("LocalRuntime", "startServer", "{}");
        // Waits up to 60 s on the static state field for the expected value, running or error.
        assertTrue(session.waitFor(() -> state.equals(ServerRuntimeService.state), 60_000));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the HTTP status of GET / on port 9630, or -1 when the connection or request fails,
     * e.g. nothing listening.
     */
    private static int answer9630() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9630/").openConnection();
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void statusBeforeAndAfterStart() throws Exception {
        JSONObject before = status();
        // Before any start the server block is exactly this: stopped, not installed, no addresses,
        // search ok.
        assertEquals("{\"state\":\"stopped\",\"installed\":false,\"detail\":\"\",\"addresses\":[],\"bootstrapCode\":null,\"search\":\"ok\"}",
                before.getJSONObject("server").toString());
        assertEquals("{\"available\":false,\"state\":\"off\",\"detail\":\"\",\"paired\":false}", before.getJSONObject("adb").toString());
        assertFalse(before.getJSONObject("battery").getBoolean("ignoring"));
        // Storage permission has not been asked yet.
        assertEquals("prompt", before.getJSONObject("storage").getString("state"));
        assertEquals("server", before.getString("mode"));
        assertEquals(BuildConfig.VERSION_NAME, before.getString("version"));

        // An address with its prefix length, a search domain and one DNS server.
        session.setNetwork("192.168.1.23/24", "lan", "1.1.1.1");
        startAndWait("running");
        JSONObject server = status().getJSONObject("server");
        // The address becomes a URL on port 9630 of type wifi; org.json escapes the slashes.
        assertEquals("[{\"url\":\"http:\\/\\/192.168.1.23:9630\",\"type\":\"wifi\"}]", server.getJSONArray("addresses").toString());
        // adb is available only once the server runs.
        assertTrue(status().getJSONObject("adb").getBoolean("available"));
    }

    @Test
    public void startInstallsTheRuntimeUnpacksTermuxAndServesOn9630() throws Exception {
        startAndWait("running");
        // The .installed marker holds the runtime build id.
        assertEquals(BuildConfig.RUNTIME_BUILD_ID, read(new File(runtime, ".installed")));
        assertTrue(new File(runtime, ".integrity-stamp.json").isFile());
        assertTrue(new File(runtime, "usr/bin/node").canExecute());
        // nodejs is a relative link to node.
        assertEquals("node", Files.readSymbolicLink(new File(runtime, "usr/bin/nodejs").toPath()).toString());
        File rootfs = new File(files, "termux/rootfs");
        assertEquals("stand-in-1", read(new File(rootfs, ".installed")).trim());
        // The second stage recorded exit code 0.
        assertEquals("0", read(new File(rootfs, ".second-stage")).trim());
        assertTrue(new File(rootfs, "data/data/com.termux/files/usr/var/lib/second-stage.done").isFile());
        assertEquals("deb https://mirrors.aliyun.com/termux/termux-main stable main\n",
                read(new File(rootfs, "data/data/com.termux/files/usr/etc/apt/sources.list")));
        // The server answers 200 within 10 s.
        assertTrue(session.waitFor(() -> answer9630() == 200, 10_000));
    }

    @Test
    public void stopEndsTheServerThenTheService() throws Exception {
        startAndWait("running");
        assertTrue(session.waitFor(() -> answer9630() == 200, 10_000));
        // After stopServer the session is pumped so the service's stop is processed before
        // checking.
        session.await("LocalRuntime", "stopServer", "{}");
        session.pump();
        assertEquals("stopped", serverState());
        assertEquals(-1, answer9630());
        // The port is closed and the service no longer runs.
        assertFalse(session.serviceRunning(ServerRuntimeService.class.getName()));
    }

    @Test
    public void changedRuntimeFilesAreRestoredOnTheNextStart() throws Exception {
        startAndWait("running");
        session.await("LocalRuntime", "stopServer", "{}");
        String adb = read(new File(runtime, "usr/bin/adb"));
        // Three changes: a rewritten adb, a deleted server.js and a deleted nodejs link.
        Files.write(new File(runtime, "usr/bin/adb").toPath(), "#!/bin/sh\necho broken\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(runtime, "usr/lib/fendeto/server.js").delete());
        assertTrue(new File(runtime, "usr/bin/nodejs").delete());

        startAndWait("running");
        assertEquals(adb, read(new File(runtime, "usr/bin/adb")));
        assertTrue(new File(runtime, "usr/lib/fendeto/server.js").isFile());
        assertTrue(Files.isSymbolicLink(new File(runtime, "usr/bin/nodejs").toPath()));
        // The next start restores all three and logs a count of 3.
        assertTrue(read(new File(files, "runtime-spike.log")).contains("恢复 3 个"));
    }

    @Test
    public void aServerThatExitsIsAnError() throws Exception {
        // Holding port 9630 makes the server exit; the socket closes only after the error state is
        // seen.
        try (ServerSocket taken = new ServerSocket(9630)) {
            startAndWait("error");
        }
        // The detail begins with the exit-code message, code 1.
        assertTrue(ServerRuntimeService.detail.startsWith("服务器已退出（退出码 1）"));
        assertEquals("error", serverState());
    }

    @Test
    public void aFailedInstallIsAnErrorWithItsReason() throws Exception {
        // An empty file where the runtime folder belongs makes the install fail.
        Files.write(runtime.toPath(), new byte[0]);
        startAndWait("error");
        // The detail is the install-failure prefix followed by cannot create and the path.
        assertEquals("运行环境安装失败：cannot create " + runtime, status().getJSONObject("server").getString("detail"));
    }

    @Test
    public void logIsReadFromItsTail() throws Exception {
        // Before any log exists, a placeholder text is returned.
        assertEquals("暂无日志", session.await("LocalRuntime", "readLog", "{}").data.getString("text"));
        startAndWait("running");
        assertTrue(session.waitFor(() -> {
            try {
                return read(new File(files, "runtime-spike.log")).contains("server stand-in: listening on 9630");
            } catch (IOException e) {
                return false;
            }
        }, 10_000));
        JSONObject log = session.await("LocalRuntime", "readLog", "{}").data;
        assertTrue(log.getString("text").contains("runtime: 已安装 " + BuildConfig.RUNTIME_BUILD_ID));
        assertTrue(log.getString("text").contains("server stand-in: listening on 9630"));
        // A small log is returned whole.
        assertFalse(log.getBoolean("truncated"));

        // Past 5 MiB only the tail is read.
        session.await("LocalRuntime", "stopServer", "{}");
        // 5 MiB plus 3 bytes, the first three set to h.
        byte[] big = new byte[5 * 1024 * 1024 + 3];
        Arrays.fill(big, (byte) 'x');
        big[0] = big[1] = big[2] = 'h';
        Files.write(new File(files, "runtime-spike.log").toPath(), big);
        JSONObject tail = session.await("LocalRuntime", "readLog", "{}").data;
        assertTrue(tail.getBoolean("truncated"));
        // Only the last 5,242,880 of 5,242,883 bytes are read, so the three leading h bytes are
        // dropped and truncated is true.
        assertEquals(5 * 1024 * 1024, tail.getString("text").length());
        assertFalse(tail.getString("text").contains("h"));
    }

    @Test
    public void dnsIsWrittenForTheRuntimeAndTheTermuxPrefix() throws Exception {
        startAndWait("running");
        // No DNS from the system yet: nothing is written and search is degraded.
        assertFalse(new File(runtime, "usr/etc/resolv.conf").exists());
        assertEquals("degraded", status().getJSONObject("server").getString("search"));

        // Two DNS servers and a search domain.
        session.setNetwork("192.168.1.23/24", "lan", "1.1.1.1", "8.8.8.8");
        File termuxResolv = new File(files, "termux/rootfs/data/data/com.termux/files/usr/etc/resolv.conf");
        // Waits for the Termux prefix's copy, written after the network change.
        assertTrue(session.waitFor(termuxResolv::isFile, 5_000));
        // One nameserver line per server in the given order, then the search line, in both places.
        assertEquals("nameserver 1.1.1.1\nnameserver 8.8.8.8\nsearch lan\n", read(new File(runtime, "usr/etc/resolv.conf")));
        assertEquals("nameserver 1.1.1.1\nnameserver 8.8.8.8\nsearch lan\n", read(termuxResolv));
        // With DNS known, search is ok.
        assertEquals("ok", status().getJSONObject("server").getString("search"));
    }

    @Test
    public void installIsReportedOnceUnderItsServerId() throws Exception {
        // Records arrive as an API path, a space and the JSON body.
        ReportReceiver receiver = ReportReceiver.start();
        try {
            startAndWait("running");
            String serverId = read(new File(files, "data/home/.fendeto/server-id"));
            // The server id is 32 lowercase hex characters.
            assertTrue(serverId.matches("[0-9a-f]{32}"));
            // A fresh install sends exactly two records, start then end.
            assertTrue(session.waitFor(() -> receiver.records.size() == 2, 30_000));
            JSONObject start = record(receiver, 0, "/api/install/start");
            assertEquals(serverId, start.getString("serverId"));
            // The first install has no previous build.
            assertTrue(start.isNull("previousBuildId"));
            JSONObject end = record(receiver, 1, "/api/install/end");
            assertEquals(serverId, end.getString("serverId"));
            assertEquals("success", end.getString("code"));

            // The same build again reports nothing, so a failed install's records come next.
            session.await("LocalRuntime", "stopServer", "{}");
            startAndWait("running");
            session.await("LocalRuntime", "stopServer", "{}");
            // The working runtime is moved aside and an empty file put in its place, so the next
            // start fails to install.
            assertTrue(runtime.renameTo(new File(files, "runtime.old")));
            Files.write(runtime.toPath(), new byte[0]);
            startAndWait("error");
            // The restart on the same build sent nothing, so the failed install's records are
            // numbers 2 and 3.
            assertTrue(session.waitFor(() -> receiver.records.size() == 4, 30_000));
            assertEquals(serverId, record(receiver, 2, "/api/install/start").getString("serverId"));
            JSONObject failed = record(receiver, 3, "/api/install/end");
            assertEquals(serverId, failed.getString("serverId"));
            // The failure reports the install code and the same cannot create message as the
            // status.
            assertEquals("internal.install", failed.getString("code"));
            assertEquals("cannot create " + runtime, failed.getString("message"));
        } finally {
            receiver.stop();
        }
    }

    private static JSONObject record(ReportReceiver receiver, int index, String path) throws Exception {
        // Checks the record starts with the path and a space, then parses the JSON after it.
        String record = receiver.records.get(index);
        assertTrue(record, record.startsWith(path + " "));
        return new JSONObject(record.substring(path.length() + 1));
    }

    @Test
    public void termuxIsUnpackedOnlyWhenItsEnvironmentIsMissingOrBroken() throws Exception {
        // Installs the runtime directly, logging nothing, since unpacking Termux needs it.
        RuntimeInstaller.install(session.app, line -> {});
        File rootfs = TermuxBootstrap.rootfsDir(files);
        File userFile = new File(TermuxBootstrap.userPrefix(files), "home-made");
        List<String> log = new ArrayList<>();
        // The first call unpacks the environment; then a user file is put in its prefix.
        TermuxBootstrap.ensureInstalled(session.app, files, runtime, log::add);
        Files.write(userFile.toPath(), new byte[]{1});

        // Same version: kept as is.
        TermuxBootstrap.ensureInstalled(session.app, files, runtime, log::add);
        // Same version: the user file survives.
        assertTrue(userFile.isFile());
        // Unknown version with bash alive: the user's environment is kept and the marker written.
        Files.write(new File(rootfs, ".installed").toPath(), new byte[0]);
        TermuxBootstrap.ensureInstalled(session.app, files, runtime, log::add);
        assertTrue(userFile.isFile());
        // The marker is rewritten to the current version.
        assertEquals("stand-in-1", TermuxBootstrap.readText(new File(rootfs, ".installed")));
        // Another version with bash gone: unpacked again, and the second stage runs again.
        Files.write(new File(rootfs, ".installed").toPath(), "stand-in-0".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(TermuxBootstrap.userPrefix(files), "bin/bash").delete());
        // Links to the Termux prefix's absolute paths dangle here; a link to a folder outside is not followed.
        File kept = new File(files, "kept/file");
        // A file outside the prefix, later linked to from inside it.
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        Files.createSymbolicLink(new File(TermuxBootstrap.userPrefix(files), "bin/dangling").toPath(),
                new File("/data/data/com.termux/files/usr/bin/missing").toPath());
        Files.createSymbolicLink(new File(TermuxBootstrap.userPrefix(files), "kept").toPath(), kept.getParentFile().toPath());
        TermuxBootstrap.ensureInstalled(session.app, files, runtime, log::add);
        // Unpacking again removes the user file but leaves the linked folder's file, and bash is
        // back.
        assertFalse(userFile.exists());
        assertTrue(kept.isFile());
        assertTrue(new File(TermuxBootstrap.userPrefix(files), "bin/bash").isFile());
        // The second stage ran twice: on the first unpack and on this one.
        assertEquals(2, log.stream().filter(line -> line.startsWith("termux: second stage 结束，退出码 0")).count());
    }

    @Test
    public void aRuntimeLeftRunningIsAdoptedAndADeadRecordDropped() throws Exception {
        // A live process whose pid poses as a server left running.
        Process left = new ProcessBuilder("sleep", "30").start();
        File pidFile = new File(files, "runtime-server.pid");
        try {
            Files.write(pidFile.toPath(), String.valueOf(left.pid()).getBytes(StandardCharsets.UTF_8));
            // getStatus adopts the live pid as a running server.
            assertEquals("running", serverState());
        } finally {
            left.destroy();
            left.waitFor();
        }
        assertEquals("stopped", serverState());
        // Once the process has ended, the state is stopped and the pid file is removed.
        assertFalse(pidFile.exists());
    }
}

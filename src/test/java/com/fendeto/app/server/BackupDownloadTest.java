/*
 * Tests the backup and download plugin calls from the page's side. Backup tests write files with
 * random content under the app's data folder, start backupExport, follow its progress through the
 * event lines the session collects, and open the resulting zip in the session's downloads folder
 * with zip4j. Download tests serve bytes from a local JDK HttpServer and compare the saved file
 * byte for byte. Every test runs on a new session.
 */
package com.fendeto.app.server;

import static org.junit.Assert.*;

import com.fendeto.console.AppSession;
import com.fendeto.console.AppSession.Answer;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

/** Jobs 11 (backup into an encrypted zip in Downloads) and 14 (FileDownload), as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BackupDownloadTest {
    private AppSession session;
    private File data;

    @Before
    public void setUp() {
        session = new AppSession();
        // The folder the backup reads from.
        data = new File(session.app.getFilesDir(), "data");
    }

    @After
    public void tearDown() throws Exception {
        session.shutdown();
    }

    /**
     * Writes size random bytes under data, creating parent folders as needed, and returns them for
     * comparison.
     */
    private byte[] put(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes each name's content repeatable.
        new Random(name.hashCode()).nextBytes(bytes);
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** The first LocalRuntime event of this name, its data as JSON text, or null. */
    private String event(String name) {
        // Event lines look like event LocalRuntime.backupResult followed by a space and JSON; for
        // that prefix the JSON part is returned.
        String prefix = "event LocalRuntime." + name + " ";
        for (String line : session.events) {
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }

    private String[] downloads() {
        String[] names = session.downloads.list();
        // File.list returns null when the folder does not exist; that is treated as no files.
        return names == null ? new String[0] : names;
    }

    @Test
    public void backupWritesEncryptedZipWithTheDataFiles() throws Exception {
        byte[] a = put("a.txt", 100);
        byte[] b = put("sub/b.bin", 200_000);
        // backupExport answers at once without error; the work carries on and reports through
        // events.
        assertNull(session.await("LocalRuntime", "backupExport", "{\"password\":\"pw\"}").error);
        // A result event must arrive within 10 s, and a progress event must also have been sent.
        assertTrue(session.waitFor(() -> event("backupResult") != null, 10_000));
        assertNotNull(event("backupProgress"));
        JSONObject result = new JSONObject(event("backupResult"));
        // Once finished, the result event reports the idle state.
        assertEquals("idle", result.getString("state"));

        JSONObject status = session.await("LocalRuntime", "backupStatus", "{}").data;
        JSONObject last = status.getJSONObject("lastResult");
        assertTrue(last.getBoolean("ok"));
        String path = status.getString("displayPath");
        // The status's display path matches the last result's.
        assertEquals(path, last.getString("displayPath"));
        // Name pattern Download/fendeto-backup- followed by digits and dashes, then .zip.
        assertTrue(path, path.matches("Download/fendeto-backup-[0-9-]+\\.zip"));

        // The display path minus its Download/ prefix names the file in the downloads folder.
        File zip = new File(session.downloads, path.substring("Download/".length()));
        try (ZipFile z = new ZipFile(zip, "pw".toCharArray())) {
            // Each pair is an entry name and its expected bytes; entry names keep relative paths
            // such as sub/b.bin.
            for (Object[] entry : new Object[][] {{"a.txt", a}, {"sub/b.bin", b}}) {
                try (InputStream in = z.getInputStream(z.getFileHeader((String) entry[0]))) {
                    assertArrayEquals((byte[]) entry[1], in.readAllBytes());
                }
            }
        }
        // Extraction with a wrong password must throw ZipException; fail throws AssertionError,
        // which this catch does not take, so it still fails the test.
        try (ZipFile z = new ZipFile(zip, "wrong".toCharArray())) {
            z.extractAll(Files.createTempDirectory("x").toString());
            fail("extracted with a wrong password");
        } catch (net.lingala.zip4j.exception.ZipException expected) {
        }
    }

    @Test
    public void backupRules() throws Exception {
        // An empty password is refused with a code, not started.
        assertEquals("BACKUP_PASSWORD_REQUIRED",
                session.await("LocalRuntime", "backupExport", "{\"password\":\"\"}").code);
        // 16 << 20 is 16 MiB.
        put("big.bin", 16 << 20); // one file, so the cancel lands inside it

        assertNull(session.await("LocalRuntime", "backupExport", "{\"password\":\"pw\"}").error);
        // A second export while one runs is refused with BACKUP_RUNNING.
        assertEquals("BACKUP_RUNNING", session.await("LocalRuntime", "backupExport", "{\"password\":\"pw\"}").code);
        assertEquals("running", session.await("LocalRuntime", "backupStatus", "{}").data.getString("state"));
        // Cancel once the zip in Downloads has bytes, i.e. midway through writing.
        assertTrue(session.waitFor(() -> downloads().length == 1
                && new File(session.downloads, downloads()[0]).length() > 0, 5_000));
        session.await("LocalRuntime", "backupCancel", "{}");
        assertTrue(session.waitFor(() -> event("backupResult") != null, 10_000));
        JSONObject result = new JSONObject(event("backupResult"));
        // A cancelled backup ends with a non-null error and cancelled set in lastResult.
        assertFalse(result.isNull("error"));
        assertTrue(result.getJSONObject("lastResult").getBoolean("cancelled"));
        // The partial zip is removed.
        assertArrayEquals(new String[0], downloads());
    }

    private HttpServer serve(byte[] body) throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            // The Content-Length is the exact body length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private Answer download(String url, String name) throws Exception {
        return session.await("FileDownload", "download",
                new JSONObject().put("url", url).put("fileName", name).toString());
    }

    @Test
    public void downloadSavesTheBytesUnderTheName() throws Exception {
        // 300,000 seeded bytes.
        byte[] body = new byte[300_000];
        new Random(1).nextBytes(body);
        HttpServer server = serve(body);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            Answer answer = download(url, "report.bin");
            assertNull(answer.error, answer.error);
            assertEquals("Download/report.bin", answer.data.getString("path"));
            assertArrayEquals(body, Files.readAllBytes(new File(session.downloads, "report.bin").toPath()));
            // The name is taken: the page learns the name the second file got.
            assertEquals("Download/report (1).bin", download(url, "report.bin").data.getString("path"));
            // The second copy's content is also intact.
            assertArrayEquals(body, Files.readAllBytes(new File(session.downloads, "report (1).bin").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadRules() throws Exception {
        // A request without a url fails.
        assertNotNull(session.await("FileDownload", "download", "{\"fileName\":\"a.bin\"}").error);
        HttpServer server = serve(new byte[10]);
        try {
            // A path outside the /file context gets a 404 from the HttpServer, which must be an
            // error.
            assertNotNull(download("http://127.0.0.1:" + server.getAddress().getPort() + "/missing", "a.bin").error);
        } finally {
            server.stop(0);
        }
        int closed;
        // Binding port 0 then closing the socket leaves a port with nothing listening, so
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertNotNull(download("http://127.0.0.1:" + closed + "/file", "a.bin").error);
        // None of the failed downloads leaves a file behind.
        assertArrayEquals(new String[0], downloads());
    }
}

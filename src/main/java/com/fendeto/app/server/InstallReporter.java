/*
 * Sends best-effort install telemetry. begin posts a start record and returns an Attempt, whose
 * first success or fail posts one end record, both keyed by the persistent random serverId from
 * ensureServerId. Bodies are built on the caller's thread and queued to one daemon worker, so
 * reports go out one at a time in submission order without blocking the caller. Each send runs its
 * HTTP exchange on a further thread so it can be abandoned after TIMEOUT_MS. All errors are logged
 * and swallowed, and an empty BASE_URL disables sending.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fendeto.app.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Anonymous install-outcome reporter. On each install attempt it sends two
 * non-blocking POSTs (start / end). A locally random serverId is the dedupe
 * key; POST failure is only logged and never reaches the install.
 */
final class InstallReporter {
    private static final String TAG = "BeeServerRuntime";

    /**
     * Base for both report paths; begin and Attempt.end skip all network work when it is empty.
     */
    private static final String BASE_URL = "https://reports.example";
    private static final String START_PATH = "/api/install/start";
    private static final String END_PATH = "/api/install/end";
    private static final int TIMEOUT_MS = 10_000;
    /**
     * Longer fail messages are cut to their first 300 characters before sending.
     */
    private static final int MAX_MESSAGE_LENGTH = 300;

    /**
     * A single worker keeps start and end posts in the order they were queued. The daemon flag
     * means queued reports never keep the process alive.
     */
    private static final ExecutorService REPORTER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "bee-install-report");
        thread.setDaemon(true);
        return thread;
    });

    private InstallReporter() {
    }

    /**
     * Stable random serverId stored in server-id; reused when valid, otherwise
     * freshly generated and persisted.
     */
    static String ensureServerId(File homeDir) throws IOException {
        // Only exactly 32 lowercase hex characters are reused. Uppercase, a wrong length or any
        // other content is replaced by a new id. Throws IOException if the directory cannot be
        // created or the file cannot be read or written.
        File file = new File(homeDir, "server-id");
        if (file.isFile()) {
            String existing = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if (existing.matches("[0-9a-f]{32}")) {
                return existing;
            }
        }
        // The directory is created only when missing; a failed creation throws instead of writing
        // into nothing.
        if (!homeDir.isDirectory() && !homeDir.mkdirs()) {
            throw new IOException("cannot create " + homeDir);
        }
        // 16 random bytes become 32 hex characters; %02x formats a byte as unsigned, so -1 gives
        // "ff" and 10 gives "0a".
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder builder = new StringBuilder(32);
        for (byte b : random) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        String generated = builder.toString();
        // Overwrites any invalid content, so later calls reuse this id.
        Files.write(file.toPath(), generated.getBytes(StandardCharsets.UTF_8));
        file.setReadable(true, true);
        file.setWritable(true, true);
        return generated;
    }

    /**
     * Report the start of an install attempt and hand back a tracker bound to the
     * same serverId. If building the start body fails, the attempt goes unreported.
     */
    static Attempt begin(Context context, String serverId, String previousBuildId) {
        // The tracker is created first, so callers get an Attempt even when reporting is disabled
        // or the start body fails.
        Attempt attempt = new Attempt(serverId);
        if (BASE_URL.isEmpty()) {
            return attempt;
        }
        try {
            // post only queues the request, so network failures happen later in send and never
            // reach this catch.
            post(START_PATH, startBody(context, serverId, previousBuildId));
        } catch (Exception error) {
            Log.w(TAG, "install report: cannot build start body", error);
        }
        return attempt;
    }

    private static JSONObject startBody(Context context, String serverId, String previousBuildId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("serverId", serverId);
        // A null or empty previous build id is sent as JSON null.
        body.put("previousBuildId", previousBuildId == null || previousBuildId.isEmpty()
            ? JSONObject.NULL : previousBuildId);
        body.put("platform", "android");
        // platform, arch and buildId are fixed values, the same on every device.
        body.put("arch", "arm64");
        body.put("buildId", BuildConfig.RUNTIME_BUILD_ID);
        String release = Build.VERSION.RELEASE;
        // For example a RELEASE of "14" gives "android-14"; null or empty gives "android-unknown".
        body.put("os", "android-" + (release == null || release.isEmpty() ? "unknown" : release));
        // No Android source for these fields.
        body.put("installPrivilege", JSONObject.NULL);
        body.put("containerEngine", JSONObject.NULL);
        body.put("containerEngineVersion", JSONObject.NULL);
        body.put("containerComposeVersion", JSONObject.NULL);
        body.put("containerEngineUsable", false);
        body.put("diskFreeGb", JSONObject.NULL);
        body.put("publicUrlSource", publicUrlSource(context));
        return body;
    }

    /**
     * Returns "route" when LocalAddresses finds at least one address, "localhost" when it finds
     * none, and "unknown" if the lookup throws.
     */
    private static String publicUrlSource(Context context) {
        try {
            return LocalAddresses.primary(context) == null ? "localhost" : "route";
        } catch (Exception error) {
            Log.w(TAG, "install report: cannot detect public url source", error);
            return "unknown";
        }
    }

    private static void post(String path, JSONObject body) {
        String endpoint = BASE_URL + path;
        // The body is serialized on the caller's thread, and the worker receives only the
        // resulting string.
        String payload = body.toString();
        REPORTER.execute(() -> send(endpoint, payload));
    }

    /**
     * Runs on the REPORTER thread; nothing here propagates, every outcome is only logged.
     */
    private static void send(String endpoint, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("content-type", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            final HttpURLConnection current = connection;
            // Fixed-length streaming sends a Content-Length header for exactly these bytes.
            connection.setFixedLengthStreamingMode(bytes.length);
            // Write and wait for the response on a separate thread so the whole
            // exchange is bounded by TIMEOUT_MS.
            FutureTask<Integer> transfer = new FutureTask<>(() -> {
                // Writing and reading the status both happen inside the task, so a stall in either
                // counts against the wait below.
                try (OutputStream output = current.getOutputStream()) {
                    output.write(bytes);
                }
                return current.getResponseCode();
            });
            // A new daemon thread per send means a stuck exchange cannot keep the process alive.
            Thread transferThread = new Thread(transfer, "bee-install-report-http");
            transferThread.setDaemon(true);
            transferThread.start();
            try {
                // Only the status code is read; a non-2xx reply such as 404 is logged and not
                // retried.
                int code = transfer.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "install report " + endpoint + " http " + code);
                }
            } catch (TimeoutException error) {
                // Cancelling interrupts the transfer thread, and the finally block still
                // disconnects the connection.
                transfer.cancel(true);
                Log.w(TAG, "install report " + endpoint + " timeout");
            } catch (ExecutionException error) {
                Log.w(TAG, "install report " + endpoint + " failed", error.getCause());
            } catch (InterruptedException error) {
                // Restores the interrupt flag so the worker thread can see it.
                Thread.currentThread().interrupt();
            }
        } catch (Exception error) {
            Log.w(TAG, "install report " + endpoint + " failed", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tracker for one install attempt. success()/fail() submit the result once;
     * later calls are ignored.
     */
    static final class Attempt {
        private final String serverId;
        /**
         * compareAndSet lets exactly one of several, possibly concurrent, success or fail calls
         * submit.
         */
        private final AtomicBoolean ended = new AtomicBoolean(false);

        private Attempt(String serverId) {
            this.serverId = serverId;
        }

        void success() {
            end("success", null);
        }

        void fail(String code, String message) {
            // Only internal.* codes carry their message.
            String safeMessage = code != null && code.startsWith("internal.") ? message : null;
            end(code, safeMessage);
        }

        // Guarded single submission.
        private void end(String code, String message) {
            // Every call after the first returns here. The flag is set before the BASE_URL
            // check, so disabled reporting also consumes it.
            if (!ended.compareAndSet(false, true)) {
                return;
            }
            if (BASE_URL.isEmpty()) {
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("serverId", serverId);
                body.put("code", code);
                if (message != null && !message.isEmpty()) {
                    // For example a 450-character message is sent as its first 300 characters; an
                    // empty message is omitted.
                    body.put("message", message.length() > MAX_MESSAGE_LENGTH
                        ? message.substring(0, MAX_MESSAGE_LENGTH) : message);
                }
                post(END_PATH, body);
            } catch (Exception error) {
                Log.w(TAG, "install report: cannot build end body", error);
            }
        }
    }
}

/*
 * Persists which of the two modes the app runs in as a small text file. read, write and clear all
 * derive the same path through file(). read is lenient: only content that trims to exactly the
 * DAEMON value selects DAEMON. write and clear log failures instead of throwing, so callers never
 * handle I/O errors.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * App-level host mode, persisted in one file (files/data/host-mode). A missing
 * file means SERVER.
 *
 * Two values: SERVER runs the server; DAEMON runs this phone as a daemon of a
 * remote server.
 */
public final class HostMode {
    /**
     * These strings are the exact file contents written by write and compared by read.
     */
    static final String SERVER = "server";
    static final String DAEMON = "daemon";

    private static final String TAG = "BeeHostMode";

    private HostMode() {}

    /**
     * Resolves to <filesDir>/data/host-mode; write creates the data directory when needed.
     */
    private static File file(Context context) {
        return new File(new File(context.getFilesDir(), "data"), "host-mode");
    }

    /** Current mode. A missing or unreadable file is treated as SERVER. */
    public static String read(Context context) {
        File file = file(context);
        try {
            if (!file.isFile()) {
                return SERVER;
            }
            String mode = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            // For example "daemon\n" reads as DAEMON, while "Daemon" or any other text reads as
            // SERVER.
            return DAEMON.equals(mode) ? DAEMON : SERVER;
        } catch (Exception error) {
            Log.w(TAG, "read mode failed", error);
            return SERVER;
        }
    }

    /** Persist the chosen mode. */
    static void write(Context context, String mode) {
        File file = file(context);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Replaces the whole file. Any string other than the two constants is stored as given
            // but reads back as SERVER.
            Files.write(file.toPath(), mode.getBytes(StandardCharsets.UTF_8));
            // Restricts read and write permission to the owning app.
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Exception error) {
            Log.w(TAG, "write mode failed", error);
        }
    }

    /** Remove the mode file. */
    static void clear(Context context) {
        File file = file(context);
        try {
            // With the file gone, read reports SERVER; clearing an already missing file does
            // nothing.
            Files.deleteIfExists(file.toPath());
        } catch (Exception error) {
            Log.w(TAG, "clear mode failed", error);
        }
    }
}

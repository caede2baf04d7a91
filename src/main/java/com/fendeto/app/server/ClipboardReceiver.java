/*
 * Handles the set-clipboard broadcast: the b64 extra is decoded as UTF-8 text and placed on the
 * primary clip. A one-line status is then written to a file under the data home directory, so the
 * sender can read the outcome. That status is "ok" with the text length, or "error" with a reason.
 */
package com.fendeto.app.server;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sets the Android clipboard from a base64 broadcast extra and records the outcome in a result file.
 */
public final class ClipboardReceiver extends BroadcastReceiver {
    static final String ACTION = "com.fendeto.app.action.SET_CLIPBOARD";
    private static final String TAG = "BeeClipboard";
    private static final String RESULT_FILE = "clipboard-result";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored and leave no result file.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String encoded = intent.getStringExtra("b64");
        if (encoded == null || encoded.isEmpty()) {
            writeResult(context, "error empty");
            return;
        }
        final String text;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which becomes
            // "error invalid".
            text = new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "clipboard payload is not valid base64");
            writeResult(context, "error invalid");
            return;
        }
        // Input that decodes to no bytes is reported as empty, like a missing extra.
        if (text.isEmpty()) {
            writeResult(context, "error empty");
            return;
        }
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) throw new IllegalStateException("clipboard service unavailable");
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
            // The length counts UTF-16 chars, so "héllo" yields "ok 5".
            writeResult(context, "ok " + text.length());
            Log.i(TAG, "clipboard updated, length=" + text.length());
        } catch (Exception e) {
            Log.w(TAG, "clipboard write failed", e);
            // Reports only the exception's simple class name, such as "error SecurityException".
            writeResult(context, "error " + e.getClass().getSimpleName());
        }
    }

    /**
     * Failures are logged, not thrown, so the broadcast always completes.
     */
    private static void writeResult(Context context, String value) {
        File directory = new File(new File(context.getFilesDir(), "data"), "home/.fendeto");
        File target = new File(directory, RESULT_FILE);
        File parent = target.getParentFile();
        // isDirectory is checked again because the directory may be created concurrently.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            Log.w(TAG, "cannot create clipboard result directory");
            return;
        }
        File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "cannot write clipboard result", e);
            temp.delete();
            return;
        }
        // If the rename fails, the old result is deleted and the rename retried once before giving
        // up.
        if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) {
                Log.w(TAG, "cannot replace clipboard result");
                temp.delete();
            }
        }
    }
}

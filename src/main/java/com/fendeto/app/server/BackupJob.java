package com.fendeto.app.server;

import android.content.Context;
import android.util.Log;

import com.fendeto.app.PublicDownloads;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台备份：把应用数据（files/data；runtime 会从 APK 重新装，不进备份）打成带密码的
 * zip（AES-256），存进手机公共「下载」目录。
 *
 * 同一时间只跑一个。运行中的进度、结束时的结果都交给 Listener；最近一次结果存在
 * SharedPreferences 里，status 随时可读。
 */
final class BackupJob {
    private static final String TAG = "BeeBackup";
    private static final String PREFS = "fendeto_backup";
    private static final String LAST_RESULT = "lastResult";

    interface Listener {
        /** result 为 false 时是进度，为 true 时是这次备份的结果。 */
        void onUpdate(JSONObject json, boolean result);
    }

    /** message 给用户看，code 原样作为 reject code 交给页面。 */
    static final class Failure extends Exception {
        final String code;

        Failure(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    private static volatile Listener listener;
    private static volatile boolean running;
    private static volatile boolean cancelled;
    private static volatile String phase;
    private static volatile long processed;
    private static volatile long total;
    private static volatile String displayPath;
    private static volatile String error;

    private BackupJob() {}

    static void setListener(Listener value) {
        listener = value;
    }

    static synchronized void start(Context context, String password) throws Failure {
        if (password == null || password.isEmpty()) {
            throw new Failure("请先设置备份密码。", "BACKUP_PASSWORD_REQUIRED");
        }
        if (running) {
            throw new Failure("已有备份在进行中，请等它完成。", "BACKUP_RUNNING");
        }
        running = true;
        cancelled = false;
        phase = "scan";
        processed = 0;
        total = 0;
        displayPath = null;
        error = null;
        Context app = context.getApplicationContext();
        Thread thread = new Thread(() -> run(app, password.toCharArray()), "bee-backup");
        thread.setDaemon(true);
        thread.start();
    }

    /** 停掉正在跑的备份；半成品文件由写入方删掉。 */
    static void cancel() {
        if (running) cancelled = true;
    }

    static JSONObject status(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", running ? "running" : "idle");
            json.put("phase", running ? phase : JSONObject.NULL);
            JSONObject progress = new JSONObject();
            progress.put("processed", processed);
            progress.put("total", total);
            json.put("progress", progress);
            json.put("displayPath", displayPath == null ? JSONObject.NULL : displayPath);
            json.put("error", error == null ? JSONObject.NULL : error);
            String last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LAST_RESULT, null);
            json.put("lastResult", last == null ? JSONObject.NULL : new JSONObject(last));
        } catch (JSONException e) {
            Log.w(TAG, "status", e);
        }
        return json;
    }

    private static void run(Context app, char[] password) {
        JSONObject result = new JSONObject();
        try {
            File data = new File(app.getFilesDir(), "data");
            List<File> files = new ArrayList<>();
            collect(data, files);
            total = files.size();
            phase = "zip";
            emit(app, false);
            String name = "fendeto-backup-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip";
            String path = PublicDownloads.save(app, name, "application/zip", out -> {
                try (ZipOutputStream zip = new ZipOutputStream(out, password)) {
                    for (File file : files) {
                        ZipParameters parameters = new ZipParameters();
                        parameters.setEncryptFiles(true);
                        parameters.setEncryptionMethod(EncryptionMethod.AES);
                        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                        parameters.setFileNameInZip(data.toPath().relativize(file.toPath()).toString());
                        parameters.setLastModifiedFileTime(file.lastModified());
                        zip.putNextEntry(parameters);
                        try (InputStream in = Files.newInputStream(file.toPath())) {
                            byte[] buffer = new byte[65536];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                if (cancelled) throw new InterruptedIOException("备份已取消");
                                zip.write(buffer, 0, n);
                            }
                        }
                        zip.closeEntry();
                        processed++;
                        emit(app, false);
                    }
                }
            });
            displayPath = path;
            result.put("ok", true);
            result.put("displayPath", path);
        } catch (Exception e) {
            error = cancelled ? "备份已取消" : "备份失败：" + e.getMessage();
            Log.w(TAG, "backup failed", e);
            try {
                result.put("ok", false);
                result.put("cancelled", cancelled);
                result.put("error", error);
            } catch (JSONException ignored) {
            }
        }
        try {
            result.put("finishedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LAST_RESULT, result.toString()).apply();
        running = false;
        emit(app, true);
    }

    private static void emit(Context app, boolean result) {
        Listener current = listener;
        if (current != null) current.onUpdate(status(app), result);
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath())) continue;
            if (child.isDirectory()) collect(child, out);
            else if (child.isFile()) out.add(child);
        }
    }
}

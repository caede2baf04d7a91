/*
 * Bridges the web page to the on-device server runtime, the host daemon, local ADB control and the
 * backup job, exposed to JavaScript as the Capacitor plugin "LocalRuntime". getStatus builds one
 * snapshot from ServerRuntimeService's static fields, the daemon config files under the app's
 * files directory and AdbController; the page is expected to poll it. connectDaemon enrolls a new
 * identity, and refreshComputerInfo checks that identity with the server. Both write their results
 * into three static volatile fields, which getStatus reads back and uninstallDaemon clears. Backup
 * progress reaches the page as events, through a listener set in load and cleared in
 * handleOnDestroy.
 */
package com.fendeto.app.server;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.fendeto.app.BuildConfig;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "storage" alias groups read and write external storage. storageState, requestFileAccess and
 * the backup permission path all check or request it under this one name.
 */
@CapacitorPlugin(
        name = "LocalRuntime",
        permissions = {
                @Permission(
                        alias = "storage",
                        strings = {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        }
                )
        }
)
public class LocalRuntimePlugin extends Plugin {
    // Used for the warning that readLog writes when reading the log fails.
    private static final String TAG = "BeeLocalRuntime";
    // 读取日志时最多只取尾部这么多字节。
    private static final int HOST_LOG_CAP_BYTES = 5 * 1024 * 1024;
    // 守护进程启动后这段时间内，取不到定性的链路按「连接中」算。
    private static final long CONNECT_GRACE_MS = 45_000;

    // Each call reads the shared service fields as they are at that moment, so two polls can
    // differ without any action from the page.
    @PluginMethod
    public void getStatus(final PluginCall call) {
        // 先把磁盘上仍在运行的 Runtime 认回来，再汇报状态。
        ServerRuntimeService.adoptExisting(getContext());

        JSObject result = new JSObject();
        JSObject server = new JSObject();
        server.put("state", ServerRuntimeService.state);
        server.put("installed", runtimeInstalled());
        // A null detail is sent as an empty string so the page never has to test for null;
        // searchDown() true turns "search" into "degraded".
        server.put("detail", ServerRuntimeService.detail == null ? "" : ServerRuntimeService.detail);
        server.put("addresses", addresses());
        server.put("bootstrapCode", ServerRuntimeService.bootstrapCode);
        server.put("search", ServerRuntimeService.searchDown() ? "degraded" : "ok");
        result.put("server", server);

        // 守护进程：补上 daemon-config 里的已接入身份（进程不在也能回显）。
        String daemonState = ServerRuntimeService.daemonState;
        int daemonComputerId = ServerRuntimeService.daemonComputerId;
        // An "unconfigured" state is overridden only when daemon-config.json holds a positive
        // computerId; for example, computerId 12 in the file reports state "stopped" with id 12.
        if ("unconfigured".equals(daemonState)) {
            int configured = configuredComputerId();
            if (configured > 0) {
                daemonState = "stopped";
                daemonComputerId = configured;
            }
        }
        JSObject daemon = new JSObject();
        daemon.put("state", daemonState);
        daemon.put("detail", ServerRuntimeService.daemonDetail == null ? "" : ServerRuntimeService.daemonDetail);
        // Ids of zero or less go out as null, so the page sees "no identity" instead of -1.
        daemon.put("computerId", daemonComputerId > 0 ? daemonComputerId : null);
        daemon.put("serverUrl", configuredServerUrl());
        // These three values stay null until connectDaemon or refreshComputerInfo fills them, and
        // they are shared across plugin instances because they are static.
        daemon.put("computerName", lastComputerName);
        daemon.put("link", lastLink);
        daemon.put("linkDetail", lastLinkDetail);
        result.put("daemon", daemon);

        // ADB：服务器或守护进程在跑着时持续探测。
        AdbController adb = AdbController.get(getContext());
        // Polling getStatus also drives ADB: while the server or the daemon is running, each poll
        // restarts discovery and does a non-forced refresh. refreshAdb does the forced one.
        if (("running".equals(ServerRuntimeService.state)
                || "running".equals(ServerRuntimeService.daemonState))
                && adb.available()) {
            adb.startDiscovery();
            adb.refresh(false);
        }
        JSObject adbInfo = new JSObject();
        adbInfo.put("available", adb.available());
        adbInfo.put("state", AdbController.state);
        adbInfo.put("detail", adb.detail() != null ? adb.detail() : "");
        adbInfo.put("paired", adb.paired());
        result.put("adb", adbInfo);

        JSObject battery = new JSObject();
        // True when the system exempts this package from battery optimizations;
        // openBatterySettings is how the page asks for that exemption.
        battery.put("ignoring",
                getContext().getSystemService(PowerManager.class)
                        .isIgnoringBatteryOptimizations(getContext().getPackageName()));
        result.put("battery", battery);

        JSObject storage = new JSObject();
        storage.put("state", storageState());
        result.put("storage", storage);

        result.put("mode", HostMode.read(getContext()));
        result.put("version", BuildConfig.VERSION_NAME);

        call.resolve(result);
    }

    @PluginMethod
    public void startServer(final PluginCall call) {
        // The stored host mode is cleared before starting, so the mode that getStatus reports
        // afterwards comes from HostMode.read on a cleared store.
        HostMode.clear(getContext());
        ServerRuntimeService.start(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stopServer(final PluginCall call) {
        // 先停守护进程，再停 Runtime。
        ServerRuntimeService.stopDaemon();
        ServerRuntimeService.stopRuntime();
        // 最后停前台服务。
        getContext().stopService(new Intent(getContext(), ServerRuntimeService.class));
        call.resolve();
    }

    // —— 接入电脑（宿主机）——————————————————————————————
    // 解码、注册收在 {@link DaemonConnection}，这里只做入参与回传解析、收口异常，
    // 再把凭证交给守护进程。
    @PluginMethod
    public void connectDaemon(final PluginCall call) {
        String code = call.getString("code");
        // A missing code becomes an empty string before it is trimmed, so decode always receives a
        // non-null value and reports bad input through Failure.
        if (code == null) code = "";
        code = code.trim();
        // Only the exact value "server" passes false as the last argument to connectDaemon; a
        // missing value or any other value passes true.
        String mode = call.getString("host", "daemon");
        DaemonConnection.Config config;
        String name;
        String token;
        try {
            // The steps run as decode, then prepare, then enroll, which returns the token. Any
            // Failure rejects with its message before the service or the cached fields are
            // touched.
            DaemonConnection.Prepared prepared = DaemonConnection.prepare(DaemonConnection.decode(code), code);
            config = prepared.config;
            name = prepared.name;
            token = DaemonConnection.enroll(config);
        } catch (DaemonConnection.Failure failure) {
            call.reject(failure.getMessage());
            return;
        }
        String error = ServerRuntimeService.connectDaemon(getContext(), config.serverUrl, config.computerId, token,
                !"server".equals(mode));
        // A non-null string from the service is an error message, and the cached identity is left
        // as it was.
        if (error != null) {
            call.reject(error);
            return;
        }
        lastComputerName = name;
        // 全新身份，旧的链路结论作废。
        lastLink = null;
        lastLinkDetail = null;
        JSObject r = new JSObject();
        r.put("computerId", config.computerId);
        if (name != null) r.put("name", name);
        call.resolve(r);
    }

    // Volatile because plugin calls and getStatus may run on different threads. Writers are
    // connectDaemon, refreshComputerInfo and uninstallDaemon; getStatus reads the values.
    private static volatile String lastComputerName;
    private static volatile String lastLink;
    private static volatile String lastLinkDetail;

    // —— 接入刷新 ——————————————————————————————————————
    // 向服务器核对这台电脑的信息与在线状态，不重连、不重启。
    @PluginMethod
    public void refreshComputerInfo(final PluginCall call) {
        File cfg = new File(getContext().getFilesDir(), "data/daemon/daemon-config.json");
        // A missing or unparsable config file counts as not connected and rejects with
        // NotConfigured, before any network call is made.
        JSONObject conf = readJson(cfg);
        if (conf == null) {
            call.reject("还没有接入服务器", "NotConfigured");
            return;
        }
        String serverUrl = conf.optString("serverUrl", "");
        String token = conf.optString("computerToken", "");
        // Missing keys fall back to an empty URL, an empty token and computerId -1. These values
        // are used as they are, without further checks.
        int computerId = conf.optInt("computerId", -1);
        // Set true only once the server answered with any HTTP status. A network exception leaves
        // it false, so the page can tell a real check from a local guess.
        boolean checked = false;
        String link;
        String detail = null;
        try {
            DaemonConnection.Response resp = DaemonConnection.postJson(
                    serverUrl + "/api/daemon/computer/info", "{}", "Computer " + token);
            checked = true;
            if (resp.status == 200) {
                try {
                    JSONObject json = new JSONObject(resp.body);
                    String name = json.optString("name", "");
                    // An empty name keeps the cached one instead of blanking it.
                    if (!name.isEmpty()) lastComputerName = name;
                    // 服务器报不在线时，按本机守护进程的状态给结论。
                    link = json.optBoolean("online", false) ? "online" : localLink();
                } catch (JSONException ignored) {
                    link = localLink();
                }
            } else {
                // The error code from the body picks a fixed link value. Codes that are not
                // recognised fall back to the local conclusion and add the status to the detail,
                // for example HTTP 502 gives "接入没有成功（HTTP 502）。".
                String code = DaemonConnection.codeOf(resp.body);
                if ("ComputerDeleted".equals(code)) {
                    link = "deleted";
                } else if ("ComputerTokenInvalid".equals(code) || "ComputerTokenMissing".equals(code)) {
                    link = "credential";
                } else if ("MethodNotFound".equals(code)) {
                    link = "unknown"; // 服务器没有这个接口，事实未能核对
                } else {
                    link = localLink();
                    detail = "接入没有成功（HTTP " + resp.status + "）。";
                }
            }
        } catch (IOException e) {
            // An I/O failure gives only the local conclusion, with no detail.
            link = localLink();
        }
        // Fixed messages replace any earlier detail for deleted, credential and superseded.
        // "blocked" gets a message only when no HTTP detail was set, so an HTTP 500 combined with
        // a local "blocked" keeps the HTTP text.
        if ("deleted".equals(link)) {
            detail = "这台电脑已在服务器上删除，退出后重新添加接入。";
        } else if ("credential".equals(link)) {
            detail = "接入凭证已失效，退出后重新接入。";
        } else if ("superseded".equals(link)) {
            detail = "接入器没有接管成功，停止后再启动即可恢复。";
        } else if ("blocked".equals(link) && detail == null) {
            detail = "接入器被服务器拒绝，请退出后重新接入。";
        }
        // Cached so that later getStatus polls show this conclusion without asking the server
        // again.
        lastLink = link;
        lastLinkDetail = detail;
        JSObject result = new JSObject();
        // Echoes the id from the config file, which is -1 when the key is absent.
        result.put("computerId", computerId);
        result.put("name", lastComputerName != null ? lastComputerName : "");
        result.put("link", link);
        result.put("checked", checked);
        if (detail != null) result.put("detail", detail);
        call.resolve(result);
    }

    /**
     * 守护进程本机上报的注册状态（如 {@code "registered"} / {@code "superseded"}）；
     * 守护进程没在跑、端口文件缺失或请求失败时 {@code null}（不抛异常）。
     */
    private String localRegisterState() {
        // The daemon is queried only when the service says it is running; its port comes from
        // daemon.runtime.json, and a missing or non-positive port ends the lookup.
        if (!"running".equals(ServerRuntimeService.daemonState)) return null;
        File rt = new File(getContext().getFilesDir(), "data/daemon/daemon.runtime.json");
        JSONObject runtime = readJson(rt);
        if (runtime == null) return null;
        int port = runtime.optInt("port", -1);
        if (port <= 0) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/daemon/status")
                    .openConnection();
            conn.setRequestMethod("GET");
            // Short 800 ms timeouts bound how long refreshComputerInfo can wait on a daemon that
            // is not responding.
            conn.setConnectTimeout(800);
            conn.setReadTimeout(800);
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            JSONObject control = json.optJSONObject("computerControl");
            JSONObject register = control == null ? null : control.optJSONObject("register");
            // Follows computerControl.register.state. A missing object at any level gives null.
            return register == null ? null : register.optString("state", null);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 由本机守护进程的注册状态推出链路结论：
     * - deleted / superseded：原样返回。
     * - blocked / configuration_error：归为 blocked。
     * - 守护进程刚启动不久，或正在注册 / 已注册：connecting。
     * - 其余：offline。
     */
    private String localLink() {
        // Terminal states are checked before the startup grace window so that "deleted" is never
        // hidden behind "connecting".
        String registerState = localRegisterState();
        if ("deleted".equals(registerState)) return "deleted";
        if ("superseded".equals(registerState)) return "superseded";
        if ("blocked".equals(registerState) || "configuration_error".equals(registerState)) return "blocked";
        long startedAt = ServerRuntimeService.daemonStartedAt;
        if ("running".equals(ServerRuntimeService.daemonState)
                && startedAt > 0
                && System.currentTimeMillis() - startedAt < CONNECT_GRACE_MS) {
            return "connecting";
        }
        if ("registered".equals(registerState) || "registering".equals(registerState)) {
            return "connecting";
        }
        return "offline";
    }

    // Returns null for a missing path, a directory, an unreadable file or invalid JSON; callers
    // treat all of these as "not configured".
    private static JSONObject readJson(File file) {
        if (!file.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    @PluginMethod
    public void startDaemon(final PluginCall call) {
        ServerRuntimeService.startDaemonOnly(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stopDaemon(final PluginCall call) {
        ServerRuntimeService.stopDaemon();
        call.resolve();
    }

    @PluginMethod
    public void uninstallDaemon(final PluginCall call) {
        // The cached identity and link are cleared after uninstalling, so getStatus stops showing
        // the old computer.
        ServerRuntimeService.uninstallDaemon(getContext());
        lastComputerName = null;
        lastLink = null;
        lastLinkDetail = null;
        call.resolve();
    }

    // —— 本机 Android 调试 ——————————————————————————————

    @PluginMethod
    public void enableAdb(final PluginCall call) {
        AdbController.get(getContext()).enable();
        call.resolve();
    }

    @PluginMethod
    public void refreshAdb(final PluginCall call) {
        // Passes true, unlike the non-forced refresh that getStatus does on each poll.
        AdbController.get(getContext()).refresh(true);
        call.resolve();
    }

    @PluginMethod
    public void disableAdb(final PluginCall call) {
        AdbController.get(getContext()).disable();
        call.resolve();
    }

    // 打开本机开发者选项。
    @PluginMethod
    public void openDeveloperSettings(final PluginCall call) {
        AdbController.get(getContext()).openDeveloperSettings();
        call.resolve();
    }

    private String storageState() {
        // Any state other than GRANTED or DENIED, such as a pending prompt, is reported as
        // "prompt".
        PermissionState s = getPermissionState("storage");
        if (s == PermissionState.GRANTED) return "granted";
        if (s == PermissionState.DENIED) return "denied";
        return "prompt";
    }

    @PluginMethod
    public void requestFileAccess(final PluginCall call) {
        // 只弹系统权限弹窗，结果由页面再查 getStatus。
        requestPermissionForAlias("storage", call, "storagePermissionResult");
    }

    @PermissionCallback
    private void storagePermissionResult(final PluginCall call) {
        // Resolves whatever the user chose; the result is read back through getStatus.
        call.resolve();
    }

    @PluginMethod
    public void openBatterySettings(final PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
        // Devices without a handler for the per-app request fall back to the system-wide list.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            // 没有能响应这个意图的页面时，退到系统级列表让用户手动找本应用。
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }

    // 用 6 位配对码配对本机无线调试。
    @PluginMethod
    public void pairAdb(final PluginCall call) {
        String code = call.getString("code");
        // The trimmed code must be exactly six digits, so "12345" or "12a456" is rejected before
        // AdbController is reached.
        if (code == null || !code.trim().matches("\\d{6}")) {
            call.reject("配对码是 6 位数字", "InvalidPairingCode");
            return;
        }
        // The completion callback may arrive off the main thread, so the resolve is sent to the UI
        // thread.
        AdbController.get(getContext()).pair(code.trim(), () -> {
            // 回到主线程再 resolve。
            getActivity().runOnUiThread(() -> call.resolve());
        });
    }

    // —— 备份：后台任务 + 事件推进度 ——————————————————————
    // 备份跑在 BackupJob 里，JS 通过这几个方法和 backupProgress / backupResult 事件交互。

    @PluginMethod
    public void backupExport(final PluginCall call) {
        // Android 9 及以下需要先有存储权限。
        if (Build.VERSION.SDK_INT < 29
                && getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "backupStoragePermission");
            return;
        }
        startBackup(call);
    }

    @PermissionCallback
    private void backupStoragePermission(final PluginCall call) {
        // Still not granted after the prompt means the user refused, so the call is rejected with
        // a code the page can match.
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            call.reject("没有存储权限，无法保存备份。请允许「存储」权限后重试。",
                    "BACKUP_PERMISSION_DENIED");
            return;
        }
        startBackup(call);
    }

    private void startBackup(final PluginCall call) {
        try {
            // The password may be null when the page omits it; BackupJob decides whether that is
            // allowed and reports through Failure's message and code.
            BackupJob.start(getContext(), call.getString("password"));
            call.resolve();
        } catch (BackupJob.Failure f) {
            call.reject(f.getMessage(), f.code);
        }
    }

    @PluginMethod
    public void backupStatus(final PluginCall call) {
        call.resolve(toJs(BackupJob.status(getContext())));
    }

    @PluginMethod
    public void backupCancel(final PluginCall call) {
        BackupJob.cancel();
        call.resolve();
    }

    // 打开本应用的系统详情页。
    @PluginMethod
    public void openAppSettings(final PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        call.resolve();
    }

    @Override
    public void load() {
        // One listener serves both events: result true sends "backupResult", false sends
        // "backupProgress". When there is no activity, the event is dropped.
        BackupJob.setListener((json, result) -> {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() ->
                    notifyListeners(result ? "backupResult" : "backupProgress", toJs(json)));
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the listener first stops BackupJob from calling into a plugin that is being
        // destroyed.
        BackupJob.setListener(null);
        super.handleOnDestroy();
    }

    /** 把 BackupJob 的状态 JSON 转成传给 JS 的对象，JSONObject.NULL 换成 null。 */
    private JSObject toJs(JSONObject json) {
        // A missing state becomes "idle" and missing progress becomes 0/0, so the page always gets
        // the same keys.
        JSObject out = new JSObject();
        out.put("state", json.optString("state", "idle"));
        Object phase = json.opt("phase");
        out.put("phase", phase == JSONObject.NULL ? null : phase);
        JSONObject progress = json.optJSONObject("progress");
        JSObject p = new JSObject();
        p.put("processed", progress == null ? 0L : progress.optLong("processed"));
        p.put("total", progress == null ? 0L : progress.optLong("total"));
        out.put("progress", p);
        Object displayPath = json.opt("displayPath");
        out.put("displayPath", displayPath == JSONObject.NULL ? null : displayPath);
        Object error = json.opt("error");
        out.put("error", error == JSONObject.NULL ? null : error);
        Object r = json.opt("lastResult");
        out.put("lastResult", r == JSONObject.NULL ? null : r);
        return out;
    }

    // 只取日志尾部 {@link #HOST_LOG_CAP_BYTES}，超出时标记 truncated。
    @PluginMethod
    public void readLog(final PluginCall call) {
        // A missing log is not an error: the call resolves with placeholder text and truncated
        // false.
        File file = new File(getContext().getFilesDir(), "runtime-spike.log");
        JSObject result = new JSObject();
        if (!file.isFile()) {
            result.put("text", "暂无日志");
            result.put("truncated", false);
            call.resolve(result);
            return;
        }
        boolean truncated = false;
        String text;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // For a 6 MiB file, skip is 6291456 − 5242880 = 1048576, so only the last 5 MiB is
            // read and truncated is true.
            long skip = Math.max(0, raf.length() - HOST_LOG_CAP_BYTES);
            truncated = skip > 0;
            raf.seek(skip);
            byte[] buffer = new byte[65536];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            // Reads in 64 KiB chunks until the end of the file; read returns -1 at the end, which
            // stops the loop.
            while ((read = raf.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // If the cut falls inside a multi-byte UTF-8 character, the decoder replaces those
            // leading bytes with a replacement character.
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "read log failed", e);
            call.reject("读取日志失败：" + e, "ReadLogFailed");
            return;
        }
        result.put("text", text);
        result.put("truncated", truncated);
        call.resolve(result);
    }

    // Returns -1 for a missing file, invalid JSON or an absent key; getStatus only treats values
    // above 0 as an identity.
    private int configuredComputerId() {
        File f = new File(getContext().getFilesDir(), "data/daemon/daemon-config.json");
        if (!f.isFile()) return -1;
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8)).optInt("computerId", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean runtimeInstalled() {
        File dir = RuntimeInstaller.runtimeDir(getContext());
        // Both the marker file and the node binary must exist, so a partial install reports not
        // installed.
        return new File(dir, ".installed").isFile()
                && new File(dir, "usr/bin/node").isFile();
    }

    private String configuredServerUrl() {
        File f = new File(getContext().getFilesDir(), "data/daemon/daemon-config.json");
        // null when the file is missing, unreadable or has no serverUrl key; this null is sent to
        // the page as is.
        if (!f.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8)).optString("serverUrl", null);
        } catch (Exception e) {
            return null;
        }
    }

    // 地址只在服务器运行时给出。
    private JSArray addresses() {
        JSArray out = new JSArray();
        // When the server is not running, an empty array is returned without calling
        // LocalAddresses.
        if (!"running".equals(ServerRuntimeService.state)) return out;
        for (LocalAddresses.Address a : LocalAddresses.list(getContext())) {
            JSObject item = new JSObject();
            item.put("url", a.url);
            item.put("type", a.type);
            out.put(item);
        }
        return out;
    }
}

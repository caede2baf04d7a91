/*
 * Drives the app's own adb binary against Android wireless debugging so that adb reaches the local
 * daemon over loopback. Two DNS-SD discovery listeners record the pairing and connect ports that
 * NsdManager resolves. refresh() is polled to pick a state string and to queue a device check or a
 * connect attempt. Every adb call runs on one single-thread worker, and the polling path skips
 * scheduling while busy is set. syncTarget() mirrors the live target into an adb-target file under
 * the data home directory, writing it while connected and deleting it otherwise.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton, so discovery listeners, worker thread and cached ports exist once per
 * process.
 */
final class AdbController {
    private static final String TAG = "BeeAdb";
    private static final String PAIRING_SERVICE = "_adb-tls-pairing._tcp";
    private static final String CONNECT_SERVICE = "_adb-tls-connect._tcp";
    /**
     * Minimum gap between unforced connect attempts, 30 seconds.
     */
    private static final long RETRY_INTERVAL_MS = 30_000L;

    /**
     * Values exposed through the static state field; refreshState() sets exactly one per poll.
     */
    static final String STATE_OFF = "off";
    static final String STATE_DISCONNECTED = "disconnected";
    static final String STATE_WAITING_PAIR = "waiting_pair";
    static final String STATE_CONNECTED = "connected";
    static final String STATE_DISABLED = "disabled";
    static final String STATE_NOT_READY = "not_ready";

    private static AdbController instance;

    private final Context context;
    private final File runtimeRoot;
    private final File dataRoot;
    private final File adbBinary;
    private final NsdManager nsdManager;
    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File adbTargetFile;

    /**
     * Pairing service address from the last resolve; pairPort 0 means none, and pairSeenAt lets
     * refreshState() drop it after five minutes.
     */
    private volatile String pairHost;
    private volatile int pairPort;
    private volatile long pairSeenAt;
    private volatile String connectHost;
    private volatile int connectPort;
    /**
     * Loopback target of the last successful connect, cleared when a later get-state check fails.
     */
    private volatile String connectedTarget;
    /**
     * Target last written to adb-target; only read and written inside the synchronized
     * syncTarget().
     */
    private String publishedTarget;
    private volatile long lastConnectAttempt;
    private volatile DiscoveryListener pairingListener;
    private volatile DiscoveryListener connectListener;
    /**
     * Set while a worker job is queued or running; checkState() and connectIfPossible() return
     * early while it is set.
     */
    private volatile boolean busy;
    private volatile boolean disabled;

    /**
     * Static, so callers can read the state without first obtaining the instance.
     */
    static volatile String state = STATE_OFF;
    private volatile String lastError = "";

    static synchronized AdbController get(Context context) {
        // Holds the application context so the singleton keeps no Activity alive.
        if (instance == null) instance = new AdbController(context.getApplicationContext());
        return instance;
    }

    private AdbController(Context context) {
        this.context = context;
        this.runtimeRoot = RuntimeInstaller.runtimeDir(context);
        this.dataRoot = new File(context.getFilesDir(), "data");
        this.adbBinary = new File(runtimeRoot, "usr/bin/adb");
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.prefs = context.getSharedPreferences("fendeto_adb", Context.MODE_PRIVATE);
        // The disabled choice persists across restarts through these preferences.
        this.disabled = prefs.getBoolean("disabled", false);
        this.adbTargetFile = new File(new File(dataRoot, "home/.fendeto"), "adb-target");
        // connected is false at this point, so this call deletes any adb-target file left by an
        // earlier process.
        syncTarget();
    }

    boolean available() {
        return adbBinary.isFile();
    }

    String detail() {
        return lastError;
    }

    /**
     * Set after a successful pair or a passing device check; nothing here ever clears it.
     */
    boolean paired() {
        return prefs.getBoolean("paired", false);
    }

    /**
     * Opens the system Developer options, where wireless debugging is switched on, and falls back
     * to the main Settings screen if that cannot be launched.
     */
    void openDeveloperSettings() {
        Intent developerSettings = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // Needed because the stored context is the application context, not an Activity.
        developerSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(developerSettings);
        } catch (Exception first) {
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(settings);
            } catch (Exception second) {
                // Reached only when both intents fail; the first exception is the one logged.
                Log.w(TAG, "cannot open developer settings", first);
            }
        }
    }

    void startDiscovery() {
        // Safe to call repeatedly: each listener is registered only while its field is null.
        if (!available() || nsdManager == null || disabled) return;
        if (pairingListener == null) {
            // The field is assigned before registering, so onStartDiscoveryFailed can clear it and
            // a later call retries.
            pairingListener = new DiscoveryListener(PAIRING_SERVICE, true);
            try {
                nsdManager.discoverServices(PAIRING_SERVICE, NsdManager.PROTOCOL_DNS_SD, pairingListener);
            } catch (Exception e) {
                Log.w(TAG, "pairing discovery failed", e);
                pairingListener = null;
            }
        }
        if (connectListener == null) {
            connectListener = new DiscoveryListener(CONNECT_SERVICE, false);
            try {
                nsdManager.discoverServices(CONNECT_SERVICE, NsdManager.PROTOCOL_DNS_SD, connectListener);
            } catch (Exception e) {
                Log.w(TAG, "connect discovery failed", e);
                connectListener = null;
            }
        }
    }

    void refresh(boolean force) {
        refreshState(force);
        syncTarget();
    }

    /**
     * Checks run in priority order: binary missing, disabled by the user, wireless debugging off,
     * then the connection itself.
     */
    private void refreshState(boolean force) {
        if (!available()) {
            state = STATE_NOT_READY;
            lastError = "";
            return;
        }
        if (disabled) {
            state = STATE_DISABLED;
            lastError = "";
            return;
        }
        // The pairing port expires 300000 ms (five minutes) after it was last resolved.
        if (pairPort > 0 && System.currentTimeMillis() - pairSeenAt > 300_000L) {
            pairPort = 0;
            pairHost = null;
        }
        // With wireless debugging off, the connection is dropped locally without running adb.
        if (!wirelessDebuggingEnabled()) {
            state = STATE_OFF;
            lastError = "";
            connected = false;
            connectedTarget = null;
            return;
        }
        // checkState() runs asynchronously, so the connected value read next reflects the previous
        // check, not this one.
        checkState(force);
        if (connected) {
            state = STATE_CONNECTED;
            lastError = "";
            return;
        }
        // A live pairing port means the pairing dialog is open, so no connect is attempted.
        if (pairPort > 0) {
            state = STATE_WAITING_PAIR;
            return;
        }
        state = STATE_DISCONNECTED;
        connectIfPossible(force);
    }

    void disable() {
        // Set first, so a connect finishing on the worker either sees it or has set the target read
        // below. The target is captured before clearing, because the disconnect runs later on the worker.
        disabled = true;
        String previous = connectedTarget;
        prefs.edit().putBoolean("disabled", true).apply();
        pairPort = 0;
        pairHost = null;
        connected = false;
        connectedTarget = null;
        state = STATE_DISABLED;
        lastError = "";
        syncTarget();
        // A disconnect runs only when a target existed; busy keeps polling from queuing checks
        // ahead of it.
        if (previous != null) {
            busy = true;
            worker.execute(() -> {
                try {
                    exec("disconnect", previous);
                } finally {
                    busy = false;
                }
            });
        }
    }

    void enable() {
        disabled = false;
        prefs.edit().putBoolean("disabled", false).apply();
        // Zeroing both timestamps lets the forced refresh and the next connect run at once instead
        // of waiting out their intervals.
        lastStateCheck = 0L;
        lastConnectAttempt = 0L;
        startDiscovery();
        refresh(true);
    }

    private boolean wirelessDebuggingEnabled() {
        try {
            // Reads the global adb_wifi_enabled setting; any failure counts as off.
            return Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Result of the latest device check or connect; refreshState() reads it to choose the state.
     */
    private volatile boolean connected;
    private volatile long lastStateCheck;
    private static final long STATE_INTERVAL_MS = 3_000L;

    /**
     * Throttles unforced checks: with the last check at 10000 ms and now at 12000 ms, the 2000 ms
     * gap is under 3000 ms, so it returns.
     */
    private void checkState(boolean force) {
        if (busy) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastStateCheck < STATE_INTERVAL_MS) return;
        lastStateCheck = now;
        busy = true;
        worker.execute(() -> {
            try {
                String target = connectedTarget;
                // Connected only if adb reports the target's state as exactly "device".
                connected = target != null && isDevice(target);
                if (connected) {
                    lastError = "";
                    prefs.edit().putBoolean("paired", true).apply();
                } else if (target != null) {
                    connectedTarget = null;
                    // Resetting the attempt time lets the next connectIfPossible() retry at once
                    // instead of waiting up to 30 seconds.
                    lastConnectAttempt = 0L;
                }
            } catch (Exception e) {
                lastError = String.valueOf(e);
            } finally {
                // The file is synced after every check, so it vanishes as soon as a check fails.
                syncTarget();
                busy = false;
            }
        });
    }

    /**
     * Unforced retries are spaced by RETRY_INTERVAL_MS: with the last attempt at 10000 ms and now
     * at 25000 ms, 15000 is under 30000, so it returns; resolves call it forced.
     */
    private void connectIfPossible(boolean force) {
        if (disabled) return;
        if (connectPort <= 0 || connectHost == null || busy) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastConnectAttempt < RETRY_INTERVAL_MS) return;
        lastConnectAttempt = now;
        busy = true;
        // Only the discovered port is used; the target always points at loopback.
        String target = "127.0.0.1:" + connectPort;
        worker.execute(() -> {
            try {
                // The connect output is kept only for the log; success is judged by get-state.
                String output = exec("connect", target);
                if (isDevice(target)) {
                    connected = true;
                    connectedTarget = target;
                    state = STATE_CONNECTED;
                    lastError = "";
                    // Disabled while this connect ran: it drops the target and disconnects it.
                    if (disabled) disable();
                } else {
                    connected = false;
                    connectedTarget = null;
                    Log.w(TAG, "connect failed: " + output.trim());
                    lastError = "连接服务未就绪，正在重试…";
                    // A failed connect may mean a stale port, so discovery restarts to resolve a
                    // fresh one.
                    restartConnectDiscovery();
                }
            } catch (Exception e) {
                Log.w(TAG, "connect threw", e);
                lastError = "连接服务未就绪，正在重试…";
                restartConnectDiscovery();
            } finally {
                syncTarget();
                busy = false;
            }
        });
    }

    /**
     * Time of the last discovery restart, used to allow at most one restart per three seconds.
     */
    private volatile long lastDiscoveryRestart;

    /**
     * Clears the known port so no connect uses it until re-resolved, then swaps in a new listener;
     * late results from the old listener are ignored by the identity check in onServiceResolved.
     */
    private void restartConnectDiscovery() {
        long now = System.currentTimeMillis();
        if (nsdManager == null || now - lastDiscoveryRestart < 3_000L) return;
        lastDiscoveryRestart = now;
        DiscoveryListener old = connectListener;
        connectListener = null;
        connectHost = null;
        connectPort = 0;
        if (old != null) {
            try {
                nsdManager.stopServiceDiscovery(old);
            } catch (Exception e) {
                Log.w(TAG, "stop connect discovery failed", e);
            }
        }
        DiscoveryListener replacement = new DiscoveryListener(CONNECT_SERVICE, false);
        connectListener = replacement;
        try {
            nsdManager.discoverServices(CONNECT_SERVICE, NsdManager.PROTOCOL_DNS_SD, replacement);
        } catch (Exception e) {
            Log.w(TAG, "restart connect discovery failed", e);
            // Cleared only if still current, so a listener set meanwhile by another restart is
            // kept.
            if (connectListener == replacement) connectListener = null;
        }
    }

    /**
     * done runs on the worker after the attempt, or at once on the caller's thread when no pairing
     * port is known; when disabled it returns without running done.
     */
    void pair(String code, Runnable done) {
        if (disabled) return;
        // Snapshot, because the resolver may change pairPort while the job waits.
        int pairingPort = pairPort;
        if (pairingPort <= 0) {
            lastError = "没发现配对服务，先点「使用配对码配对设备」";
            if (done != null) done.run();
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                String address = "127.0.0.1:" + pairingPort;
                String output = exec("pair", address, code);
                // Success is detected by this substring in adb's combined output.
                if (output.contains("Successfully paired")) {
                    prefs.edit().putBoolean("paired", true).apply();
                    pairPort = 0;
                    pairHost = null;
                    lastError = "配对成功，正在连接…";
                    restartConnectDiscovery();
                    // Up to 12 rounds with 300 ms sleeps, roughly 3.6 s plus adb time, each using
                    // the latest connectPort the resolver has set.
                    for (int i = 0; i < 12 && !connected; i++) {
                        int port = connectPort;
                        if (port > 0) {
                            String target = "127.0.0.1:" + port;
                            String result = exec("connect", target);
                            if (isDevice(target)) {
                                connected = true;
                                connectedTarget = target;
                                state = STATE_CONNECTED;
                                lastError = "";
                                if (disabled) disable();
                                break;
                            }
                            Log.w(TAG, "connect after pair failed: " + result.trim());
                            // Restarts are throttled to one per three seconds, so most failing
                            // rounds only sleep.
                            restartConnectDiscovery();
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    if (!connected) {
                        lastError = "配对成功，连接服务未就绪，正在重试…";
                    }
                } else {
                    Log.w(TAG, "pair failed: " + output.trim());
                    lastError = "配对失败：配对码可能已过期，请重新打开配对弹窗";
                    // Clearing the port moves the state off waiting_pair on the next refresh.
                    pairPort = 0;
                    pairHost = null;
                }
            } catch (Exception e) {
                lastError = String.valueOf(e);
            } finally {
                syncTarget();
                busy = false;
                // Runs after busy is cleared, so done can start new work at once.
                if (done != null) done.run();
            }
        });
    }

    /**
     * One instance per service type; pairing selects whether resolves update the pairing fields or
     * the connect fields.
     */
    private final class DiscoveryListener implements NsdManager.DiscoveryListener {
        private final String serviceType;
        private final boolean pairing;

        DiscoveryListener(String serviceType, boolean pairing) {
            this.serviceType = serviceType;
            this.pairing = pairing;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "start discovery failed " + serviceType + " code=" + errorCode);
            // Clearing the field lets the next startDiscovery() register again.
            if (pairing) pairingListener = null;
            else if (connectListener == this) connectListener = null;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.i(TAG, "discovery started: " + serviceType);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            try {
                // Each found service is resolved to get its port; results arrive in the callback
                // below.
                nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        Log.w(TAG, "resolve failed " + serviceInfo.getServiceName() + " code=" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo resolved) {
                        // Results from a connect listener replaced by restartConnectDiscovery()
                        // are dropped.
                        if (!pairing && connectListener != DiscoveryListener.this) return;
                        if (disabled) return;
                        InetAddress address = resolved.getHost();
                        if (address == null) return;
                        String host = address.getHostAddress();
                        int port = resolved.getPort();
                        if (pairing) {
                            // The host is stored as loopback; the resolved address only appears in
                            // the log line.
                            pairHost = "127.0.0.1";
                            pairPort = port;
                            pairSeenAt = System.currentTimeMillis();
                            lastError = "";
                            state = STATE_WAITING_PAIR;
                        } else {
                            connectHost = "127.0.0.1";
                            connectPort = port;
                            // A freshly resolved port triggers a forced connect, skipping the
                            // 30-second retry gap.
                            connectIfPossible(true);
                        }
                        Log.i(TAG, "resolved " + DiscoveryListener.this.serviceType + " " + host + ":" + port);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "resolve threw", e);
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
        }
    }

    /**
     * Synchronized because the worker thread and caller threads both call it and share
     * publishedTarget.
     */
    private synchronized void syncTarget() {
        String target = connected ? connectedTarget : null;
        if (target == null || target.isEmpty()) {
            // Deletes the file whenever it exists, whether or not this process published it.
            if ((publishedTarget != null || adbTargetFile.exists())
                    && adbTargetFile.exists() && !adbTargetFile.delete()) {
                Log.w(TAG, "cannot delete adb target file");
            }
            publishedTarget = null;
            return;
        }
        // Skips rewriting when the same target is already on disk.
        if (target.equals(publishedTarget) && adbTargetFile.isFile()) return;

        File directory = adbTargetFile.getParentFile();
        // isDirectory is checked again because another thread may create the directory between the
        // two calls.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            Log.w(TAG, "cannot create adb target directory");
            return;
        }
        // Written to a temp file and then renamed, so readers never see a partly written target.
        File temp = new File(adbTargetFile.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(target.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "cannot write adb target", e);
            temp.delete();
            return;
        }
        if (!temp.renameTo(adbTargetFile)) {
            // File.renameTo can fail when the destination exists, so the old file is deleted and
            // the rename retried.
            adbTargetFile.delete();
            if (!temp.renameTo(adbTargetFile)) {
                Log.w(TAG, "cannot replace adb target");
                temp.delete();
                return;
            }
        }
        publishedTarget = target;
    }

    private boolean isDevice(String target) {
        return "device".equals(exec("-s", target, "get-state").trim());
    }

    /**
     * Returns adb's combined stdout and stderr as text, a timeout message, or the exception's
     * text; callers never receive an exception from it.
     */
    private String exec(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = adbBinary.getAbsolutePath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(runtimeRoot);
            builder.redirectErrorStream(true);
            // Runs adb with the runtime's environment and working directory so it finds its
            // libraries and home.
            builder.environment().putAll(ServerRuntimeService.runtimeEnvironment(runtimeRoot, dataRoot));
            process = builder.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Process runningProcess = process;
            // A separate reader drains the pipe so adb cannot block on full output while waitFor
            // runs.
            Thread reader = new Thread(() -> {
                try (InputStream in = runningProcess.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        synchronized (output) {
                            output.write(buffer, 0, read);
                            // Stops reading once over 16384 bytes, so at most about 16384 plus one
                            // 8192-byte buffer is kept.
                            if (output.size() > 16_384) break;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }, "bee-adb-reader");
            reader.setDaemon(true);
            reader.start();
            // Processes still running after 20 seconds are destroyed and reported as a timeout.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroy();
                reader.join(500);
                return "adb 命令超时";
            }
            // Gives the reader up to a second to collect the output's tail.
            reader.join(1000);
            synchronized (output) {
                return output.toString("UTF-8");
            }
        } catch (Exception e) {
            if (process != null) process.destroy();
            return String.valueOf(e);
        }
    }
}

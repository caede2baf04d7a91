/*
 * Keeps a resolv.conf in step with the device's default network and serves a one-line status over
 * a local socket. Network callbacks and socket requests both end in refreshLocked on a one-thread
 * executor, so file writes, lastContent and snapshot are changed by one refresh at a time. start
 * must run first: it obtains the ConnectivityManager that each refresh reads, registers the
 * callback, opens the socket and queues a first refresh. stop sets the closed flag, which
 * refreshes and the accept loop check before doing work.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * resolv.conf single writer.
 *
 * Follows the default network with a ConnectivityManager callback and writes
 * {@code usr/etc/resolv.conf} under the runtime root, plus {@code etc/resolv.conf}
 * under the user prefix when that directory exists.
 *
 * <p>A local socket lets clients obtain a snapshot after waiting for a fresh
 * refresh. The serial executor serializes all refreshes.
 */
final class RuntimeDns {

    /**
     * Receives one-line status messages; failures in start, refresh and the socket loop are
     * reported here instead of being thrown.
     */
    interface Logger { void log(String line); }

    /** File under usr/var holding the local socket name. */
    private static final String SOCKET_NAME_FILE = "bee-dns.name";
    /** Bounded wait for a snapshot through the local socket. */
    private static final int SOCKET_TIMEOUT_MS = 3000;

    private final Context context;
    private final Logger logger;
    private final File prefix;
    private final File dataRoot;
    private final File userPrefix;
    /**
     * A single daemon thread runs queued refreshes one after another and does not keep the process
     * alive. After shutdownNow in stop, later submits are rejected.
     */
    private final ExecutorService serial = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "bee-runtime-dns");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written by stop on the caller's thread and read on the callback, executor and accept
     * threads, hence volatile.
     */
    private volatile boolean closed;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback callback;
    private LocalServerSocket server;
    private Thread acceptThread;
    // Cached so callbacks that do not really change the DNS set do not
    // rewrite/log repeatedly. Guarded by `serial`.
    private String lastContent = "";
    /**
     * Last status line from a successful refresh. A failed refresh leaves the previous value in
     * place, so it stays null until DNS is first found.
     */
    volatile String snapshot;

    /**
     * Only derives paths; nothing is registered or written until start. With root R, files go to
     * R/usr/etc/resolv.conf and R/usr/var/bee-dns.name.
     */
    RuntimeDns(Context context, File root, File dataRoot, File userPrefix, Logger logger) {
        this.context = context;
        this.prefix = new File(root, "usr");
        this.dataRoot = dataRoot;
        this.userPrefix = userPrefix;
        this.logger = logger;
    }

    void start() {
        try {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the service there is nothing to follow, so start returns before any callback
            // or socket is set up.
            if (connectivity == null) {
                logger.log("dns: ConnectivityManager 不可用");
                return;
            }
            // Each event only queues a refresh; the refresh re-reads the active network itself and
            // ignores the arguments passed here.
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { requestRefresh(); }

                @Override public void onLost(Network network) { requestRefresh(); }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    requestRefresh();
                }
            };
            connectivity.registerDefaultNetworkCallback(callback);
            startSocketServer();
            // Queues the first refresh directly instead of relying on a callback arriving.
            requestRefresh();
            logger.log("dns: 已启动（resolv.conf 单一写者）");
        } catch (Throwable t) {
            logger.log("dns: 启动失败 " + t);
        }
    }

    /**
     * closed is set first so a refresh or accept that returns afterwards does no further work.
     * shutdownNow also interrupts the executor thread and drops queued refreshes. Each release
     * step is guarded on its own, so one failure does not skip the next.
     */
    void stop() {
        closed = true;
        serial.shutdownNow();
        try {
            if (callback != null && connectivity != null) connectivity.unregisterNetworkCallback(callback);
        } catch (Throwable ignored) {
        }
        callback = null;
        try {
            if (server != null) server.close();
        } catch (Throwable ignored) {
        }
        server = null;
    }

    /**
     * Callbacks can arrive in bursts and each queues a full refresh. Unchanged content is filtered
     * later by lastContent, and a rejection after stop is ignored.
     */
    private void requestRefresh() {
        if (closed) return;
        try {
            serial.submit(this::refreshLocked);
        } catch (Throwable ignored) {
        }
    }

    private void startSocketServer() {
        // The name is unique per package, e.g. package a.b gives bee-dns.a.b. It is published in
        // usr/var so clients can read it from the runtime tree.
        String name = "bee-dns." + context.getPackageName();
        try {
            server = new LocalServerSocket(name);
        } catch (Throwable t) {
            logger.log("dns: socket 启动失败 " + t);
            return;
        }
        File var = new File(prefix, "var");
        // The mkdirs result is not checked; if the directory is missing, the write below fails and
        // is logged.
        var.mkdirs();
        File nameFile = new File(var, SOCKET_NAME_FILE);
        // Written to a temp file and then renamed, so a reader sees either no name file or the
        // whole name.
        File tmp = new File(var, SOCKET_NAME_FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp, false)) {
            out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            logger.log("dns: 写入 socket 名称失败 " + t);
            return;
        }
        boolean published = tmp.renameTo(nameFile);
        if (!published) {
            logger.log("dns: 写入 socket 名称失败（rename）");
            return;
        }
        // Serves one client at a time: each connection is answered and closed before the next
        // accept, so a slow client holds up the others.
        acceptThread = new Thread(() -> {
            while (!closed) {
                LocalSocket client;
                try {
                    client = server.accept();
                } catch (Throwable t) {
                    // An accept failure after stop is not logged, but any accept failure ends the
                    // thread.
                    if (!closed) logger.log("dns: accept 失败 " + t);
                    return;
                }
                try {
                    handleClient(client);
                } catch (Throwable t) {
                    logger.log("dns: 应答失败 " + t);
                } finally {
                    try {
                        client.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "bee-runtime-dns-socket");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * The protocol is one request line. Only "snap" is accepted, with surrounding whitespace
     * allowed, and the reply is always a single newline-terminated line.
     */
    private void handleClient(LocalSocket client) throws Exception {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        String line = reader.readLine();
        String response;
        if (line != null && line.trim().equals("snap")) {
            // Queued behind any pending refreshes, so the reply comes from a refresh that ran
            // after the request arrived.
            Future<String> future = serial.submit(this::refreshLocked);
            String result = null;
            try {
                // A timeout, an interruption or a null refresh all leave result null. For example,
                // with no DNS servers the client gets error no-dns-state.
                result = future.get(SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }
            response = result != null ? result : "error no-dns-state\n";
        } else {
            response = "error bad-request\n";
        }
        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Writes name.tmp, fsyncs it and renames it over name, so readers see either the old file or
     * the new one, whole. Returns false for a null or uncreatable dir, a write error or a failed
     * rename.
     */
    private boolean writeAtomic(File dir, String name, String body) {
        if (dir == null) return false;
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        File tmp = new File(dir, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp, false)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (Throwable t) {
            return false;
        }
        return tmp.renameTo(new File(dir, name));
    }

    /**
     * Refresh on the serial executor: atomically write resolv.conf into the runtime
     * prefix and, if present, the user prefix, then store the success snapshot.
     *
     * <p>The files are rewritten when DNS changed or the user prefix file is missing.
     * If no usable DNS exists, neither file is truncated.
     * @return the served snapshot, or {@code null} when no DNS is available or the refresh failed.
     */
    private String refreshLocked() {
        // Checked again because a task already taken off the queue can still run after stop.
        if (closed) return null;
        try {
            Network network = connectivity.getActiveNetwork();
            LinkProperties props = network == null ? null : connectivity.getLinkProperties(network);
            // With no default network or no link properties, return null without touching either
            // file, so the last written resolv.conf stays.
            if (props == null) {
                logger.log("dns: 没有默认网络，保持原文件");
                return null;
            }
            List<InetAddress> servers = props.getDnsServers();
            if (servers == null || servers.isEmpty()) {
                logger.log("dns: 系统没有暴露 DNS，保持原文件");
                return null;
            }
            StringBuilder body = new StringBuilder();
            for (InetAddress server : servers) {
                body.append("nameserver ").append(server.getHostAddress()).append('\n');
            }
            String domains = props.getDomains();
            if (domains != null && !domains.trim().isEmpty()) {
                body.append("search ").append(domains.trim()).append('\n');
            }
            String content = body.toString();
            // Re-seed the user prefix copy whenever it is missing.
            File userResolvConf = new File(new File(userPrefix, "etc"), "resolv.conf");
            // True only when the user prefix exists but its copy is gone, so both files are
            // rewritten even though the content is unchanged.
            boolean forceUserSeed = userPrefix != null && userPrefix.isDirectory() && !userResolvConf.isFile();
            if (!content.equals(lastContent) || forceUserSeed) {
                boolean wroteSystem = writeAtomic(new File(prefix, "etc"), "resolv.conf", content);
                // A failed runtime write returns before lastContent changes, so the next refresh
                // tries again. A failed user copy is only logged and still counts as written.
                if (!wroteSystem) {
                    logger.log("dns: 写入 resolv.conf 失败");
                    return null;
                }
                if (userPrefix != null && userPrefix.isDirectory()) {
                    boolean wroteData = writeAtomic(new File(userPrefix, "etc"), "resolv.conf", content);
                    if (!wroteData) logger.log("dns: 写入用户前缀 resolv.conf 失败");
                }
                lastContent = content;
                logger.log("dns: resolv.conf 已更新（" + servers.size() + " 个 DNS"
                    + (domains == null ? "" : "，搜索域 " + domains.trim()) + "）");
            }
            // Built on every successful pass, even when nothing was rewritten. For example, two
            // servers, search "lan" and no private DNS name give "ok dns=2 search=lan strict=0".
            return (snapshot = "ok dns=" + servers.size()
                + " search=" + (domains == null ? "" : domains.trim())
                + " strict=" + (props.getPrivateDnsServerName() != null ? "1" : "0") + "\n");
        } catch (Throwable t) {
            logger.log("dns: 刷新失败 " + t);
            return null;
        }
    }
}

// Stand-in for the remote server that a configuration code points at (a server that commands other
// machines): it makes configuration codes for named computers and answers the daemon endpoints that
// the app calls (prepareInstallConfig, enroll, info) and the daemon stand-in's check-in (heartbeat).
// A computer can be deleted and its tokens revoked; it is online while its daemon checks in.
package com.fendeto.console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves JSON over a loopback HttpServer whose single handler dispatches on the request path, and
 * handle is synchronized, so requests never interleave with code, delete or revoke. code registers
 * a computer (unless kind is "unknown") and packs the server URL, id and enrollment code as
 * URL-safe Base64 JSON. prepareInstallConfig decodes that code, enroll takes the enrollment code
 * as a Bearer token and adds a computer token, and info or heartbeat find the computer by a
 * "Computer " token. Errors come back as a code field with status 400, 401, 404 or 410, and a
 * computer reads online for three seconds after its last heartbeat.
 */
public final class RemoteServer {
    private static final long ONLINE_WINDOW_MS = 3_000;

    private static final class Computer {
        final int id;
        final String name;
        final String enrollmentCode = UUID.randomUUID().toString();
        final Set<String> tokens = new HashSet<>();
        boolean expired;
        boolean deleted;
        long lastCheckIn;

        Computer(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final HttpServer http;
    private final Map<Integer, Computer> computers = new ConcurrentHashMap<>();

    private RemoteServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on a free loopback port. */
    public static RemoteServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        RemoteServer server = new RemoteServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A new computer and its configuration code; "expired" makes the code expired, "unknown" a code the server never issued. */
    public synchronized String code(String name, String kind) {
        Computer computer = new Computer(computers.size() + 1, name);
        computer.expired = "expired".equals(kind);
        if (!"unknown".equals(kind)) computers.put(computer.id, computer);
        JSONObject config = new JSONObject();
        try {
            config.put("serverUrl", url());
            config.put("computerId", computer.id);
            config.put("enrollmentCode", computer.enrollmentCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "fendeto_" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void delete(int computerId) {
        computers.get(computerId).deleted = true;
    }

    public synchronized void revoke(int computerId) {
        computers.get(computerId).tokens.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = new JSONObject();
        }
        JSONObject reply = new JSONObject();
        int status = 200;
        String error = null;
        if (path.equals("/api/daemon/computer/prepareInstallConfig")) {
            Computer computer = byEnrollment(enrollmentCodeOf(body.optString("code")));
            error = enrollmentError(computer);
            if (error == null) {
                reply.put("name", computer.name);
                reply.put("code", body.optString("code"));
            }
        } else if (path.equals("/api/daemon/computer/enroll")) {
            Computer computer = auth != null && auth.startsWith("Bearer ") ? byEnrollment(auth.substring(7)) : null;
            error = enrollmentError(computer);
            if (error == null && computer.id != body.optInt("computerId", -1)) error = "ComputerNotFound";
            if (error == null) {
                String token = UUID.randomUUID().toString();
                computer.tokens.add(token);
                reply.put("computerToken", token);
            }
        } else if (path.equals("/api/daemon/computer/info") || path.equals("/api/daemon/computer/heartbeat")) {
            Computer computer = null;
            if (auth == null || !auth.startsWith("Computer ") || auth.length() == 9) {
                error = "ComputerTokenMissing";
            } else {
                for (Computer each : computers.values()) {
                    if (each.tokens.contains(auth.substring(9))) computer = each;
                }
                error = computer == null ? "ComputerTokenInvalid" : computer.deleted ? "ComputerDeleted" : null;
            }
            if (error == null && path.endsWith("/heartbeat")) {
                computer.lastCheckIn = System.currentTimeMillis();
            } else if (error == null) {
                reply.put("computerId", computer.id);
                reply.put("name", computer.name);
                reply.put("online", System.currentTimeMillis() - computer.lastCheckIn < ONLINE_WINDOW_MS);
            }
        } else {
            error = "MethodNotFound";
            status = 404;
        }
        if (error != null) {
            if (status == 200) status = error.startsWith("ComputerToken") ? 401 : error.equals("ComputerNotFound") ? 404 : 410;
            if (error.equals("EnrollmentCodeInvalid")) status = 400;
            reply.put("code", error);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String enrollmentError(Computer computer) {
        if (computer == null) return "EnrollmentCodeInvalid";
        if (computer.deleted) return "ComputerDeleted";
        return computer.expired ? "EnrollmentCodeExpired" : null;
    }

    private Computer byEnrollment(String enrollmentCode) {
        for (Computer computer : computers.values()) {
            if (computer.enrollmentCode.equals(enrollmentCode)) return computer;
        }
        return null;
    }

    private static String enrollmentCodeOf(String code) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(code.substring("fendeto_".length())),
                    StandardCharsets.UTF_8)).optString("enrollmentCode");
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }
}

/*
 * Turns a pasted configuration code into server connection settings and runs the HTTP exchanges
 * that enrol this phone as a daemon of that server. Callers call decode first. They then call
 * prepare, which may swap in a server-resolved code and a display name. Last they call enroll,
 * which trades the enrollment code for a computer token. Every request goes through postJson, and
 * error bodies reach the user through codeOf and messageFor. Problems the user must act on surface
 * as Failure, while prepare treats network trouble and unexpected replies as non-fatal.
 */
package com.fendeto.app.server;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DaemonConnection {
    /**
     * Applied to every postJson request: up to 10 s to open the connection and up to 20 s waiting
     * on each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    /**
     * Settings carried by a decoded code: serverUrl is the base for both endpoint paths,
     * computerId goes in the enroll body, and enrollmentCode is sent to enroll as a Bearer
     * credential.
     */
    static final class Config {
        final String serverUrl;
        final int computerId;
        final String enrollmentCode;

        Config(String serverUrl, int computerId, String enrollmentCode) {
            this.serverUrl = serverUrl;
            this.computerId = computerId;
            this.enrollmentCode = enrollmentCode;
        }
    }

    /**
     * Outcome of prepare; name is null whenever the server gave no name or prepare fell back to
     * the input config.
     */
    static final class Prepared {
        final Config config;
        final String name;

        Prepared(Config config, String name) {
            this.config = config;
            this.name = name;
        }
    }

    /**
     * The message is the user-facing text, so callers can show it unchanged.
     */
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private DaemonConnection() {
    }

    /**
     * Accepts, after trimming, the prefix followed by URL-safe Base64 of a JSON object with string
     * serverUrl, integer computerId and string enrollmentCode. Null input, a missing prefix, bad
     * Base64, bad JSON or a missing or mistyped key all end in the same format message.
     */
    static Config decode(String rawCode) throws Failure {
        if (rawCode == null) {
            throw new Failure("配置码格式不对，请检查后重试。");
        }
        String code = rawCode.trim();
        String prefix = "fendeto_";
        if (!code.startsWith(prefix)) {
            throw new Failure("配置码格式不对，请检查后重试。");
        }
        try {
            // The flags select the URL-safe alphabet and accept input without trailing padding or
            // line breaks.
            byte[] json = Base64.decode(code.substring(prefix.length()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject object = new JSONObject(new String(json, StandardCharsets.UTF_8));
            return new Config(
                object.getString("serverUrl"),
                object.getInt("computerId"),
                object.getString("enrollmentCode")
            );
        } catch (Exception error) {
            // Catching every exception keeps parse details out of the user-facing message.
            throw new Failure("配置码格式不对，请检查后重试。");
        }
    }

    /**
     * Sends the trimmed original code and the decoded serverUrl without an authorization header.
     * Only a recognised configuration error code throws. A transport failure, any other HTTP error
     * or an unreadable reply returns the input config with no name, so enroll can still be tried.
     */
    static Prepared prepare(Config config, String originalCode) throws Failure {
        String body = "{\"code\":" + JSONObject.quote(originalCode.trim())
            + ",\"serverUrl\":" + JSONObject.quote(config.serverUrl)
            + "}";
        Response response;
        try {
            response = postJson(config.serverUrl + "/api/daemon/computer/prepareInstallConfig", body, null);
        } catch (IOException error) {
            return new Prepared(config, null);
        }
        if (response.status != HttpURLConnection.HTTP_OK) {
            String code = codeOf(response.body);
            // InvalidServerUrl is left out of isConfigError, so here it falls through to the
            // non-fatal path instead of stopping setup.
            if (isConfigError(code)) {
                throw new Failure(messageFor(code, response.status));
            }
            return new Prepared(config, null);
        }
        try {
            JSONObject object = new JSONObject(response.body);
            String name = object.optString("name", "");
            String resolvedCode = object.optString("code", "");
            // A returned code with the prefix replaces the input config, but only if it fully
            // decodes. A Failure from decode is caught below and the input config is kept.
            Config resolved = resolvedCode.startsWith("fendeto_") ? decode(resolvedCode) : config;
            // An empty or absent name becomes null, so callers test only for null.
            return new Prepared(resolved, name.isEmpty() ? null : name);
        } catch (Exception error) {
            return new Prepared(config, null);
        }
    }

    /**
     * Returns a non-empty computerToken, and every other path throws. A transport error gives the
     * connection message, a non-200 status goes through messageFor, and a 200 reply with bad JSON
     * or a missing or empty token gives the generic HTTP 200 message.
     */
    static String enroll(Config config) throws Failure {
        // computerId is an int, so plain concatenation yields valid JSON, e.g. {"computerId":42}.
        String body = "{\"computerId\":" + config.computerId + "}";
        Response response;
        try {
            response = postJson(config.serverUrl + "/api/daemon/computer/enroll", body, "Bearer " + config.enrollmentCode);
        } catch (IOException error) {
            throw new Failure("连不上服务器，请检查网络后重试。");
        }
        if (response.status != HttpURLConnection.HTTP_OK) {
            throw new Failure(messageFor(codeOf(response.body), response.status));
        }
        try {
            String token = new JSONObject(response.body).getString("computerToken");
            if (!token.isEmpty()) {
                return token;
            }
        } catch (Exception ignored) {
        }
        throw new Failure("接入没有成功（HTTP 200）。查看运行日志。");
    }

    /**
     * Unknown or empty codes fall back to a generic message that embeds the status, e.g. a 503
     * reply with no code produces the text containing "HTTP 503".
     */
    static String messageFor(String code, int status) {
        if ("EnrollmentCodeInvalid".equals(code)) return "配置码无效，请让管理员重新生成。";
        if ("EnrollmentCodeExpired".equals(code)) return "配置码已过期，请让管理员重新生成。";
        if ("ComputerNotFound".equals(code)) return "这台电脑不存在，请让管理员重新生成配置码。";
        if ("ComputerDeleted".equals(code)) return "这台电脑已在服务器上删除，请重新添加后接入。";
        if ("ReadOnlyAccount".equals(code)) return "只读账号下不能添加电脑。";
        if ("InstallConfigInvalid".equals(code)) return "配置码格式不对，请检查后重试。";
        if ("InvalidServerUrl".equals(code)) return "连不上服务器，请检查网络后重试。";
        return "接入没有成功（HTTP " + status + "）。查看运行日志。";
    }

    /**
     * Codes that make prepare abort with a Failure instead of quietly continuing.
     */
    private static boolean isConfigError(String code) {
        return "EnrollmentCodeInvalid".equals(code)
            || "EnrollmentCodeExpired".equals(code)
            || "ComputerNotFound".equals(code)
            || "ComputerDeleted".equals(code)
            || "ReadOnlyAccount".equals(code)
            || "InstallConfigInvalid".equals(code);
    }

    /**
     * A body that isn't a JSON object, or one without a code field, yields an empty string, which
     * messageFor treats as unknown.
     */
    static String codeOf(String body) {
        try {
            return new JSONObject(body).optString("code", "");
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Returns the status and body for any HTTP status; only transport failures throw IOException.
     */
    static Response postJson(String url, String body, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("content-type", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("authorization", authorization);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx statuses the body lives in the error stream. That stream can be
            // null, in which case the body stays empty.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            StringBuilder builder = new StringBuilder();
            if (input != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so a multi-line body arrives joined into one
                        // line; JSON parsing is unaffected.
                        builder.append(line);
                    }
                }
            }
            return new Response(status, builder.toString());
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * body is never null; it is empty when the server sent nothing readable.
     */
    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}

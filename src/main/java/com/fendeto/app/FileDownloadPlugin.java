package com.fendeto.app;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载页面给的地址，按给定文件名存进手机公共「下载」目录。
 */
@CapacitorPlugin(name = "FileDownload")
public class FileDownloadPlugin extends Plugin {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("缺少下载地址");
            return;
        }
        String fileName = call.getString("fileName");
        // Without a name, the last segment of the URL path is used.
        if (fileName == null || fileName.trim().isEmpty()) fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) fileName = "download";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                call.reject("下载失败（HTTP " + status + "）");
                return;
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "application/octet-stream" : type.split(";")[0].trim();
            try (InputStream in = connection.getInputStream()) {
                String path = PublicDownloads.save(getContext(), fileName.trim(), mimeType, out -> {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                });
                JSObject result = new JSObject();
                result.put("path", path);
                call.resolve(result);
            }
        } catch (IOException e) {
            call.reject("下载失败：" + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

/*
 * Captures a caller-given rectangle of the activity window, given in page CSS pixels, and resolves
 * with it as a Base64 JPEG. take checks the arguments, then on the UI thread copies the whole
 * window into a bitmap with PixelCopy. The copy callback maps the rectangle to window pixels and
 * hands the bitmap to encode on a new thread. encode crops, shrinks any image whose longer side
 * exceeds MAX_EDGE, compresses it and resolves. The full bitmap is recycled by each failure path
 * before encode, or by encode's finally block.
 */
package com.fendeto.app;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.view.PixelCopy;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;

/**
 * Captures a region of the activity window with PixelCopy and returns it as a Base64 JPEG.
 */
@CapacitorPlugin(name = "ScreenshotCapture")
public class ScreenshotCapturePlugin extends Plugin {
    /**
     * Cap in pixels on the longer side of the returned image; larger crops are scaled down
     * proportionally.
     */
    private static final int MAX_EDGE = 4096;
    private static final int JPEG_QUALITY = 90;

    @PluginMethod
    public void take(PluginCall call) {
        android.app.Activity activity = getActivity();
        if (activity == null) {
            call.reject("当前没有可用窗口");
            return;
        }
        JSObject rect = call.getObject("rect");
        Double viewportWidth = call.getDouble("viewportWidth");
        // viewportWidth must be positive because the WebView width is divided by it to get the
        // CSS-to-window scale.
        if (rect == null || viewportWidth == null || viewportWidth <= 0) {
            call.reject("截图参数不可用");
            return;
        }
        double rectX = rect.optDouble("x", 0), rectY = rect.optDouble("y", 0);
        double rectW = rect.optDouble("w", 0), rectH = rect.optDouble("h", 0);
        if (rectW <= 0 || rectH <= 0) {
            call.reject("截图区域不可用");
            return;
        }
        activity.runOnUiThread(() -> {
            android.view.View decorView = activity.getWindow().getDecorView();
            int width = decorView.getWidth(), height = decorView.getHeight();
            if (width <= 0 || height <= 0) {
                call.reject("窗口尺寸不可用");
                return;
            }
            Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // The callback is posted through a main-looper handler, so the WebView and view
            // locations below are read on the UI thread.
            PixelCopy.request(activity.getWindow(), full, copyResult -> {
                if (copyResult != PixelCopy.SUCCESS) {
                    Log.w("ScreenshotCapture", "PixelCopy failed: " + copyResult);
                    full.recycle();
                    call.reject("截图失败，请重试");
                    return;
                }
                int cropX, cropY, cropW, cropH;
                try {
                    // Map the CSS-pixel rect to window pixels, offset by the WebView's position in the window.
                    WebView webView = getBridge().getWebView();
                    int[] web = new int[2], decor = new int[2];
                    webView.getLocationOnScreen(web);
                    decorView.getLocationOnScreen(decor);
                    // Window pixels per CSS pixel. For example, a 1080 px wide WebView with
                    // viewportWidth 360 gives a scale of 3, so rect x 10 becomes 30 px plus the
                    // WebView's offset inside the decor view.
                    double scale = webView.getWidth() / viewportWidth.floatValue();
                    // Clamping keeps the origin inside the bitmap, and keeps the width and height
                    // at least 1 and no larger than the space remaining to the right or below.
                    // This guarantees createBitmap in encode receives a region that lies within
                    // the full bitmap.
                    cropX = clamp(web[0] - decor[0] + Math.round(rectX * scale), 0, width - 1);
                    cropY = clamp(web[1] - decor[1] + Math.round(rectY * scale), 0, height - 1);
                    cropW = clamp(Math.round(rectW * scale), 1, width - cropX);
                    cropH = clamp(Math.round(rectH * scale), 1, height - cropY);
                } catch (Exception error) {
                    full.recycle();
                    call.reject("截图裁切失败", error);
                    return;
                }
                // Cropping, scaling and JPEG encoding run off the main thread; encode takes over
                // the full bitmap and recycles it.
                new Thread(() -> encode(full, cropX, cropY, cropW, cropH, call)).start();
            }, handler);
        });
    }

    private void encode(Bitmap full, int x, int y, int width, int height, PluginCall call) {
        Bitmap cropped = null, scaled = null;
        try {
            cropped = Bitmap.createBitmap(full, x, y, width, height);
            Bitmap output = cropped;
            int maxEdge = Math.max(width, height);
            if (maxEdge > MAX_EDGE) {
                // Example: a 5000×3000 crop gives a ratio of 0.8192 and a 4096×2458 output.
                float ratio = MAX_EDGE / (float) maxEdge;
                scaled = Bitmap.createScaledBitmap(
                    cropped,
                    Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)),
                    true);
                output = scaled;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (!output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, buffer)) {
                call.reject("截图编码失败");
                return;
            }
            JSObject result = new JSObject();
            result.put("data", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
            // These report the full window bitmap's size, not the size of the returned image.
            result.put("sourceWidth", full.getWidth());
            result.put("sourceHeight", full.getHeight());
            call.resolve(result);
        } catch (Exception error) {
            call.reject("截图编码失败", error);
        } finally {
            // Each bitmap is recycled once; the guards skip a bitmap that is the same object as
            // its source.
            if (scaled != null && scaled != cropped) scaled.recycle();
            if (cropped != null && cropped != full) cropped.recycle();
            full.recycle();
        }
    }

    private static int clamp(long value, int min, int max) {
        return (int) Math.max(min, Math.min(value, max));
    }
}

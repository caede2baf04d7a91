package com.fendeto.app.server;

import android.content.Context;

import com.fendeto.app.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 把 APK 内的 runtime 资产装到 files/runtime。
 *
 * .installed 标记与 RUNTIME_BUILD_ID 一致时只走完整性校验（快路径）；否则上报一次安装
 * （start / end），按 integrity 清单全量恢复，最后写标记。
 */
final class RuntimeInstaller {

    private RuntimeInstaller() {}

    /** files/runtime：usr/bin/node、usr/bin/adb、proot 等都在这下面。 */
    static File runtimeDir(Context context) {
        return new File(context.getFilesDir(), "runtime");
    }

    /** 串行：服务启动与接入可能同时要求安装。 */
    static synchronized void install(Context context, RuntimeIntegrity.Logger logger) throws IOException {
        File root = runtimeDir(context);
        File marker = new File(root, ".installed");
        String previous = TermuxBootstrap.readText(marker);
        if (BuildConfig.RUNTIME_BUILD_ID.equals(previous)) {
            RuntimeIntegrity.ensureIntact(context, root, logger);
            return;
        }
        InstallReporter.Attempt attempt = InstallReporter.begin(context,
                InstallReporter.ensureServerId(new File(context.getFilesDir(), "data/home/.fendeto")), previous);
        try {
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("cannot create " + root);
            }
            RuntimeIntegrity.ensureIntact(context, root, logger);
            Files.write(marker.toPath(), BuildConfig.RUNTIME_BUILD_ID.getBytes(StandardCharsets.UTF_8));
            attempt.success();
            logger.log("runtime: 已安装 " + BuildConfig.RUNTIME_BUILD_ID);
        } catch (IOException e) {
            attempt.fail("internal.install", e.getMessage());
            throw e;
        }
    }
}

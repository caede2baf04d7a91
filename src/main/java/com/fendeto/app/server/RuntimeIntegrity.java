/*
 * Checks the runtime files under runtimeRoot against a manifest bundled in the app's assets and
 * repairs whatever does not match. ensureIntactInner first reads the manifest and the previous
 * stamp. It then walks the "files" entries: each file is trusted through the stamp's size and
 * mtime, or else hashed, and is otherwise copied again from the assets. Next it rebuilds any
 * "links" entry whose target differs. Only after every entry passes does it write a new stamp, so
 * the next run can skip hashing files that are unchanged.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运行时自动完整性修复。
 *
 * 指纹集合以资产清单 runtime/integrity.json 为单一真相源，列出每个核心文件的
 * sha256 + size + exec 位，以及每个必需符号链接的目标。
 *
 * 逐项校验（size → sha256），缺失/指纹不对从 bundle 资产整文件恢复；符号链接缺失/目标不对则按
 * target 重建；最后写 .integrity-stamp.json。
 *
 * 快路径：读 .integrity-stamp.json；size+mtime 与记录一致即信任；否则算 sha256。
 */
final class RuntimeIntegrity {

    /**
     * Receives one line per restored file or link and a final summary line.
     */
    interface Logger { void log(String msg); }

    private static final String TAG = "BeeServerRuntime";
    /** 资产内单一真相源清单。 */
    private static final String INTEGRITY_ASSET = "runtime/integrity.json";
    /** 运行时 stamp，放 runtimeRoot。 */
    private static final String STAMP_FILE = ".integrity-stamp.json";

    private RuntimeIntegrity() {}

    /** 清单格式错误统一翻译为 IOException。 */
    static void ensureIntact(Context c, File runtimeRoot, Logger log) throws IOException {
        // getString and getLong throw JSONException on a malformed manifest entry, so it is
        // wrapped here and callers only handle IOException.
        try {
            ensureIntactInner(c, runtimeRoot, log);
        } catch (JSONException je) {
            throw new IOException("integrity 清单格式非法：" + je, je);
        }
    }

    private static void ensureIntactInner(Context c, File runtimeRoot, Logger log)
            throws IOException, JSONException {
        long tCheck = System.currentTimeMillis();
        JSONObject integrity = readIntegrity(c);          // 缺失/解析失败 → IOException
        JSONObject stamp = readStamp(runtimeRoot);        // 给快路径用；损坏 → 视作空（退化为全量校验）
        JSONObject newStamp = new JSONObject();

        // restored counts both files and links. hashed counts only slow-path hashes, not the
        // re-check after a restore.
        int restored = 0, hashed = 0;
        JSONArray files = integrity.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String rel = f.getString("path");
            File dest = new File(runtimeRoot, rel);
            long wantSize = f.getLong("size");
            // -1 means the path is missing or not a regular file, and it disables the fast path
            // below.
            long diskMtime = dest.isFile() ? dest.lastModified() : -1;

            boolean ok = false;
            // 快路径：stamp 里 size+mtime 与记录一致 → 信任
            JSONObject cached = stamp.optJSONObject(rel);
            // Example: the stamp holds {size:100, mtime:T}, the manifest says size 100 and the
            // disk mtime is T, so the file is trusted without hashing. The default values -1 and
            // -2 make a stamp entry with a missing key fail the match.
            if (diskMtime >= 0 && cached != null
                    && cached.optLong("size", -1) == wantSize
                    && cached.optLong("mtime", -2) == diskMtime) {
                ok = true;
            }
            if (!ok) {
                // 慢路径：算 sha256 比对（size 先早退，比哈希便宜）
                if (dest.isFile() && dest.length() == wantSize) {
                    hashed++;
                    ok = f.getString("sha256").equals(sha256(dest));
                }
            }
            // A failed re-check throws before writeStamp, so the old stamp stays on disk and the
            // next run verifies everything again.
            if (!ok) {
                log.log("integrity: 恢复 " + rel);
                restoreFile(c, runtimeRoot, f);
                restored++;
                // 复核：恢复后必须指纹对，否则抛
                if (!(dest.isFile() && dest.length() == wantSize
                        && f.getString("sha256").equals(sha256(dest)))) {
                    throw new IOException("核心文件修复失败：" + rel);
                }
            }
            // Records the real disk values after verification or restore. newStamp is built fresh,
            // so paths no longer in the manifest drop out of the stamp.
            JSONObject e = new JSONObject();
            e.put("size", dest.length());
            e.put("mtime", dest.lastModified());
            newStamp.put(rel, e);
        }

        JSONArray links = integrity.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            String rel = l.getString("path");
            String want = l.getString("target");
            Path linkPath = new File(runtimeRoot, rel).toPath();
            String have = null;
            // A regular file or a directory at the link path, or a failed read, leaves have null,
            // which forces a rebuild.
            if (Files.isSymbolicLink(linkPath)) {
                try { have = Files.readSymbolicLink(linkPath).toString(); } catch (IOException ignored) {}
            }
            // The target strings are compared exactly, not as resolved paths, so an equivalent but
            // differently spelled target is still replaced.
            if (!want.equals(have)) {
                log.log("integrity: 恢复链接 " + rel + " -> " + want);
                restoreLink(runtimeRoot, rel, want);
                restored++;
            }
        }

        // Only reached when every file and link has passed or been restored.
        writeStamp(runtimeRoot, newStamp);
        long ms = System.currentTimeMillis() - tCheck;
        // 汇总日志
        log.log("integrity: 必需集 " + (files == null ? 0 : files.length()) + " 个文件、"
                + (links == null ? 0 : links.length()) + " 个链接，哈希 " + hashed
                + " 个，恢复 " + restored + " 个，耗时 " + ms + " ms");
    }

    /** 读 APK 内 runtime/integrity.json（单一真相源）；任何失败都翻译成可读 IOException。 */
    private static JSONObject readIntegrity(Context c) throws IOException {
        // The whole manifest is buffered in memory and decoded as UTF-8. Any failure, including
        // bad JSON, becomes one IOException.
        try (InputStream is = c.getAssets().open(INTEGRITY_ASSET)) {
            byte[] buf = new byte[8192];
            int n;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("缺少或无法解析 integrity 清单（" + INTEGRITY_ASSET + "）：" + e, e);
        }
    }

    /** 从 bundle 资产整文件覆盖恢复一个核心文件（原子替换 + 复位 exec 位）。 */
    private static void restoreFile(Context c, File runtimeRoot, JSONObject f) throws IOException, JSONException {
        String rel = f.getString("path");
        File dest = new File(runtimeRoot, rel);
        File parent = dest.getParentFile();
        // mkdirs returns false when the directory already exists, hence the extra isDirectory
        // check.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("无法创建目录：" + parent);
        }
        // The temp file sits in the same directory as dest so the rename can be atomic. The
        // nanoTime suffix keeps repeated attempts from colliding.
        File tmp = new File(parent, "." + dest.getName() + ".restore-" + System.nanoTime());
        try {
            // Each manifest path is looked up under the "runtime/" asset prefix.
            try (InputStream is = c.getAssets().open("runtime/" + rel);
                 OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[1 << 17];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            }
            // Executable is set for all users (ownerOnly false) only when exec is 1. Otherwise the
            // new file keeps the default permissions.
            if (f.optInt("exec", 0) == 1) tmp.setExecutable(true, false);
            // After a successful move tmp no longer exists, so the cleanup in finally only acts
            // when the copy or the move failed.
            moveReplacing(tmp.toPath(), dest.toPath());
        } finally {
            // 清理残留临时文件
            if (tmp.exists()) Files.deleteIfExists(tmp.toPath());
        }
    }

    /** 缺失/目标不对 → 建/矫正符号链接（经临时链接原子替换）。 */
    private static void restoreLink(File runtimeRoot, String path, String target) throws IOException {
        Path linkPath = new File(runtimeRoot, path).toPath();
        Path parent = linkPath.getParent();
        if (parent != null) Files.createDirectories(parent);
        // 先在临时名下建链接，再原子替换到目标位置，避免半联
        Path tmp = parent.resolve("." + linkPath.getFileName() + ".link-" + System.nanoTime());
        // Clears any leftover with the same name, because createSymbolicLink fails if the path
        // exists.
        Files.deleteIfExists(tmp);
        // The target is stored as given. A relative target is resolved by the OS against the
        // link's directory, not against runtimeRoot.
        Files.createSymbolicLink(tmp, Paths.get(target));
        try {
            moveReplacing(tmp, linkPath);
        } finally {
            // Removes the temp link only when the move did not consume it.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Tries an atomic replace first. If that throws, dst is deleted and then moved non-atomically,
     * so dst is briefly absent in that case.
     */
    private static void moveReplacing(Path src, Path dst) throws IOException {
        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Files.deleteIfExists(dst);
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A missing or unreadable stamp yields an empty object, which sends every file down the
     * hashing path.
     */
    private static JSONObject readStamp(File runtimeRoot) {
        File f = new File(runtimeRoot, STAMP_FILE);
        if (!f.isFile()) return new JSONObject();
        try (InputStream is = Files.newInputStream(f.toPath())) {
            byte[] buf = new byte[8192];
            int n;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "integrity stamp unreadable, re-verify", e);
            return new JSONObject();  // 损坏 → 退化为全量校验，不阻断
        }
    }

    /**
     * A failure here is only logged. The repair itself has already finished, and the next run
     * simply hashes again.
     */
    private static void writeStamp(File runtimeRoot, JSONObject stamp) {
        File f = new File(runtimeRoot, STAMP_FILE);
        // The temp file is created beside the stamp in runtimeRoot so moveReplacing can rename it
        // in place.
        File tmp = new File(runtimeRoot, STAMP_FILE + ".tmp-" + System.nanoTime());
        try {
            try (OutputStream os = new FileOutputStream(tmp)) {
                os.write(stamp.toString().getBytes(StandardCharsets.UTF_8));
            }
            moveReplacing(tmp.toPath(), f.toPath());
        } catch (Exception e) {
            Log.w(TAG, "cannot write integrity stamp", e);
            try { Files.deleteIfExists(tmp.toPath()); } catch (IOException ignored) {}
        }
    }

    /**
     * Streams the file in 128 KiB chunks. The manifest's sha256 must be lowercase hex, because the
     * comparison uses case-sensitive equals.
     */
    private static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(f.toPath())) {
                byte[] buf = new byte[1 << 17];
                int n;
                while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // For a Byte argument, %02x formats negative values as value+256, so each byte gives
            // exactly two digits and the result is 64 characters.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 不可用", e);
        }
    }
}

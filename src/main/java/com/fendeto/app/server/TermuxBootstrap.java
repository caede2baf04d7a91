/*
 * Installs a Termux-layout root filesystem from app assets into the app's private files directory,
 * then runs its second-stage setup script once under proot. ensureInstalled compares the asset
 * version with a .installed marker in rootfs. On a fresh install it extracts the zip into a
 * timestamped temporary directory, applies SYMLINKS.txt, creates the cache and home directories,
 * writes the marker, renames the directory over rootfs and pins the apt source. Every successful
 * return first passes through ensureSecondStage, which skips the script when a .second-stage
 * marker already exists. Status lines go to the caller's Logger and per-file warnings go to
 * Android's log.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 把 Termux bootstrap 解到应用私有目录，产出一个 Termux-style
 * prefix（路径为 /data/data/com.termux/files/usr），再靠 proot 绑定
 * 挂载到这个路径上执行 second-stage 脚本。
 */
final class TermuxBootstrap {

  /**
   * Tag for Android log warnings only; progress and results go through the caller's Logger
   * instead.
   */
  private static final String TAG = "BeeServerRuntime";

  /** Termux 约定的硬编码绝对路径 */
  static final String TERMUX_PREFIX_PATH = "data/data/com.termux/files/usr";
  /**
   * Both Termux paths omit the leading slash, so new File(rootfs, path) nests them inside rootfs;
   * inside the guest the same path is used with "/" prepended.
   */
  private static final String TERMUX_HOME_PATH = "data/data/com.termux/files/home";

  /** assets 里的打包产物 */
  private static final String ASSET_ZIP = "termux-bootstrap.zip";
  /**
   * Asset listing zip entry names, one per line, that get mode 0700; a name must match the entry
   * name exactly.
   */
  private static final String ASSET_EXECUTABLES = "termux-bootstrap.exec.txt";
  private static final String ASSET_VERSION = "termux-bootstrap.version";
  /**
   * File name looked up under the prefix's etc/termux/mirrors/chinese_mainland directory when
   * pinning the apt source.
   */
  private static final String MIRROR_FILE = "mirrors.aliyun.com";

  /**
   * Upper bound on the wait for the second-stage process; past it the process is killed and 124 is
   * recorded.
   */
  private static final long SECOND_STAGE_TIMEOUT_SECONDS = 120;

  private TermuxBootstrap() {
  }

  /** filesDir/termux */
  static File termuxDir(File filesDir) { return new File(filesDir, "termux"); }

  /** filesDir/termux/rootfs（对应 proot 的 -r 参数） */
  static File rootfsDir(File filesDir) { return new File(termuxDir(filesDir), "rootfs"); }

  /** rootfs 对应的 Termux usr 目录 */
  static File userPrefix(File filesDir) {
    // Example: with filesDir /x this is /x/termux/rootfs/data/data/com.termux/files/usr.
    return new File(rootfsDir(filesDir), TERMUX_PREFIX_PATH);
  }

  /**
   * 幂等：版本一致就不重解。
   *
   * <p>判定规则：
   * 版本与 .installed 标记一致 -> 跳过；不一致但 bash 还在 -> 保留用户环境，
   * 标记为空时补写（用户已装的包保留）；bash 没了（损坏）-> 重新解包。
   */
  static File ensureInstalled(final Context context, final File filesDir,
      final File nativeDir, final Logger logger) throws IOException {
    // A version that is blank after trimming is rejected here, so it can never match an empty or
    // missing marker.
    final String assetVersion = readAssetText(context, ASSET_VERSION).trim();
    if (assetVersion.isEmpty()) {
      throw new IOException("缺少 " + ASSET_VERSION + " 资产");
    }
    final File rootfs = rootfsDir(filesDir);
    final File usr = userPrefix(filesDir);
    final File markerFile = new File(rootfs, ".installed");
    // readText yields "" when the marker is missing or unreadable, so such a rootfs never takes
    // the equal-version branch.
    final String installedVersion = readText(markerFile);
    if (rootfs.isDirectory()) {
      // Only bin/bash is probed; when versions differ it decides between keeping the tree and
      // wiping it.
      final boolean bashAlive = new File(usr, "bin/bash").isFile();
      if (assetVersion.equals(installedVersion)) {
        // Even with a matching version, the second stage is retried here if its marker is absent.
        ensureSecondStage(nativeDir, rootfs, filesDir, logger);
        return usr;
      }
      // A mismatch with bash present keeps the existing tree and its packages without applying the
      // newer asset. Example: marker "" and asset "v2" writes v2 to the marker, so the next call
      // takes the equal-version branch.
      if (bashAlive) {
        if (installedVersion.isEmpty()) {
          writeText(markerFile, assetVersion + "\n");
        }
        logger.log("termux: 已有用户环境（" + (installedVersion.isEmpty() ? "unknown" : installedVersion)
            + "），保留用户已装包，不重新解包 " + assetVersion);
        ensureSecondStage(nativeDir, rootfs, filesDir, logger);
        return usr;
      }
      logger.log("termux: 发现不完整的用户环境，重新解包");
      // Reached when rootfs exists, versions differ and bash is gone; both markers go with the
      // tree, so the fresh unpack below also reruns the second stage.
      deleteTree(rootfs);
    }
    final File parent = termuxDir(filesDir);
    if (!parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create " + parent);
    }
    // Extraction goes into a timestamped sibling, so rootfs appears only after every step
    // succeeded; deleteTree clears any leftover of the same name.
    final File tmp = new File(parent, "rootfs.tmp-" + System.currentTimeMillis());
    deleteTree(tmp);
    if (!tmp.mkdirs()) {
      throw new IOException("cannot create " + tmp);
    }
    final long start = System.currentTimeMillis();
    try {
      // 解到 tmp/data/data/com.termux/files/usr/
      final File tmpUsr = new File(tmp, TERMUX_PREFIX_PATH);
      // Entries land under tmp/data/data/com.termux/files/usr, which proot later shows as
      // /data/data/com.termux/files/usr.
      final int total = unzip(context, tmpUsr, readExecutableList(context));
      createSymlinks(tmpUsr, logger);
      // 预建 apt 缓存目录和 Termux HOME
      mkdirs(new File(tmp, "data/data/com.termux/cache/apt/archives/partial"), true);
      mkdirs(new File(tmp, TERMUX_HOME_PATH), true);
      // The marker is written inside tmp before the rename, so it arrives together with the tree.
      writeText(new File(tmp, ".installed"), assetVersion + "\n");
      // Any remaining rootfs must be gone before renameTo can move tmp onto that name.
      if (rootfs.exists() && !deleteTree(rootfs)) {
        throw new IOException("cannot remove " + rootfs);
      }
      if (!tmp.renameTo(rootfs)) {
        throw new IOException("cannot install " + rootfs);
      }
      logger.log("termux: bootstrap " + assetVersion + " 解包完成（" + total + " 个文件，"
          + (System.currentTimeMillis() - start) + " ms）");
      // Runs only after a fresh unpack, so a kept environment keeps its own sources.list; it never
      // throws, so a mirror problem cannot undo the install.
      configureMirror(rootfs, logger);
    } catch (IOException e) {
      // Any I/O failure in extraction, marker writing or rename discards the temporary tree and
      // rethrows.
      deleteTree(tmp);
      throw e;
    }
    ensureSecondStage(nativeDir, rootfs, filesDir, logger);
    return usr;
  }

  /**
   * Pins apt to one mirror: the first MAIN= line of the bundled mirror entry replaces
   * etc/apt/sources.list with a single deb line. Every failure is logged and leaves the default
   * sources in place.
   */
  private static void configureMirror(final File rootfs, final Logger logger) {
    final File usr = new File(rootfs, TERMUX_PREFIX_PATH);
    final File mirror = new File(usr, "etc/termux/mirrors/chinese_mainland/" + MIRROR_FILE);
    if (!mirror.isFile()) {
      logger.log("termux: 缺少镜像条目 " + MIRROR_FILE + "，保持 bootstrap 默认源");
      return;
    }
    String main = null;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(mirror), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.startsWith("MAIN=")) {
          main = line.substring("MAIN=".length()).trim();
          if (main.length() >= 2 && main.startsWith("\"") && main.endsWith("\"")) {
            main = main.substring(1, main.length() - 1);
          }
          break;
        }
      }
    } catch (IOException e) {
      logger.log("termux: 读镜像条目失败 " + e);
      return;
    }
    if (main == null || !main.startsWith("https://")) {
      logger.log("termux: 镜像条目没有可用的 MAIN，保持默认源");
      return;
    }
    try {
      final File sources = new File(usr, "etc/apt/sources.list");
      writeText(sources, "deb " + main + " stable main\n");
      logger.log("termux: pkg 源固定为 " + main);
    } catch (IOException e) {
      logger.log("termux: 写 sources.list 失败 " + e);
    }
  }

  /**
   * Runs the second stage at most once per rootfs: any result, including skip 0, timeout 124 or
   * launch failure 125, is written to .second-stage and suppresses later runs; only a failed
   * marker write lets it run again.
   */
  private static void ensureSecondStage(final File nativeDir, final File rootfs,
      final File filesDir, final Logger logger) {
    final File marker = new File(rootfs, ".second-stage");
    if (marker.isFile()) {
      return;
    }
    int exit = runSecondStage(nativeDir, rootfs, filesDir, logger);
    try {
      writeText(marker, exit + "\n");
    } catch (IOException e) {
      logger.log("termux: 写 second-stage marker 失败 " + e);
    }
  }

  /** 读小资产文本 */
  private static String readAssetText(final Context context, final String name) throws IOException {
    // The whole asset is read into memory, so this suits only small text assets.
    try (InputStream in = context.getAssets().open(name)) {
      return new String(readAll(in), StandardCharsets.UTF_8);
    }
  }

  /** 读可执行文件清单。读取失败时按"全部不可执行"，不阻塞启动 */
  private static Set<String> readExecutableList(final Context context) {
    // An empty set, from a read failure or an empty asset, makes every extracted file 0600.
    final Set<String> result = new HashSet<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        context.getAssets().open(ASSET_EXECUTABLES), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (!line.isEmpty()) {
          result.add(line);
        }
      }
    } catch (IOException e) {
      Log.w(TAG, "termux: 读可执行清单失败（全部按不可执行处理）", e);
    }
    return result;
  }

  /**
   * One size serves both the stream buffer and the copy buffer.
   */
  private static final int UNZIP_BUFFER = 128 * 1024;

  /** 解 bootstrap zip 到 prefix 目录，返回解出的文件数 */
  private static int unzip(final Context context, final File prefix, final Set<String> executables)
      throws IOException {
    if (!prefix.isDirectory() && !prefix.mkdirs()) {
      throw new IOException("cannot create " + prefix);
    }
    int count = 0;
    final byte[] buffer = new byte[UNZIP_BUFFER];
    try (ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(
        context.getAssets().open(ASSET_ZIP), UNZIP_BUFFER))) {
      ZipEntry entry;
      while ((entry = zipStream.getNextEntry()) != null) {
        final String name = entry.getName();
        if (name.isEmpty()) {
          continue;
        }
        // 拒绝绝对路径和含 ".." 的 entry 名
        if (name.startsWith("/") || containsParent(name)) {
          throw new IOException("bootstrap 里有非法路径：" + name);
        }
        final File out = new File(prefix, name);
        // Directory entries become 0700 directories and are not counted in the result.
        if (entry.isDirectory()) {
          mkdirs(out, true);
          continue;
        }
        mkdirs(out.getParentFile(), true);
        try (OutputStream fileStream = new FileOutputStream(out)) {
          int n;
          // ZipInputStream.read returns -1 at the end of the current entry, so this copies exactly
          // one entry.
          while ((n = zipStream.read(buffer)) > 0) {
            fileStream.write(buffer, 0, n);
          }
        }
        // Example: a listed "bin/bash" gets 0700 and an unlisted "etc/profile" gets 0600.
        chmod(out, executables.contains(name) ? 0700 : 0600);
        count++;
      }
    }
    return count;
  }

  private static boolean containsParent(final String path) {
    for (final String part : path.split("/")) {
      if (part.equals("..")) {
        return true;
      }
    }
    return false;
  }

  /**
   * SYMLINKS.txt 里每行的分隔符，记录格式：
   * <pre>target←linkpath</pre>
   */
  private static final String SYMLINKS_ARROW = "←";

  /**
   * Creates each link listed in the extracted SYMLINKS.txt under prefix; bad lines are skipped and
   * failures only counted, so the method never throws and extraction continues.
   */
  private static void createSymlinks(final File prefix, final Logger logger) {
    final File listFile = new File(prefix, "SYMLINKS.txt");
    if (!listFile.isFile()) {
      logger.log("termux: 没有 SYMLINKS.txt，跳过符号链接");
      return;
    }
    int created = 0;
    int failed = 0;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        Files.newInputStream(listFile.toPath()), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // The arrow is a single UTF-16 char, so idx + 1 starts the link path; idx <= 0 skips lines
        // with no arrow or an empty target.
        final int idx = line.indexOf(SYMLINKS_ARROW.charAt(0));
        if (idx <= 0) {
          continue;
        }
        final String target = line.substring(0, idx);
        final String linkPath = line.substring(idx + 1);
        // 防止 bootstrap 里塞入绝对路径或越权相对路径
        if (linkPath.startsWith("/") || linkPath.contains("..")) {
          continue;
        }
        // 只接受相对 target 或 Termux 前缀下的绝对 target
        if (target.startsWith("/") && !target.startsWith("/data/data/com.termux/files/")) {
          continue;
        }
        // 去掉 link 路径开头的 "./"
        final String normalizedLinkPath =
            linkPath.startsWith("./") ? linkPath.substring(2) : linkPath;
        final File link = new File(prefix, normalizedLinkPath);
        mkdirs(link.getParentFile(), true);
        try {
          if (link.exists()) {
            // An existing name at the path is deleted first, because symlink fails on an existing
            // name.
            Files.delete(link.toPath());
          }
          Os.symlink(target, link.getAbsolutePath());
          created++;
        } catch (Exception e) {
          failed++;
          // Only the first three failures are logged in detail; the rest only raise the count.
          if (failed <= 3) {
            Log.w(TAG, "termux: cannot symlink " + normalizedLinkPath + " -> " + target, e);
          }
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "termux: read SYMLINKS.txt failed", e);
    }
    logger.log("termux: 符号链接 " + created + " 个"
        + (failed == 0 ? "" : "，失败 " + failed));
  }

  /**
   * Restricted mode also chmods directories that already existed; a null parent is ignored.
   */
  private static void mkdirs(final File dir, final boolean restricted) throws IOException {
    if (dir == null) {
      return;
    }
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cannot create " + dir);
    }
    if (restricted) {
      chmod(dir, 0700);
    }
  }

  /**
   * Failures are logged and swallowed, so permissions are best-effort and never abort extraction.
   */
  private static void chmod(final File file, final int mode) {
    try {
      Os.chmod(file.getAbsolutePath(), mode);
    } catch (Exception e) {
      Log.w(TAG, "termux: chmod failed " + file + " " + mode, e);
    }
  }

  /**
   * 第二阶段：在 proot 里用 bash 执行 termux-bootstrap-second-stage.sh。
   * 失败不阻断启动。
   *
   * @return 退出码；跳过时为 0，超时为 124，启动失败为 125
   */
  private static int runSecondStage(final File nativeDir, final File rootfs,
      final File filesDir, final Logger logger) {
    final File script = new File(rootfs,
        TERMUX_PREFIX_PATH + "/etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh");
    final File bash = new File(rootfs, TERMUX_PREFIX_PATH + "/bin/bash");
    final File proot = new File(nativeDir, "usr/bin/proot");
    final File loader = new File(nativeDir, "usr/libexec/proot/loader");
    if (!script.isFile()) {
      logger.log("termux: 没有 second-stage 脚本，跳过");
      return 0;
    }
    if (!proot.isFile() || !loader.isFile() || !bash.isFile()) {
      logger.log("termux: 缺 proot/loader/bash，跳过 second stage");
      return 0;
    }
    final List<String> cmd = new ArrayList<>();
    cmd.add(proot.getAbsolutePath());
    cmd.add("--kill-on-exit");
    cmd.add("-r");
    cmd.add(rootfs.getAbsolutePath());
    // Host directories are bind-mounted at the same path only where they exist on this device.
    for (final String mount : new String[]{"/system", "/dev", "/proc", "/sys", "/apex", "/vendor", "/product", "/odm"}) {
      if (new File(mount).isDirectory()) {
        cmd.add("-b");
        cmd.add(mount + ":" + mount);
      }
    }
    final File ldConfig = new File("/linkerconfig/ld.config.txt");
    if (ldConfig.isFile()) {
      cmd.add("-b");
      cmd.add(ldConfig.getAbsolutePath() + ":" + ldConfig.getAbsolutePath());
    }
    // The host's filesDir/home is mounted over the guest HOME, so its files live outside rootfs;
    // the mkdirs result is ignored.
    final File homeDir = new File(filesDir, "home");
    homeDir.mkdirs();
    cmd.add("-b");
    cmd.add(homeDir.getAbsolutePath() + ":/" + TERMUX_HOME_PATH);
    cmd.add("-w");
    cmd.add("/");
    // proot and the root get host paths; the shell and script are named by guest paths under the
    // new root.
    cmd.add("/" + TERMUX_PREFIX_PATH + "/bin/bash");
    cmd.add("/" + TERMUX_PREFIX_PATH
        + "/etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh");
    final ProcessBuilder builder = new ProcessBuilder(cmd);
    // The child would otherwise inherit these loader variables from the app process.
    builder.environment().remove("LD_PRELOAD");
    builder.environment().remove("LD_LIBRARY_PATH");
    builder.environment().put("PROOT_LOADER", loader.getAbsolutePath());
    // PROOT_TMP_DIR is a host path, while TMPDIR below is a guest path.
    builder.environment().put("PROOT_TMP_DIR", new File(filesDir, "tmp").getAbsolutePath());
    builder.environment().put("PATH", "/" + TERMUX_PREFIX_PATH + "/bin:/system/bin");
    builder.environment().put("PREFIX", "/" + TERMUX_PREFIX_PATH);
    builder.environment().put("HOME", "/" + TERMUX_HOME_PATH);
    builder.environment().put("TMPDIR", "/" + TERMUX_PREFIX_PATH + "/tmp");
    builder.environment().put("LANG", "en_US.UTF-8");
    builder.redirectErrorStream(true);
    final File logFile = new File(filesDir, "termux-second-stage.log");
    // Output and errors are merged and appended, so the log accumulates across runs.
    builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
    try {
      final Process process = builder.start();
      // waitFor returns false on timeout rather than throwing.
      final boolean exited = process.waitFor(SECOND_STAGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      if (!exited) {
        process.destroyForcibly();
        logger.log("termux: second stage 超时（" + SECOND_STAGE_TIMEOUT_SECONDS + "s），已放弃");
        return 124;
      }
      final int exit = process.exitValue();
      logger.log("termux: second stage 结束，退出码 " + exit + "（输出见 " + logFile.getName() + "）");
      return exit;
    } catch (Throwable t) {
      logger.log("termux: second stage 启动失败 " + t);
      return 125;
    }
  }

  /** InputStream 全部读进 byte[] */
  private static byte[] readAll(final InputStream in) throws IOException {
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      stream.write(buffer, 0, n);
    }
    return stream.toByteArray();
  }

  /**
   * Returns trimmed UTF-8 content, or "" for a missing, non-regular or unreadable file.
   */
  static String readText(final File file) {
    if (!file.isFile()) {
      return "";
    }
    try {
      return new String(Files.readAllBytes(file.toPath()),
          StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      return "";
    }
  }

  private static void writeText(final File file, final String text) throws IOException {
    // Opening with append false truncates, so the file holds exactly text afterwards.
    try (FileOutputStream stream = new FileOutputStream(file, false)) {
      stream.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Deletes depth-first and returns only the outcome of deleting file itself: true for null or
   * absent input, while a child that fails to delete makes the parent's delete fail.
   */
  static boolean deleteTree(final File file) {
    // A symlink is removed itself: a dangling one does not exist(), and a folder's is not followed.
    final boolean link = file != null && Files.isSymbolicLink(file.toPath());
    if (file == null || !file.exists() && !link) {
      return true;
    }
    final File[] children = link ? null : file.listFiles();
    if (children != null) {
      for (final File child : children) {
        deleteTree(child);
      }
    }
    return file.delete();
  }

  /** 记录一行状态 */
  interface Logger {
    void log(String message);
  }
}

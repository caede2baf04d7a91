// The app's start outside a phone: boots MainActivity under Robolectric through its real lifecycle,
// then reads commands from standard input, one a line, playing the page's part (plugin calls, with
// what they resolve, reject or emit) and the system's part (services, prompts, settings, broadcasts,
// DNS-SD, the network). Run it with main(); type "help" for the commands.
package com.fendeto.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String EOF = "\u0000eof";
    private static final String HELP = String.join("\n",
            "  Plugin.method [json]            a page call, e.g. LocalRuntime.getStatus",
            "  grant | deny                    answer the app's permission prompt (one coming within 5 s too)",
            "  setting global|secure|system NAME VALUE",
            "  nsd pairing PORT CODE | nsd connect PORT  announce a wireless-debugging service on 127.0.0.1",
            "  network ADDRESS/PREFIX DOMAINS|- DNS...  the active network (Wi-Fi)",
            "  broadcast ACTION [KEY=VALUE...] a broadcast to the app",
            "  remote code NAME [expired|unknown] | remote delete ID | remote revoke ID",
            "  file PATH                       a file under the app's files/",
            "  downloads | clipboard           the phone's Downloads, its clipboard",
            "  wait SECONDS | help | quit");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        RemoteServer remote = RemoteServer.start();
        ReportReceiver reports = ReportReceiver.start();
        reports.printer = System.out::println;
        AppSession session = new AppSession();
        session.printer = System.out::println;
        System.out.println("app started: plugins " + session.activity.getBridge().getPluginNames());
        System.out.println("remote server stand-in: " + remote.url());
        System.out.println("install reports to https://reports.example go to a receiver stand-in on this machine");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        List<AppSession.Answer> pending = new ArrayList<>();
        List<AppSession.Answer> backups = new ArrayList<>();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            session.pump();
            showPrompt(session);
            for (Intent opened; (opened = session.nextStartedActivity()) != null; ) {
                // A permission prompt shows as the system's own activity; the prompt line tells of it.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction())) continue;
                System.out.println("system: opened " + opened.getAction() + (opened.getData() == null ? "" : " " + opened.getData()));
            }
            if (line == null || line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.equals(EOF) || line.trim().equals("quit")) break;
            try {
                ShadowActivity.PermissionsRequest before = session.waitingPrompt();
                AppSession.Answer answer = command(session, remote, line.trim());
                if (answer != null) {
                    pending.add(answer);
                    if (line.trim().startsWith("LocalRuntime.backupExport")) backups.add(answer);
                    // Like a user watching the page, the next line waits for the answer and a server start in progress
                    // (up to 60 s), unless the call shows a prompt that waits for the user.
                    session.waitFor(() -> answer.isDone() && !session.serverStarting()
                            || session.waitingPrompt() != null && session.waitingPrompt() != before, 60_000);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        // What is still on its way: the answers, and the result event of each backup that started.
        session.waitFor(() -> pending.stream().allMatch(AppSession.Answer::isDone)
                && backups.stream().filter(backup -> backup.data != null).count()
                <= session.events.stream().filter(event -> event.startsWith("event LocalRuntime.backupResult ")).count(), 60_000);
        session.printer = line -> {};
        session.shutdown();
        remote.stop();
        reports.stop();
    }

    private static AppSession.Answer command(AppSession session, RemoteServer remote, String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "help":
                System.out.println(HELP);
                return null;
            case "grant":
            case "deny":
                boolean grant = words[0].equals("grant");
                // A prompt that the app shows a moment later (after a call just typed) is answered when it comes.
                ShadowActivity.PermissionsRequest[] prompt = new ShadowActivity.PermissionsRequest[1];
                session.waitFor(() -> {
                    showPrompt(session);
                    return (prompt[0] = session.waitingPrompt()) != null;
                }, 5_000);
                if (prompt[0] == null) {
                    System.out.println("no prompt is waiting");
                    return null;
                }
                // Told before the answer, which the app acts on at once.
                System.out.println((grant ? "granted " : "denied ")
                        + Arrays.toString(prompt[0].requestedPermissions));
                session.answerPermissions(grant);
                return null;
            case "setting":
                String name = words[2], value = words[3];
                if (words[1].equals("global")) Settings.Global.putString(session.app.getContentResolver(), name, value);
                else if (words[1].equals("secure")) Settings.Secure.putString(session.app.getContentResolver(), name, value);
                else Settings.System.putString(session.app.getContentResolver(), name, value);
                System.out.println("system: " + words[1] + " " + name + " = " + value);
                return null;
            case "nsd":
                boolean pairing = words[1].equals("pairing");
                if (pairing && words.length < 4) throw new IllegalArgumentException("nsd pairing PORT CODE");
                session.announce(pairing ? "_adb-tls-pairing._tcp" : "_adb-tls-connect._tcp",
                        Integer.parseInt(words[2]), pairing ? words[3] : null);
                System.out.println("system: announced " + words[1] + " service on 127.0.0.1:" + words[2]
                        + (pairing ? ", pairing code " + words[3] : ""));
                return null;
            case "network":
                session.setNetwork(words[1], words[2].equals("-") ? null : words[2], Arrays.copyOfRange(words, 3, words.length));
                System.out.println("system: Wi-Fi " + words[1] + ", DNS " + Arrays.toString(Arrays.copyOfRange(words, 3, words.length)));
                return null;
            case "broadcast":
                Intent intent = new Intent(words[1]).setPackage(session.app.getPackageName());
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    intent.putExtra(pair[0], pair[1]);
                }
                session.app.sendBroadcast(intent);
                session.pump();
                System.out.println("system: delivered " + words[1]);
                return null;
            case "remote":
                if (words[1].equals("code")) System.out.println(remote.code(words[2], words.length > 3 ? words[3] : ""));
                else if (words[1].equals("delete")) remote.delete(Integer.parseInt(words[2]));
                else remote.revoke(Integer.parseInt(words[2]));
                return null;
            case "file":
                File file = new File(session.app.getFilesDir(), words[1]);
                System.out.println(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        : "no file " + file);
                return null;
            case "downloads":
                File[] saved = session.downloads.listFiles();
                if (saved != null) for (File each : saved) System.out.println(each + " " + each.length() + " bytes");
                return null;
            case "clipboard":
                ClipboardManager clipboard = session.app.getSystemService(ClipboardManager.class);
                System.out.println(clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : "(empty)");
                return null;
            case "wait":
                session.waitFor(() -> false, (long) (Double.parseDouble(words[1]) * 1000));
                return null;
            default:
                int dot = words[0].indexOf('.');
                if (dot < 0) throw new IllegalArgumentException("unknown command " + words[0] + " (try help)");
                String json = line.substring(words[0].length()).trim();
                return session.call(words[0].substring(0, dot), words[0].substring(dot + 1), json.isEmpty() ? "{}" : json);
        }
    }

    private static void showPrompt(AppSession session) {
        ShadowActivity.PermissionsRequest request = shadowOf(session.activity).getLastRequestedPermission();
        if (request != null && request != lastShown) {
            System.out.println("system: the app asks for " + Arrays.toString(request.requestedPermissions) + " (grant or deny)");
        }
        lastShown = request;
    }

    private static ShadowActivity.PermissionsRequest lastShown;
}

// The system's and the page's part for the app under Robolectric, shared by the console and the tests:
// boots MainActivity through its real lifecycle, sends page calls through the bridge, starts and stops
// the services the app asks for, answers permission prompts, announces DNS-SD services, sets the
// network's DNS, and keeps the main looper running while answers come later.
package com.fendeto.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.fendeto.app.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AppSession {
    /** What a page call resolved (data) or rejected (error, code) with. */
    public static final class Answer {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile JSObject data;
        public volatile String error;
        public volatile String code;

        public boolean isDone() {
            return done.getCount() == 0;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every event a plugin emitted, as "event Plugin.name {data}". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile Consumer<String> printer = line -> {};
    public final File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    /** DNS-SD services announced so far, by name; which of them each discovery has found; the resolutions answered. */
    private final Map<String, NsdServiceInfo> announced = new LinkedHashMap<>();
    private final Map<NsdManager.DiscoveryListener, Set<String>> foundBy = new HashMap<>();
    private final Set<NsdManager.ResolveListener> resolvedFor = new HashSet<>();
    private int startId;

    public AppSession() {
        DownloadsProvider.folder = downloads;
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getBridge().setEventListener((plugin, event, data) -> {
            String line = "event " + plugin + "." + event + " " + data;
            events.add(line);
            printer.accept(line);
        });
        pump();
    }

    /** A page call; the answer comes later, printed as it arrives. */
    public Answer call(String plugin, String method, String json) throws Exception {
        Answer answer = new Answer();
        String label = plugin + "." + method;
        activity.getBridge().call(plugin, method, new JSONObject(json), new PluginCall.Callback() {
            @Override
            public void resolved(JSObject data) {
                answer.data = data;
                answer.done.countDown();
                printer.accept(label + " resolved " + data);
            }

            @Override
            public void rejected(String message, String code, Exception error) {
                answer.error = message;
                answer.code = code;
                answer.done.countDown();
                printer.accept(label + " rejected " + message + (code == null ? "" : " [" + code + "]"));
            }
        });
        return answer;
    }

    /** A page call, waited for up to a minute while the app runs. */
    public Answer await(String plugin, String method, String json) throws Exception {
        Answer answer = call(plugin, method, json);
        waitFor(answer::isDone, 60_000);
        return answer;
    }

    /** Keeps the app running until the condition holds or the time is up. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump();
            Thread.sleep(10);
        }
        // What the app asked for just before the condition came true.
        pump();
        return true;
    }

    /** Runs what the main thread has queued, then stops and starts the services the app asked for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        tellAnnounced();
        ShadowApplication system = shadowOf(app);
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class) Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public boolean serviceRunning(String className) {
        return services.containsKey(className);
    }

    /** Answers the app's latest permission prompt, as the system's prompt activity does; returns the permissions it asked for, or null if none waits. */
    public String[] answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = waitingPrompt();
        if (request == null) return null;
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        answered = request;
        String[] permissions = request.requestedPermissions;
        if (grant) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        pump();
        return permissions;
    }

    /** The app's permission prompt that waits for the user's answer, or null. */
    public ShadowActivity.PermissionsRequest waitingPrompt() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        return request != answered && shadow.peekNextStartedActivityForResult() != null ? request : null;
    }

    /** The next activity the app asked the system to open, or null. */
    public Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Announces a DNS-SD service on this phone at 127.0.0.1:port, as wireless debugging does. A pairing
     * service shows its code, which the adb stand-in pairs with (kept in its state folder for the port).
     * The service stays announced: discoveries that start later find it too, and the ones running now
     * find it again.
     */
    public void announce(String serviceType, int port, String pairingCode) throws IOException {
        File state = new File(app.getFilesDir(), "data/home/.android/stand-in");
        state.mkdirs();
        boolean pairing = serviceType.contains("pairing");
        Files.write(new File(state, (pairing ? "pairing-" : "connect-") + port).toPath(),
                String.valueOf(pairingCode).getBytes(StandardCharsets.UTF_8));
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("adb-stand-in-" + port);
        resolved.setServiceType(serviceType);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        announced.put(resolved.getServiceName(), resolved);
        for (Set<String> found : foundBy.values()) found.remove(resolved.getServiceName());
        pump();
    }

    /** Tells each discovery of a type about the announced services it hasn't found yet, and resolves what the app asks to. */
    private void tellAnnounced() {
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        try {
            for (NsdServiceInfo service : announced.values()) {
                List<NsdManager.DiscoveryListener> discoveries = nsd.getDiscoveryListeners(service.getServiceType());
                for (NsdManager.DiscoveryListener listener : discoveries == null ? List.<NsdManager.DiscoveryListener>of() : discoveries) {
                    if (!foundBy.computeIfAbsent(listener, key -> new HashSet<>()).add(service.getServiceName())) continue;
                    NsdServiceInfo found = new NsdServiceInfo();
                    found.setServiceName(service.getServiceName());
                    found.setServiceType(service.getServiceType());
                    listener.onServiceFound(found);
                }
                List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(service);
                for (NsdManager.ResolveListener listener : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
                    if (resolvedFor.add(listener)) listener.onServiceResolved(service);
                }
            }
        } catch (ConcurrentModificationException e) {
            // The app's worker is starting a discovery just now: the next pump tells it.
        }
    }

    /** Puts the active network on Wi-Fi with this address (e.g. 192.168.1.23/24), DNS servers and search domains, and tells the app's callbacks. */
    public void setNetwork(String address, String domains, String... servers) throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        properties.addLinkAddress(new LinkAddress(address));
        for (String server : servers) properties.addDnsServer(InetAddress.getByName(server));
        properties.setDomains(domains);
        shadowOf(connectivity).setLinkProperties(network, properties);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(network, properties);
        }
    }

    /** Stops what the app runs (daemon, runtime, service), closes the activity, and resets the app's process-wide state. */
    public void shutdown() throws Exception {
        await("LocalRuntime", "stopServer", "{}");
        pump();
        for (ServiceController<?> service : services.values()) service.destroy();
        services.clear();
        controller.pause().stop().destroy();
        // A new test is a new app process: the statics that the app keeps for its process start over.
        reset("com.fendeto.app.server.AdbController", "instance", null);
        reset("com.fendeto.app.server.AdbController", "state", "off");
        reset("com.fendeto.app.server.ServerRuntimeService", "bootstrapCode", null);
        reset("com.fendeto.app.server.ServerRuntimeService", "daemonState", "unconfigured");
        reset("com.fendeto.app.server.ServerRuntimeService", "daemonComputerId", 0);
        reset("com.fendeto.app.server.LocalRuntimePlugin", "lastComputerName", null);
        reset("com.fendeto.app.server.LocalRuntimePlugin", "lastLink", null);
        reset("com.fendeto.app.server.LocalRuntimePlugin", "lastLinkDetail", null);
    }

    private static void reset(String className, String fieldName, Object value) throws Exception {
        field(className, fieldName).set(null, value);
    }

    private static Field field(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    /** Whether the app's server is starting (installing the runtime, unpacking Termux), which the page shows until it ends. */
    public boolean serverStarting() {
        try {
            return "starting".equals(field("com.fendeto.app.server.ServerRuntimeService", "state").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

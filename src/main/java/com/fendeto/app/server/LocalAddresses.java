/*
 * Collects the phone's local IPv4 addresses and turns each into an http URL on port 9630, labelled
 * by link type. list gathers Candidate snapshots from two sources: first the networks
 * ConnectivityManager reports, then up interfaces it did not report whose names look like hotspot
 * or USB tethering. from merges these into one Address per host and sorts by type. primary takes
 * the first result, and InstallReporter uses it only to check whether any address exists.
 */
package com.fendeto.app.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Active local IPv4 addresses of the server, classified by link type for
 * display order and labels. Cellular-only networks are skipped.
 */
public final class LocalAddresses {
    public static final String WIFI = "wifi";
    public static final String ETHERNET = "ethernet";
    public static final String USB = "usb";
    public static final String HOTSPOT = "hotspot";
    public static final String VPN = "vpn";
    public static final String UNKNOWN = "unknown";

    /**
     * Sort priority: a lower index sorts first, and any type missing from this list sorts after
     * all of them.
     */
    private static final List<String> ORDER =
        Arrays.asList(ETHERNET, WIFI, USB, HOTSPOT, VPN, UNKNOWN);

    /** One active local address with its type. */
    public static final class Address {
        public final String url;
        public final String type;

        /**
         * Every address uses the same fixed port; only the host varies.
         */
        Address(String host, String type) {
            this.url = "http://" + host + ":9630";
            this.type = type;
        }
    }

    /** Snapshot of one network or interface with its addresses. */
    static final class Candidate {
        /**
         * Transport flags are filled only for ConnectivityManager networks. Scanned interfaces
         * carry just a name and fallbackType. A non-null fallbackType means the type was decided
         * by name and the transport flags are ignored.
         */
        boolean cellular;
        boolean wifi;
        boolean ethernet;
        boolean usb;
        boolean vpn;
        final String interfaceName;
        final List<InetAddress> addresses = new ArrayList<>();
        String fallbackType;

        Candidate(String interfaceName) {
            this.interfaceName = interfaceName;
        }
    }

    private LocalAddresses() {
    }

    /** All active non-loopback non-link-local IPv4 addresses sorted by ORDER. */
    public static List<Address> list(Context context) {
        // ConnectivityManager networks are added before scanned interfaces, so their
        // classification wins when both yield the same host.
        List<Candidate> candidates = new ArrayList<>();
        // Interfaces already reported by ConnectivityManager are not scanned again below.
        Set<String> covered = new HashSet<>();
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                LinkProperties properties = manager.getLinkProperties(network);
                // A network missing capabilities or link properties is skipped and its interface
                // is not marked covered, so the scan below can still pick it up if its name
                // matches.
                if (caps == null || properties == null) {
                    continue;
                }
                String interfaceName = properties.getInterfaceName();
                Candidate candidate = new Candidate(interfaceName);
                candidate.cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                candidate.wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                candidate.ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                candidate.usb = caps.hasTransport(NetworkCapabilities.TRANSPORT_USB);
                candidate.vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                    // Every address is kept here, including IPv6; hostOf filters them later.
                    candidate.addresses.add(linkAddress.getAddress());
                }
                if (interfaceName != null) {
                    covered.add(interfaceName);
                }
                candidates.add(candidate);
            }
        }
        // Hotspot and USB tethering interfaces not reported as networks are found
        // by scanning the interfaces directly.
        try {
            for (NetworkInterface networkInterface :
                Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String interfaceName = networkInterface.getName();
                if (networkInterface.isLoopback()
                    || !networkInterface.isUp()
                    || covered.contains(interfaceName)) {
                    continue;
                }
                String fallbackType = fallbackType(interfaceName);
                // Only hotspot- or USB-named interfaces are kept, e.g. an unreported "wlan0" is
                // skipped, while "rndis0" becomes USB.
                if (fallbackType == null) {
                    continue;
                }
                Candidate candidate = new Candidate(interfaceName);
                candidate.fallbackType = fallbackType;
                for (InetAddress address
                    : Collections.list(networkInterface.getInetAddresses())) {
                    candidate.addresses.add(address);
                }
                candidates.add(candidate);
            }
        } catch (Exception ignored) {
            // Failing to enumerate interfaces only loses fallback addresses.
        }
        return from(candidates);
    }

    /** First address in sorted order, or null if there is none. */
    public static String primary(Context context) {
        // For example, with both Ethernet and Wi-Fi addresses present, the Ethernet URL is
        // returned.
        List<Address> addresses = list(context);
        return addresses.isEmpty() ? null : addresses.get(0).url;
    }

    /** Builds the sorted, de-duplicated address list from the candidates. */
    static List<Address> from(List<Candidate> candidates) {
        // The first candidate that yields a host decides its type.
        Map<String, String> byHost = new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            // Scanned candidates never have the cellular flag set, so this only drops
            // ConnectivityManager networks that are purely cellular.
            if (candidate.fallbackType == null && isCellularOnly(candidate)) {
                continue;
            }
            String type = candidate.fallbackType != null
                ? candidate.fallbackType : classify(candidate);
            for (InetAddress address : candidate.addresses) {
                String host = hostOf(address);
                if (host != null) {
                    // putIfAbsent keeps the first type seen for a host, and LinkedHashMap keeps
                    // discovery order for the sort below.
                    byHost.putIfAbsent(host, type);
                }
            }
        }
        List<Address> addresses = new ArrayList<>();
        for (Map.Entry<String, String> entry : byHost.entrySet()) {
            addresses.add(new Address(entry.getKey(), entry.getValue()));
        }
        // List.sort is stable, so addresses of the same type stay in discovery order.
        addresses.sort(Comparator.comparingInt(address -> {
            int index = ORDER.indexOf(address.type);
            return index < 0 ? ORDER.size() : index;
        }));
        return addresses;
    }

    /** True when the network has cellular transport and no other allowed transport. */
    private static boolean isCellularOnly(Candidate candidate) {
        if (!candidate.cellular) {
            return false;
        }
        // For example cellular plus VPN is kept and classified as VPN, while cellular alone is
        // dropped.
        return !candidate.wifi && !candidate.ethernet && !candidate.vpn && !candidate.usb;
    }

    /**
     * VPN outranks the physical transport it wraps; Wi-Fi and Ethernet on a
     * hotspot-named interface count as hotspot.
     */
    private static String classify(Candidate candidate) {
        // For example a Wi-Fi network on "swlan0" becomes HOTSPOT and one on "wlan0" becomes WIFI.
        if (candidate.vpn) return VPN;
        if (candidate.wifi) {
            return isHotspotInterface(candidate.interfaceName) ? HOTSPOT : WIFI;
        }
        if (candidate.ethernet) {
            return isHotspotInterface(candidate.interfaceName) ? HOTSPOT : ETHERNET;
        }
        if (candidate.usb) return USB;
        return UNKNOWN;
    }

    private static boolean isHotspotInterface(String interfaceName) {
        return interfaceName != null
            && (interfaceName.startsWith("ap") || interfaceName.startsWith("swlan"));
    }

    private static boolean isUsbInterface(String interfaceName) {
        return interfaceName != null
            && (interfaceName.startsWith("rndis") || interfaceName.startsWith("usb"));
    }

    /** Type of a scanned interface by its name, or null for other interfaces. */
    private static String fallbackType(String interfaceName) {
        // A null name matches neither prefix test, so it yields null.
        if (isHotspotInterface(interfaceName)) {
            return HOTSPOT;
        }
        if (isUsbInterface(interfaceName)) {
            return USB;
        }
        return null;
    }

    /** IPv4 literal of the address; loopback and link-local addresses are excluded. */
    private static String hostOf(InetAddress address) {
        // IPv6 addresses are dropped, so only IPv4 hosts reach the list.
        if (!(address instanceof Inet4Address)) {
            return null;
        }
        if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
            return null;
        }
        return address.getHostAddress();
    }
}

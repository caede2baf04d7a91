// Stand-in for the install-report endpoint that InstallReporter names (https://reports.example): a small
// HTTP receiver on a free loopback port that keeps each record that arrives. The JVM's requests for
// https://reports.example go to it (a URL handler for https, set once per JVM); any other HTTPS host
// fails as it does on this machine, which has no network.
package com.fendeto.console;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ReportReceiver {
    /** Where the https handler finds the receiver that runs now; a property, as the handler outlives the test's class loader. */
    private static final String PORT_PROPERTY = "fendeto.reports.port";
    private static final String HOST = "reports.example";

    /** Every record that arrived, as "PATH BODY", in order. */
    public final List<String> records = new CopyOnWriteArrayList<>();
    public volatile Consumer<String> printer = line -> {};
    private final HttpServer http;

    private ReportReceiver(HttpServer http) {
        this.http = http;
    }

    /** Starts on a free loopback port and points https://reports.example at it. */
    public static ReportReceiver start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ReportReceiver receiver = new ReportReceiver(http);
        http.createContext("/", exchange -> {
            String record = exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            receiver.records.add(record);
            receiver.printer.accept("report: " + record);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(http.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (!HOST.equals(url.getHost())) throw new UnknownHostException(url.getHost());
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // An earlier receiver in this JVM set the handler; it reads the port that this one wrote.
        }
        return receiver;
    }

    public void stop() {
        http.stop(0);
    }
}

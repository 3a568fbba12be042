// Stand-in for the app store's app-details web page (the real one can't be
// reached): a local JDK HttpServer on the loopback interface. Versions are
// set with publish(); GET /store/apps/details?id=P answers an HTML page with
//   <div><div>Updated</div><span>DATE</span></div>
//   <div><div>Current Version</div><span>VERSION</span></div>
// (the app finds the label div and reads the first span of its parent).
// An unpublished package gets 404.
//
// Point the app at it with the system property
//   store.details.url = server.baseUrl() + "store/apps/details?id="
package com.lorsaria.maxbatteryoptimizer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StoreServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();
    private HttpServer server;
    private ExecutorService executor;

    private StoreServer() {
    }

    /** Starts an empty store; port 0 picks a free port. */
    public static StoreServer start(int port) throws IOException {
        StoreServer s = new StoreServer();
        s.listen(port);
        return s;
    }

    /** Sets (or replaces) the listed version and "Updated" date text of a package. */
    public void publish(String packageName, String version, String updated) {
        apps.put(packageName, new String[] {version, updated});
    }

    private synchronized void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/details", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handleDetails(ex);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handleDetails(HttpExchange ex) throws IOException {
        try {
            if (!"/store/apps/details".equals(ex.getRequestURI().getPath())
                    || !"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 404, page("Not Found", "<p>Not found.</p>"));
                return;
            }
            String id = parseQuery(ex.getRequestURI().getRawQuery()).get("id");
            String[] facts = id == null ? null : apps.get(id);
            if (facts == null) {
                send(ex, 404, page("Not Found",
                        "<p>We're sorry, the requested URL was not found on this server.</p>"));
                return;
            }
            String body = "<h1>" + escape(id) + "</h1>\n"
                    + "<div class=\"details\">\n"
                    + "<div><div>Updated</div><span>" + escape(facts[1]) + "</span></div>\n"
                    + "<div><div>Current Version</div><span>" + escape(facts[0]) + "</span></div>\n"
                    + "</div>\n";
            send(ex, 200, page(escape(id), body));
        } finally {
            ex.close();
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body>\n" + body + "</body></html>\n";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String html) throws IOException {
        byte[] bytes = html.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }
}

// What the local stand-in servers (ConsentServer, AdsServer, StoreServer) share:
// a JDK HttpServer on the loopback interface with its own threads, answering
// the paths a subclass names in listen() through its serve().
package com.lorsaria.maxbatteryoptimizer.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LocalServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private HttpServer server;
    private ExecutorService executor;

    /** Answers one request to one of the paths given to listen(). */
    abstract void serve(String path, Map<String, String> query, HttpExchange ex) throws IOException;

    /** Starts answering the given paths; port 0 picks a free port. */
    final synchronized void listen(int port, String... paths) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (final String path : paths) {
            server.createContext(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    try {
                        serve(path, query(ex.getRequestURI().getRawQuery()), ex);
                    } finally {
                        ex.close();
                    }
                }
            });
        }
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

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body));
    }

    static void sendError(HttpExchange ex, int status, String message) throws IOException {
        sendJson(ex, status, Collections.singletonMap("error", message));
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }
}

// Stand-in for the app's own ads server (the real one can't be reached): a
// local JDK HttpServer on the loopback interface serving a catalogue of
// cross-promotion ads per app key, read from a JSON file of the shape
//   {"<appKey>": {"privacyUrl": "...", "data": [{"categoryName": "...",
//     "adsOfThisCategory": [{"appName": "...", "appLogo": "...", "playStoreUrl": "..."}]}]}}
// (a default one ships next to this class as ads-catalogue.json).
//
//   GET /app/getAds?appKey=K -> the object stored under K; 404 if unknown/missing.
//
// Point the app at it with the system property
//   ads.base.url = server.baseUrl()   (e.g. "http://127.0.0.1:12345/")
package com.lorsaria.maxbatteryoptimizer.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdsServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject catalogue;
    private HttpServer server;
    private ExecutorService executor;

    private AdsServer(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    /** Loads the catalogue file and starts serving it; port 0 picks a free port. */
    public static AdsServer start(int port, File catalogue) throws IOException {
        JsonObject parsed;
        Reader reader = new InputStreamReader(new FileInputStream(catalogue), UTF8);
        try {
            parsed = new Gson().fromJson(reader, JsonObject.class);
        } finally {
            reader.close();
        }
        if (parsed == null) {
            throw new IOException("empty ads catalogue: " + catalogue);
        }
        AdsServer s = new AdsServer(parsed);
        s.listen(port);
        return s;
    }

    private synchronized void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/getAds", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handleGetAds(ex);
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

    private void handleGetAds(HttpExchange ex) throws IOException {
        try {
            if (!"/app/getAds".equals(ex.getRequestURI().getPath())) {
                sendError(ex, 404, "not found");
                return;
            }
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                sendError(ex, 405, "method not allowed");
                return;
            }
            String appKey = parseQuery(ex.getRequestURI().getRawQuery()).get("appKey");
            JsonElement entry = appKey == null ? null : catalogue.get(appKey);
            if (entry == null || entry.isJsonNull()) {
                sendError(ex, 404, "unknown appKey");
                return;
            }
            send(ex, 200, gson.toJson(entry));
        } finally {
            ex.close();
        }
    }

    private void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        send(ex, status, gson.toJson(o));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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

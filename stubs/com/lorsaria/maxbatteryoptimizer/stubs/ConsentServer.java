// Stand-in for the app's consent server (the real one can't be reached): a
// local JDK HttpServer on the loopback interface.
//
//   GET  /consent/privacy-policy?packageName=..&country=XX
//        -> {"eeaUser": <country is EEA>, "privacyPolicy": "<policy text>"}
//           (400 when country is missing)
//   POST /consent/policy-button  {"packageName":..,"country":..,"personalized":..}
//        -> {"recorded": true}; the body is kept and visible via selections()
//
// Point the app at it with the system property
//   consent.base.url = server.baseUrl()   (e.g. "http://127.0.0.1:12345/")
package com.lorsaria.maxbatteryoptimizer.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ConsentServer {
    public static final String DEFAULT_PRIVACY_POLICY =
            "We use your device's advertising identifier to show ads. In the EEA you may "
            + "choose between personalised and non-personalised ads; you can change this "
            + "choice at any time in the app settings.";

    /** EU member states plus Iceland, Liechtenstein and Norway. */
    private static final Set<String> EEA_COUNTRIES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO")));

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String privacyPolicy;
    private final List<Map<String, Object>> selections =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private HttpServer server;
    private ExecutorService executor;

    public ConsentServer() {
        this(DEFAULT_PRIVACY_POLICY);
    }

    public ConsentServer(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy != null ? privacyPolicy : DEFAULT_PRIVACY_POLICY;
    }

    /** Starts a server with the default policy text; port 0 picks a free port. */
    public static ConsentServer start(int port) throws IOException {
        return start(port, DEFAULT_PRIVACY_POLICY);
    }

    public static ConsentServer start(int port, String privacyPolicy) throws IOException {
        ConsentServer s = new ConsentServer(privacyPolicy);
        s.listen(port);
        return s;
    }

    private synchronized void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/consent/privacy-policy", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handlePolicy(ex);
            }
        });
        server.createContext("/consent/policy-button", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handleButton(ex);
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

    /** A copy of the bodies posted to /consent/policy-button, oldest first. */
    public List<Map<String, Object>> selections() {
        synchronized (selections) {
            return new ArrayList<Map<String, Object>>(selections);
        }
    }

    private void handlePolicy(HttpExchange ex) throws IOException {
        try {
            if (!"/consent/privacy-policy".equals(ex.getRequestURI().getPath())) {
                sendJson(ex, 404, error("not found"));
                return;
            }
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                sendJson(ex, 405, error("method not allowed"));
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String country = query.get("country");
            if (country == null || country.trim().isEmpty()) {
                sendJson(ex, 400, error("missing country"));
                return;
            }
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("eeaUser", EEA_COUNTRIES.contains(country.trim().toUpperCase(Locale.ROOT)));
            body.put("privacyPolicy", privacyPolicy);
            sendJson(ex, 200, body);
        } finally {
            ex.close();
        }
    }

    private void handleButton(HttpExchange ex) throws IOException {
        try {
            if (!"/consent/policy-button".equals(ex.getRequestURI().getPath())) {
                sendJson(ex, 404, error("not found"));
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                sendJson(ex, 405, error("method not allowed"));
                return;
            }
            Map<String, Object> body;
            try {
                body = gson.fromJson(new String(readAll(ex.getRequestBody()), UTF8), MAP_TYPE);
            } catch (JsonParseException e) {
                body = null;
            }
            if (body == null) {
                sendJson(ex, 400, error("expected a JSON object body"));
                return;
            }
            selections.add(body);
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("recorded", true);
            sendJson(ex, 200, reply);
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error", message);
        return m;
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(UTF8);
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}

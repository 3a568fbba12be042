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

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ConsentServer extends LocalServer {
    public static final String DEFAULT_PRIVACY_POLICY =
            "We use your device's advertising identifier to show ads. In the EEA you may "
            + "choose between personalised and non-personalised ads; you can change this "
            + "choice at any time in the app settings.";

    /** EU member states plus Iceland, Liechtenstein and Norway. */
    private static final Set<String> EEA_COUNTRIES = new HashSet<String>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final String privacyPolicy;
    private final List<Map<String, Object>> selections =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private ConsentServer(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy != null ? privacyPolicy : DEFAULT_PRIVACY_POLICY;
    }

    /** Starts a server with the default policy text; port 0 picks a free port. */
    public static ConsentServer start(int port) throws IOException {
        return start(port, DEFAULT_PRIVACY_POLICY);
    }

    public static ConsentServer start(int port, String privacyPolicy) throws IOException {
        ConsentServer s = new ConsentServer(privacyPolicy);
        s.listen(port, "/consent/privacy-policy", "/consent/policy-button");
        return s;
    }

    /** A copy of the bodies posted to /consent/policy-button, oldest first. */
    public List<Map<String, Object>> selections() {
        synchronized (selections) {
            return new ArrayList<Map<String, Object>>(selections);
        }
    }

    @Override
    void serve(String path, Map<String, String> query, HttpExchange ex) throws IOException {
        if (path.equals("/consent/privacy-policy")) {
            String country = query.get("country");
            if (country == null || country.trim().isEmpty()) {
                sendError(ex, 400, "missing country");
                return;
            }
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("eeaUser", EEA_COUNTRIES.contains(country.trim().toUpperCase(Locale.ROOT)));
            body.put("privacyPolicy", privacyPolicy);
            sendJson(ex, 200, body);
            return;
        }
        Map<String, Object> body;
        try {
            body = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), UTF8), MAP_TYPE);
        } catch (JsonParseException e) {
            body = null;
        }
        if (body == null) {
            sendError(ex, 400, "expected a JSON object body");
            return;
        }
        selections.add(body);
        sendJson(ex, 200, Collections.singletonMap("recorded", true));
    }
}

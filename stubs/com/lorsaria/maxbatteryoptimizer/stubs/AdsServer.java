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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

public final class AdsServer extends LocalServer {
    private final JsonObject catalogue;

    private AdsServer(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    /** Loads the catalogue file and starts serving it; port 0 picks a free port. */
    public static AdsServer start(int port, File catalogue) throws IOException {
        JsonObject parsed;
        Reader reader = new InputStreamReader(new FileInputStream(catalogue), UTF8);
        try {
            parsed = GSON.fromJson(reader, JsonObject.class);
        } finally {
            reader.close();
        }
        if (parsed == null) {
            throw new IOException("empty ads catalogue: " + catalogue);
        }
        AdsServer s = new AdsServer(parsed);
        s.listen(port, "/app/getAds");
        return s;
    }

    @Override
    void serve(String path, Map<String, String> query, HttpExchange ex) throws IOException {
        String appKey = query.get("appKey");
        JsonElement entry = appKey == null ? null : catalogue.get(appKey);
        if (entry == null || entry.isJsonNull()) {
            sendError(ex, 404, "unknown appKey");
        } else {
            sendJson(ex, 200, entry);
        }
    }
}

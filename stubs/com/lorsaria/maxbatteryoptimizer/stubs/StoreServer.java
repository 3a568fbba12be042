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

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StoreServer extends LocalServer {
    private final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();

    private StoreServer() {
    }

    /** Starts an empty store; port 0 picks a free port. */
    public static StoreServer start(int port) throws IOException {
        StoreServer s = new StoreServer();
        s.listen(port, "/store/apps/details");
        return s;
    }

    /** Sets (or replaces) the listed version and "Updated" date text of a package. */
    public void publish(String packageName, String version, String updated) {
        apps.put(packageName, new String[] {version, updated});
    }

    @Override
    void serve(String path, Map<String, String> query, HttpExchange ex) throws IOException {
        String id = query.get("id");
        String[] facts = id == null ? null : apps.get(id);
        if (facts == null) {
            send(ex, 404, "text/html", page("Not Found",
                    "<p>We're sorry, the requested URL was not found on this server.</p>"));
            return;
        }
        String body = "<h1>" + escape(id) + "</h1>\n"
                + "<div class=\"details\">\n"
                + "<div><div>Updated</div><span>" + escape(facts[1]) + "</span></div>\n"
                + "<div><div>Current Version</div><span>" + escape(facts[0]) + "</span></div>\n"
                + "</div>\n";
        send(ex, 200, "text/html", page(escape(id), body));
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
}

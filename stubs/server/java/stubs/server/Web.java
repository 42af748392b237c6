// Stand-in of the app's HTTP(S) servers and the outside web APIs it calls (stub servers, see
// stubs/server/README.md), PROTOCOL.md §1 and §7: proxy address lookup, ping-back, metrics,
// history, update check, crash reports, Google user info and the Facebook graph "me". One handler
// on port 80 and 443 dispatches by path; the Host header is not looked at.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

/**
 * Serves both loopback listeners through one path-dispatching handler, logging each request under
 * a kind that StubServer.received returns; the port getters give -1 until start and after stop.
 */
final class Web {
    static final String HISTORY = "/api/history/v2.0/";

    private final StubServer server;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    Web(StubServer server) {
        this.server = server;
    }

    synchronized void start(SSLContext ssl, int httpPort, int httpsPort) throws IOException {
        if (http != null) return;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        http = null;
        https = null;
    }

    int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String what = ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body);
            if (path.equals("/frontend")) {
                server.log("frontend", what);
                reply(ex, 200, "text/plain", server.chatHost() + ":" + server.chatPort());
            } else if (path.equals("/heartbeat/android")) {
                server.log("pingback", form(body).toString());
                reply(ex, 200, "text/plain", "OK");
            } else if (path.equals("/v1/metrics")) {
                for (Map.Entry<String, String> m : form(body).entrySet()) server.log("metrics", m.getValue());
                reply(ex, 200, "text/plain", "OK");
            } else if (path.equals("/checkforupdate")) {
                updateCheck(ex, q, what);
            } else if (path.equals("/api/acra")) {
                Map<String, String> report = form(body);
                server.log("crash", report.isEmpty() ? what : report.toString());
                reply(ex, 200, "text/plain", "OK");
            } else if (path.equals("/oauth2/v1/userinfo")) {
                server.log("userinfo", what);
                // The token is read only from the access_token query parameter and matched against
                // google_token in users.txt; unlike Google's userinfo endpoint, a token sent in an
                // Authorization Bearer header is not looked at, so such a request gets 401 here.
                Users.User u = server.users.findBy("google_token", q.get("access_token"));
                if (u == null) reply(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
                else reply(ex, 200, "application/json", "{\"id\":" + History.str(u.get("google_id")) + ",\"email\":"
                        + History.str(u.jid) + ",\"verified_email\":true,\"name\":" + History.str(u.name()) + "}");
            } else if (path.equals("/me")) {
                server.log("graph", what);
                // As with userinfo, only the access_token query parameter counts here, unlike the
                // Graph API, which also takes a Bearer header; the token must equal the password
                // of a user whose service is fb.
                Users.User u = q.get("access_token") == null ? null : server.users.all().stream()
                        .filter(x -> x.service().equals("fb") && q.get("access_token").equals(x.get("password")))
                        .findFirst().orElse(null);
                if (u == null) reply(ex, 400, "application/json",
                        "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
                else reply(ex, 200, "application/json", "{\"id\":" + History.str(u.get("facebook_id")) + ",\"name\":"
                        + History.str(u.name()) + ",\"username\":" + History.str(u.get("username")) + "}");
            } else if (path.startsWith(HISTORY)) {
                server.log("history", what);
                String json = server.history.answer(path.substring(HISTORY.length()), q);
                if (json == null) reply(ex, 400, "application/json", "{\"error\":\"unknown call or missing parameter\"}");
                else reply(ex, 200, "application/json", json);
            } else if (path.equals("/stub/log")) {
                StringBuilder sb = new StringBuilder();
                for (StubServer.Received r : server.receivedLog(q.get("kind"))) sb.append(r).append('\n');
                reply(ex, 200, "text/plain", sb.length() == 0 ? "(nothing)\n" : sb.toString());
            } else {
                server.log("http", "unknown " + what);
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            server.log("http", "error " + e);
            reply(ex, 500, "text/plain", "error");
        }
    }

    /**
     * No newer version: 404 "no update" (the caller's failure path). A newer one (latestVersion,
     * compared as digits, as the app sends "1.2.3" as 123): 200 with one JSON line
     * {"version":"1.3.0","url":"http://updates.chatapp.example/download/jalebi-1.3.0.apk"}.
     */
    private void updateCheck(HttpExchange ex, Map<String, String> q, String what) throws IOException {
        server.log("update", what);
        String latest = StubServer.latestVersion;
        long have = digits(q.get("version"));
        if (latest == null || digits(latest) <= have) {
            reply(ex, 404, "text/plain", "no update");
        } else {
            reply(ex, 200, "application/json", "{\"version\":" + History.str(latest) + ",\"url\":"
                    + History.str("http://updates.chatapp.example/download/jalebi-" + latest + ".apk") + "}");
        }
    }

    private static long digits(String v) {
        String d = v == null ? "" : v.replaceAll("[^0-9]", "");
        return d.isEmpty() ? -1 : Long.parseLong(d.length() > 18 ? d.substring(0, 18) : d);
    }

    /** Every answer has a body. */
    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                map.put(k, v);
            }
        }
        return map;
    }
}

// Stand-in of all the app's servers (stub servers, see stubs/server/README.md): starts the TLS chat
// proxy (ChatProxy) and the HTTP/HTTPS end points (Web, History), loads stubs/users.txt, keeps a
// log of what was received, and is the static API a test uses (start, stop, reset, received, ...).
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
    /** Password of stubs/server.p12 (key and store). */
    public static final String KEYSTORE_PASSWORD = "stubpass";

    /** One thing the servers received, e.g. kind "pingback", "metrics", "update", "crash". */
    public record Received(long time, String kind, String what) {
        @Override
        public String toString() {
            return Instant.ofEpochMilli(time) + " " + kind + ": " + what;
        }
    }

    /** Called when a message reaches a session whose connection is down and that has a push address. */
    public interface PushHook {
        void push(String deviceAddress, String jid, String messageXml);
    }

    /** Replace to wake the app up (the GCM stand-in); the default only logs. */
    public static volatile PushHook pushHook = (address, jid, xml) -> { };
    /** Which acks (`a`) the chat proxy sends: ALL (answers to `r`, and unasked after each add,
     *  chat message and resume), ASKED (answers to `r` only) or NONE. */
    public enum Acks { ALL, ASKED, NONE }

    public static volatile Acks acks = Acks.ALL;
    /** Version the update check offers (e.g. "9.9.9"); null = no update. Property stubs.latestVersion. */
    public static volatile String latestVersion = System.getProperty("stubs.latestVersion");

    private static StubServer instance;

    final Path dir;
    final Users users;
    final History history = new History();
    final ChatProxy chat;
    final Web web;
    final boolean verbose = Boolean.getBoolean("stubs.verbose");
    private final List<Received> received = new ArrayList<>();
    private final SSLContext ssl;
    private String chatHost;

    private StubServer(Path dir) throws IOException {
        this.dir = dir;
        this.users = Users.load(dir.resolve("users.txt"));
        this.ssl = serverContext(dir.resolve("server.p12"));
        this.chat = new ChatProxy(this, users);
        this.web = new Web(this);
    }

    // ---- static API for tests and main ----

    /**
     * Starts everything with the ports of the system properties stubs.httpPort (80), stubs.httpsPort
     * (443) and stubs.chatPort (5222; 0 = any free port). Files come from stubs.dir (stubs).
     * Sessions, streams and history kept from an earlier start in this JVM are served again.
     */
    public static StubServer start() {
        return start(Integer.getInteger("stubs.httpPort", 80), Integer.getInteger("stubs.httpsPort", 443),
                Integer.getInteger("stubs.chatPort", 5222));
    }

    public static synchronized StubServer start(int httpPort, int httpsPort, int chatPort) {
        try {
            if (instance == null) instance = new StubServer(Path.of(System.getProperty("stubs.dir", "stubs")));
            StubServer s = instance;
            s.chatHost = System.getProperty("stubs.chatHost", "127.0.0.1");
            s.chat.start(s.ssl, chatPort, 1000L * Integer.getInteger("stubs.sessionTimeoutSeconds", 300));
            s.web.start(s.ssl, httpPort, httpsPort);
            s.log("server", "listening: http " + s.web.httpPort() + ", https " + s.web.httpsPort() + ", chat " + s.chat.port());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub servers could not start: " + e, e);
        }
    }

    /** Stops listening and drops every TCP connection; sessions and history stay for a later start. */
    public static synchronized void stop() {
        if (instance == null) return;
        instance.chat.stop();
        instance.web.stop();
        instance.log("server", "stopped");
    }

    /** Stops and forgets everything (sessions, presence, history, log); the next start reloads users. */
    public static synchronized void reset() {
        stop();
        instance = null;
    }

    /** Drops the chat connections as a network failure would, the servers keep running. */
    public static void dropConnections() {
        StubServer s = instance;
        if (s != null) s.chat.dropConnections();
    }

    public static synchronized StubServer get() {
        return instance;
    }

    /** What was received of one kind ("pingback", "metrics", "update", "crash", "userinfo", "graph",
     *  "history", "frontend", "chat", "message", "receipt", "push"); null = everything. */
    public static List<Received> received(String kind) {
        StubServer s = get();
        return s == null ? List.of() : s.receivedLog(kind);
    }

    /** Every chat message routed so far, oldest first, with its latest receipt. */
    public static List<History.Msg> messages() {
        StubServer s = get();
        return s == null ? List.of() : s.history.all();
    }

    public static boolean isOnline(String bareJid) {
        StubServer s = get();
        return s != null && s.chat.isOnline(bareJid);
    }

    /** Push addresses (device-address) of the sessions the user is logged in on. */
    public static List<String> deviceAddresses(String bareJid) {
        StubServer s = get();
        return s == null ? List.of() : s.chat.deviceAddresses(bareJid);
    }

    /** Logs the user out from the server side: an unsolicited `removed` on each of its streams. */
    public static void kick(String bareJid) {
        StubServer s = get();
        if (s != null) s.chat.kick(bareJid);
    }

    /** Names a contact in a user's roster as its next roster push will (null = no name, as for a contact never named). */
    public static void rosterName(String ownerJid, String contactJid, String name) {
        get().users.get(ownerJid).roster.get(contactJid).name = name;
    }

    /** Changes a key of a user's data as in users.txt, e.g. ("password", P) so the stored one goes bad. */
    public static void userData(String bareJid, String key, String value) {
        get().users.get(bareJid).props.put(key, value);
    }

    public static int sessionCount() {
        StubServer s = get();
        return s == null ? 0 : s.chat.sessionCount();
    }

    // ---- instance ----

    public int chatPort() {
        return chat.port();
    }

    public int httpPort() {
        return web.httpPort();
    }

    public int httpsPort() {
        return web.httpsPort();
    }

    String chatHost() {
        return chatHost;
    }

    void log(String kind, String what) {
        synchronized (received) {
            received.add(new Received(System.currentTimeMillis(), kind, what));
        }
        System.out.println("[stub] " + kind + ": " + (what.length() > 300 ? what.substring(0, 300) + "..." : what));
    }

    List<Received> receivedLog(String kind) {
        synchronized (received) {
            return received.stream().filter(r -> kind == null || r.kind().equals(kind)).toList();
        }
    }

    /** Runs the push hook on its own thread, so the hook may wait for the app to reconnect. */
    void push(String deviceAddress, String jid, Xml message) {
        log("push", deviceAddress + " for " + jid);
        String xml = message.toString();
        Thread t = new Thread(() -> {
            try {
                pushHook.push(deviceAddress, jid, xml);
            } catch (RuntimeException e) {
                log("push", "hook failed: " + e);
            }
        }, "stub-push");
        t.setDaemon(true);
        t.start();
    }

    private static SSLContext serverContext(Path p12) throws IOException {
        try (InputStream in = Files.newInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), trustManagers(ks), null); // not the JVM's default trust store
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + p12 + ": " + e, e);
        }
    }

    /** A client context trusting only the stub certificate (for PeerClient). */
    static SSLContext clientContext(Path p12) throws IOException {
        try (InputStream in = Files.newInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, trustManagers(ks), null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + p12 + ": " + e, e);
        }
    }

    /** Trust managers that trust only the stub certificate of the key store. */
    private static TrustManager[] trustManagers(KeyStore ks) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stub", ks.getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        return tmf.getTrustManagers();
    }

    /**
     * java stubs.server.StubServer [http=80] [https=443] [chat=5222] (or the stubs.* properties).
     * Runs until killed.
     */
    public static void main(String[] args) throws InterruptedException {
        for (String a : args) {
            String[] kv = a.replaceFirst("^--", "").split("=", 2);
            if (kv.length == 2) System.setProperty(switch (kv[0]) {
                case "http" -> "stubs.httpPort";
                case "https" -> "stubs.httpsPort";
                case "chat" -> "stubs.chatPort";
                case "dir" -> "stubs.dir";
                default -> "stubs." + kv[0];
            }, kv[1]);
        }
        latestVersion = System.getProperty("stubs.latestVersion");
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        Thread.currentThread().join();
    }
}

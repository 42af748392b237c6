// Stand-in of a second chat user's client (stub servers, see stubs/server/README.md): a test's
// "peer" that speaks the same protocol as the app (PROTOCOL.md §3-§6) over TLS to the stub chat
// proxy, logs in an account of stubs/users.txt, sends messages, presence and receipts, and records
// every stanza it receives.
package stubs.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public final class PeerClient implements AutoCloseable {
    private final int port;
    private final Path dir;
    private Socket socket;
    private BufferedWriter out;
    private Xml.Reader in;
    private String rsid;
    private final List<Xml> received = new ArrayList<>();
    private final String entity;
    private final String user;
    private String fullJid;
    private int serverCount;
    private volatile boolean closed;
    private String failure;
    /** When true (default), every incoming chat message is answered with a `received` receipt. */
    public volatile boolean autoDeliveryReceipts = true;

    /**
     * Logs a user of stubs/users.txt in on its own session, e.g. login("bob@chatapp.example", "bob123");
     * the service comes from the domain (gmail.com gt, chat.facebook.com fb, else pp). Sends an
     * available presence (pp and fb) unless show is null. Throws if the login fails.
     */
    public static PeerClient login(String bareJid, String password) throws IOException {
        PeerClient p = new PeerClient(bareJid, StubServer.get().chatPort());
        p.add(password, "chat");
        return p;
    }

    public PeerClient(String bareJid, int port) throws IOException {
        StubServer s = StubServer.get();
        this.dir = s != null ? s.dir : Path.of(System.getProperty("stubs.dir", "stubs"));
        this.port = port;
        this.user = bareJid.toLowerCase();
        String domain = Users.domain(user);
        this.entity = user + "~" + (domain.equals("gmail.com") ? "gt" : domain.equals("chat.facebook.com") ? "fb" : "pp");
        connect(Xml.of("session").attr("device_type", "peer").attr("device_token", "peer-" + user + "-" + UUID.randomUUID()));
    }

    /**
     * After the connection dropped (StubServer.dropConnections, stop/start): resumes the session on
     * a new connection; the server resends what this peer had not acked.
     */
    public synchronized void resume() throws IOException {
        connect(Xml.of("session").attr("rsid", rsid).attr("ack", String.valueOf(serverCount)));
    }

    private void connect(Xml sessionTag) throws IOException {
        if (socket != null) socket.close();
        socket = StubServer.clientContext(dir.resolve("server.p12")).getSocketFactory().createSocket("127.0.0.1", port);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        in = new Xml.Reader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
        write(sessionTag.startTag());
        Xml session = in.readStart();
        if (session == null || session.attr("rsid") == null) throw new IOException("session refused: " + session);
        rsid = session.attr("rsid");
        closed = false;
        Xml.Reader reader = in;
        Thread t = new Thread(() -> readLoop(reader), "stub-peer-" + user);
        t.setDaemon(true);
        t.start();
    }

    /** Sends the stream add with boost and waits for `added` (or throws on `add-fail`). */
    public synchronized void add(String password, String show) throws IOException {
        String token = Base64.getEncoder().encodeToString(
                ("\0" + user.substring(0, user.indexOf('@')) + "\0" + password + "\0arbit").getBytes(StandardCharsets.UTF_8));
        Xml boost = Xml.of("boost").add(Xml.of("access-token").text(token)).add(Xml.of("resource").text("PEER"))
                .add(Xml.of("features"));
        if (show != null && !entity.endsWith("~gt")) boost.add(presence(show, ""));
        write(Xml.of("add").attr("xmlns", ChatProxy.STREAM).attr("name", entity).attr("entity", entity)
                .attr("version", "1.0").add(boost).toString());
        Xml answer = await(x -> (x.is("added") || x.is("add-fail")) && entity.equals(x.attr("name")), 10000);
        if (answer == null || answer.is("add-fail")) throw new IOException("login of " + entity + " failed: " + answer);
        fullJid = answer.childText("jid");
    }

    public String fullJid() {
        return fullJid;
    }

    /** Presence show chat (available), away, dnd or invisible, with a status message. */
    public void setPresence(String show, String status) throws IOException {
        stanza(presence(show, status));
    }

    /** Sends a chat message with a receipt request; returns its client id (cid). */
    public String sendMessage(String to, String body) throws IOException {
        String cid = UUID.randomUUID().toString();
        stanza(Xml.of("message").attr("to", to).attr("type", "chat").attr("id", cid)
                .add(Xml.of("body").text(body)).add(Xml.of("request").attr("xmlns", ChatProxy.RECEIPTS)));
        return cid;
    }

    /** A `received` or `read` receipt for a message (its cid and sid) from `to`. */
    public void sendReceipt(String to, String kind, String cid, String sid) throws IOException {
        stanza(Xml.of("message").attr("to", to).attr("id", UUID.randomUUID().toString())
                .add(Xml.of(kind).attr("xmlns", ChatProxy.RECEIPTS).attr("id", cid).attr("sid", sid)));
    }

    /** Sends an XMPP stanza on the peer's stream. */
    public void stanza(Xml x) throws IOException {
        write(x.attr("name", entity).toString());
    }

    /** Logs out (unavailable presence, remove) and ends the session. */
    public void logout() throws IOException {
        stanza(Xml.of("presence").attr("type", "unavailable"));
        write(Xml.of("remove").attr("xmlns", ChatProxy.STREAM).attr("name", entity).toString());
        await(x -> x.is("removed"), 5000);
        close();
    }

    /** Everything received so far (session-layer packets included), oldest first. */
    public synchronized List<Xml> received() {
        return new ArrayList<>(received);
    }

    /** Chat messages with a body received so far. */
    public synchronized List<Xml> messages() {
        return received.stream().filter(x -> x.is("message") && x.child("body") != null).toList();
    }

    /** Waits for the first received packet (earlier ones count too) that matches; null on timeout. */
    public synchronized Xml await(Predicate<Xml> match, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Xml x : received) if (match.test(x)) return x;
            long left = end - System.currentTimeMillis();
            if (left <= 0 || closed) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Waits for a chat message with this body. */
    public Xml awaitMessage(String body, long timeoutMillis) {
        return await(x -> x.is("message") && body.equals(x.childText("body")), timeoutMillis);
    }

    /** Waits for a `received` or `read` receipt of the message with this cid. */
    public Xml awaitReceipt(String kind, String cid, long timeoutMillis) {
        return await(x -> x.is("message") && x.child(kind) != null && cid.equals(x.child(kind).attr("id")), timeoutMillis);
    }

    public String failure() {
        return failure;
    }

    @Override
    public void close() {
        if (closed) return;
        try {
            write("</session>");
        } catch (IOException ignored) {
        }
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            notifyAll();
        }
    }

    private Xml presence(String show, String status) {
        Xml p = Xml.of("presence").attr("id", UUID.randomUUID().toString()).add(Xml.of("show").text(show));
        return p.add(Xml.of("status").text(status)).add(Xml.of("device").text("peer"));
    }

    private void readLoop(Xml.Reader in) {
        try {
            Xml x;
            while ((x = in.next()) != null) {
                if (ChatProxy.TRANSPORT.equals(x.ns())) {
                    if (x.is("ping")) write(Xml.of("pong").attr("xmlns", ChatProxy.TRANSPORT).toString());
                    if (x.is("r")) ack();
                    continue;
                }
                serverCount++;
                if (x.is("message") && x.child("body") != null) {
                    ack();
                    if (autoDeliveryReceipts && x.attr("sid") != null)
                        sendReceipt(x.attr("from"), "received", x.attr("id"), x.attr("sid"));
                }
                synchronized (this) {
                    received.add(x);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            if (!closed && in == this.in) failure = e.toString();
        } finally {
            if (in == this.in) closed = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private void ack() throws IOException {
        write(Xml.of("a").attr("xmlns", ChatProxy.TRANSPORT).attr("v", String.valueOf(serverCount)).toString());
    }

    private void write(String s) throws IOException {
        synchronized (out) {
            out.write(s);
            out.flush();
        }
    }
}

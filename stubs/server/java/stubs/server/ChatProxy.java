// Stand-in of the app's TLS chat proxy (stub servers, see stubs/server/README.md): the session layer
// of PROTOCOL.md §3-§4 (rsid, pid, acks, resume, ping), streams = logged-in accounts (§5) checked
// against the users file, and XMPP on the streams (§6): roster, presence, vCards, messages and
// receipts routed between logged-in users, reflection and Google shared status.
package stubs.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLContext;

final class ChatProxy {
    static final String TRANSPORT = "urn:tcp-handler:transport";
    static final String STREAM = "urn:tcp-handler:stream";
    static final String SESSION = "urn:tcp-handler:session";
    static final String RECEIPTS = "urn:xmpp:receipts";
    static final String REFLECTION = "http://talk.to/extension#reflection";
    static final String SHARED_STATUS = "google:shared-status";
    static final DateTimeFormatter STIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A server packet kept until the client acks its pid. */
    private record Out(int pid, String xml) {}

    /** One client session: outlives its TCP connections until it ends or times out. */
    final class Session {
        final String rsid;
        final String deviceType, deviceToken;
        String deviceAddress;
        Conn conn;
        long disconnectedAt;
        int clientCount;      // counted client packets received
        int nextPid = 1;      // pid of the next counted server packet
        int acked;            // highest server pid the client acked
        final ArrayDeque<Out> unacked = new ArrayDeque<>();
        final Map<String, Stream> streams = new LinkedHashMap<>();

        Session(String rsid, String deviceType, String deviceToken) {
            this.rsid = rsid;
            this.deviceType = deviceType;
            this.deviceToken = deviceToken;
        }
    }

    /** One logged-in account on a session. */
    final class Stream {
        final Session session;
        final String name;
        final Users.User user;
        final String fullJid;
        Xml presence;          // last available presence; null = unavailable
        boolean reflection;

        Stream(Session session, String name, Users.User user, String fullJid) {
            this.session = session;
            this.name = name;
            this.user = user;
            this.fullJid = fullJid;
        }

        boolean visible() {
            return presence != null && !"invisible".equals(presence.childText("show"));
        }
    }

    private final StubServer server;
    private final Users users;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Xml> sharedStatus = new HashMap<>();    // gt bare jid -> query
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong sids = new AtomicLong(System.currentTimeMillis() * 1000);
    private ServerSocket listener;
    private ScheduledExecutorService expiry;

    ChatProxy(StubServer server, Users users) {
        this.server = server;
        this.users = users;
    }

    // ---- listener ----

    synchronized void start(SSLContext ssl, int port, long sessionTimeoutMillis) throws IOException {
        if (listener != null) return;
        listener = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket l = listener;
        Thread t = new Thread(() -> {
            while (!l.isClosed()) {
                try {
                    Conn c = new Conn(l.accept());
                    synchronized (this) { // not while stop() drops the connections
                        if (l.isClosed()) {
                            c.close();
                            continue;
                        }
                        conns.add(c);
                    }
                    c.start();
                } catch (IOException e) {
                    if (!l.isClosed()) server.log("chat", "accept failed: " + e);
                }
            }
        }, "stub-chat-accept");
        t.setDaemon(true);
        t.start();
        expiry = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread e = new Thread(r, "stub-chat-expiry");
            e.setDaemon(true);
            return e;
        });
        expiry.scheduleWithFixedDelay(() -> expireSessions(sessionTimeoutMillis), 1, 1, TimeUnit.SECONDS);
    }

    int port() {
        ServerSocket l = listener;
        return l == null ? -1 : l.getLocalPort();
    }

    /** Closes the listener and every connection; sessions and streams stay for a later resume. */
    synchronized void stop() {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
        listener = null;
        if (expiry != null) expiry.shutdownNow();
        expiry = null;
        dropConnections();
    }

    /** Drops every TCP connection (as a network failure would); sessions stay. */
    void dropConnections() {
        for (Conn c : conns) c.close();
    }

    private synchronized void expireSessions(long timeoutMillis) {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values()))
            if (s.conn == null && now - s.disconnectedAt > timeoutMillis) {
                server.log("chat", "session " + s.rsid + " timed out");
                endSession(s);
            }
    }

    // ---- queries and actions for tests ----

    synchronized boolean isOnline(String bareJid) {
        return !streamsOf(bareJid).isEmpty();
    }

    synchronized List<String> deviceAddresses(String bareJid) {
        List<String> list = new ArrayList<>();
        for (Stream st : streamsOf(bareJid))
            if (st.session.deviceAddress != null) list.add(st.session.deviceAddress);
        return list;
    }

    synchronized int sessionCount() {
        return sessions.size();
    }

    /** Removes every stream of the user from the server side (an unsolicited `removed`). */
    synchronized void kick(String bareJid) {
        for (Stream st : streamsOf(bareJid)) removeStream(st.session, st.name, true);
    }

    // ---- session layer ----

    private synchronized Session open(Conn conn, Xml tag) {
        String rsid = tag.attr("rsid");
        if (rsid == null) {
            String token = tag.attr("device_token");
            for (Session old : new ArrayList<>(sessions.values()))
                if (token != null && token.equals(old.deviceToken)) { // the same device started afresh
                    server.log("chat", "session " + old.rsid + " replaced by a new one of device " + token);
                    endSession(old);
                }
            Session s = new Session(newId(), tag.attr("device_type"), token);
            sessions.put(s.rsid, s);
            s.conn = conn;
            conn.write(Xml.of("session").attr("rsid", s.rsid).startTag());
            server.log("chat", "new session " + s.rsid + " (" + s.deviceType + " " + s.deviceToken + ")");
            return s;
        }
        Session s = sessions.get(rsid);
        if (s == null) {
            server.log("chat", "resume of unknown session " + rsid);
            conn.write("<session><error><invalid-rsid/></error></session>");
            conn.closeAfterFlush();
            return null;
        }
        int ack = parseInt(tag.attr("ack"), -1);
        if (ack < s.acked || ack >= s.nextPid) {
            server.log("chat", "resume of " + rsid + " with bad ack " + ack + " (acked " + s.acked + ", sent " + (s.nextPid - 1) + ")");
            conn.write("<session><error><invalid-ack/></error></session>");
            conn.closeAfterFlush();
            endSession(s);
            return null;
        }
        if (s.conn != null) s.conn.close();
        s.conn = conn;
        ackUpTo(s, ack);
        conn.write(Xml.of("session").attr("rsid", rsid).attr("ack", String.valueOf(s.clientCount)).startTag());
        for (Out o : s.unacked) conn.write(o.xml);
        sendAck(s, false);
        server.log("chat", "resumed session " + rsid + ", resent " + s.unacked.size());
        return s;
    }

    private synchronized void closed(Conn conn, Session s, boolean endedByClient) {
        if (s == null || s.conn != conn) return;
        if (endedByClient) {
            server.log("chat", "session " + s.rsid + " ended by client");
            s.conn = null;
            endSession(s);
        } else {
            s.conn = null;
            s.disconnectedAt = System.currentTimeMillis();
            server.log("chat", "session " + s.rsid + " disconnected");
        }
    }

    private void endSession(Session s) {
        for (String name : new ArrayList<>(s.streams.keySet())) removeStream(s, name, false);
        sessions.remove(s.rsid);
        if (s.conn != null) s.conn.close();
    }

    private synchronized void handle(Conn conn, Session s, Xml p) {
        if (s.conn != conn) return; // a newer connection resumed this session
        String ns = p.ns();
        if (TRANSPORT.equals(ns)) {
            if (p.is("ping")) s.conn.write(transport("pong").toString());
            else if (p.is("r")) sendAck(s, true);
            else if (p.is("a")) ackUpTo(s, parseInt(p.attr("v"), 0));
            return;
        }
        s.clientCount++;
        String tcpA = p.attr("tcp_a");
        if (tcpA != null) ackUpTo(s, parseInt(tcpA, 0));
        p.attr("tcp_a", null);
        if (STREAM.equals(ns) && p.is("add")) {
            addStream(s, p);
            sendAck(s, false);
        } else if (STREAM.equals(ns) && p.is("remove")) {
            removeStream(s, p.attr("name"), true);
        } else if (SESSION.equals(ns) && p.is("device-address")) {
            s.deviceAddress = p.text == null || p.text.isBlank() ? null : p.text.strip();
            server.log("chat", "device address of " + s.rsid + ": " + s.deviceAddress);
        } else if (p.attr("name") != null) {
            Stream st = s.streams.get(p.attr("name"));
            if (st == null) {
                sendCounted(s, Xml.of("error").add(Xml.of("invalid-stream-name").attr("name", p.attr("name"))));
                return;
            }
            p.attr("name", null);
            stanza(st, p);
        } else {
            server.log("chat", "ignored packet " + p);
        }
    }

    private void ackUpTo(Session s, int v) {
        while (!s.unacked.isEmpty() && s.unacked.peek().pid <= v) s.unacked.poll();
        s.acked = Math.max(s.acked, Math.min(v, s.nextPid - 1));
    }

    /** An answer to the client's `r` (asked), or one sent unasked; StubServer.acks says which go out. */
    private void sendAck(Session s, boolean asked) {
        StubServer.Acks mode = StubServer.acks;
        if (s.conn != null && (mode == StubServer.Acks.ALL || asked && mode == StubServer.Acks.ASKED)) s.conn.write(transport("a").attr("v", String.valueOf(s.clientCount)).toString());
    }

    private static Xml transport(String name) {
        return Xml.of(name).attr("xmlns", TRANSPORT);
    }

    /** Numbers a packet with the session's next pid, keeps it until acked and writes it if connected. */
    private void sendCounted(Session s, Xml p) {
        int pid = s.nextPid++;
        p.attr("pid", String.valueOf(pid));
        String xml = p.toString();
        s.unacked.add(new Out(pid, xml));
        if (s.conn != null) {
            s.conn.write(xml);
            if (s.unacked.size() % 20 == 0) s.conn.write(transport("r").toString());
        }
    }

    private void send(Stream st, Xml p) {
        p.attr("name", st.name);
        sendCounted(st.session, p);
    }

    // ---- streams ----

    private void addStream(Session s, Xml add) {
        String name = add.attr("name");
        String entity = add.attr("entity") != null ? add.attr("entity") : name;
        if (name == null || entity == null) return;
        if (s.streams.containsKey(name)) {
            sendCounted(s, addFail(name, "stream-already-added"));
            return;
        }
        String bare = bare(entity);
        String service = entity.contains("~") ? entity.substring(entity.indexOf('~') + 1).split("/")[0] : "pp";
        Xml boost = add.child("boost");
        String[] cred = decodeAccessToken(boost == null ? null : boost.childText("access-token"));
        Users.User u = users.get(bare);
        if (u == null || !u.service().equals(service) || cred == null
                || !cred[1].equalsIgnoreCase(u.localPart()) || !u.acceptsPassword(cred[2])) {
            server.log("chat", "login failed for " + entity);
            sendCounted(s, addFail(name, "auth-fail"));
            return;
        }
        String resource = boost.childText("resource") == null ? "TALKTO_ANDROID" : boost.childText("resource");
        String full = u.jid + "/" + resource;
        for (int i = 2; jidInUse(full); i++) full = u.jid + "/" + resource + "-" + i;
        Stream st = new Stream(s, name, u, full);
        s.streams.put(name, st);

        Xml success = Xml.of("success").add(Xml.of("pw-token").attr("expires_in_minutes", "1440").text(newId()));
        if (service.equals("gt") && u.get("refresh_token") != null)
            success.add(Xml.of("refresh-token").text(u.get("refresh_token")));
        send(st, Xml.of("added").attr("xmlns", STREAM).add(Xml.of("jid").text(full)).add(success));
        send(st, rosterResult(st, "roster-" + newId().substring(0, 8)));
        server.log("chat", "login " + entity + " as " + full + " on session " + s.rsid);

        Xml presence = boost.child("presence");
        if (presence != null) presence(st, presence);
        else if (service.equals("gt")) presence(st, presenceFromSharedStatus(u.jid));
    }

    private static Xml addFail(String name, String reason) {
        return Xml.of("add-fail").attr("xmlns", STREAM).attr("name", name).add(Xml.of(reason));
    }

    /** Removes a stream, answering (or announcing) `removed` if asked, and tells watchers it left. */
    private void removeStream(Session s, String name, boolean sendRemoved) {
        Stream st = name == null ? null : s.streams.get(name);
        if (st == null) {
            if (sendRemoved && name != null) sendCounted(s, Xml.of("remove-fail").attr("xmlns", STREAM).attr("name", name));
            return;
        }
        if (sendRemoved) send(st, Xml.of("removed").attr("xmlns", STREAM));
        s.streams.remove(name);
        if (st.visible()) broadcastUnavailable(st);
        st.presence = null;
        server.log("chat", "logout " + name + " (" + st.fullJid + ")");
    }

    /** "\0user\0password\0token" from the Base64 access-token, or null. */
    private static String[] decodeAccessToken(String b64) {
        if (b64 == null) return null;
        try {
            String s = new String(Base64.getMimeDecoder().decode(b64.strip()), StandardCharsets.UTF_8);
            String[] parts = s.split("\0", -1);
            return parts.length >= 3 ? parts : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private boolean jidInUse(String full) {
        for (Session s : sessions.values())
            for (Stream st : s.streams.values()) if (st.fullJid.equals(full)) return true;
        return false;
    }

    /** Streams of a user on every session, connected or waiting for a resume. */
    private List<Stream> streamsOf(String bareJid) {
        List<Stream> list = new ArrayList<>();
        for (Session s : sessions.values())
            for (Stream st : s.streams.values()) if (st.user.jid.equalsIgnoreCase(bareJid)) list.add(st);
        return list;
    }

    // ---- XMPP stanzas ----

    private void stanza(Stream st, Xml p) {
        if (p.is("presence")) presence(st, p);
        else if (p.is("iq")) iq(st, p);
        else if (p.is("message")) message(st, p);
        else server.log("chat", "ignored stanza from " + st.fullJid + ": " + p);
    }

    private void presence(Stream st, Xml p) {
        String type = p.attr("type");
        String to = p.attr("to");
        if (to != null) { // directed presence or subscription request: hand it to the target
            // Subscription requests and answers are only forwarded to the target's streams.
            // Neither user's roster or subscription state changes, unlike an RFC 6121 server,
            // which records subscriptions and adjusts the roster.
            boolean subscription = type != null && type.matches("(un)?subscribed?");
            for (Stream t : streamsOf(bare(to))) {
                Xml out = p.copy().attr("from", subscription ? st.user.jid : st.fullJid).attr("to", t.fullJid);
                send(t, out);
            }
            return;
        }
        if ("unavailable".equals(type)) {
            if (st.visible()) broadcastUnavailable(st);
            st.presence = null;
            return;
        }
        boolean wasVisible = st.visible();
        boolean first = st.presence == null;
        st.presence = p.copy();
        if (st.visible()) broadcast(st);
        else if (wasVisible) broadcastUnavailable(st);
        if (first) // the newly available stream learns who of its contacts is online
            for (String contact : st.user.roster.keySet())
                for (Stream c : streamsOf(contact)) if (c.visible()) send(st, presenceOf(c, st));
    }

    private void broadcast(Stream st) {
        for (Users.User w : users.watchers(st.user.jid))
            for (Stream t : streamsOf(w.jid)) if (t != st) send(t, presenceOf(st, t));
    }

    private void broadcastUnavailable(Stream st) {
        for (Users.User w : users.watchers(st.user.jid))
            for (Stream t : streamsOf(w.jid))
                if (t != st) send(t, Xml.of("presence").attr("type", "unavailable").attr("from", st.fullJid).attr("to", t.fullJid));
    }

    /** The presence of `from` as `to` receives it: show (not chat), status, device and avatar hash. */
    private Xml presenceOf(Stream from, Stream to) {
        Xml p = Xml.of("presence").attr("from", from.fullJid).attr("to", to.fullJid);
        String show = from.presence.childText("show");
        if (show != null && List.of("away", "dnd", "xa").contains(show)) p.add(Xml.of("show").text(show));
        String status = from.presence.childText("status");
        if (status != null && !status.isEmpty()) p.add(Xml.of("status").text(status));
        for (String n : List.of("device", "device-name", "version")) {
            String v = from.presence.childText(n);
            if (v != null) p.add(Xml.of(n).text(v));
        }
        String hash = from.user.avatarHash();
        if (hash != null) p.add(Xml.of("x").attr("xmlns", "vcard-temp:x:update").add(Xml.of("photo").text(hash)));
        return p;
    }

    private void iq(Stream st, Xml p) {
        String type = p.attr("type");
        // iq results and errors from the client stop here, and get or set queries in namespaces
        // this code does not handle are answered with service-unavailable even when they carry a
        // `to`. An RFC 6120 server would route iq stanzas addressed to another entity on to that
        // entity.
        if (!"get".equals(type) && !"set".equals(type)) return; // results and errors end here
        Xml query = p.child("query");
        String qns = query == null ? null : query.ns();
        if ("jabber:iq:roster".equals(qns)) {
            if ("set".equals(type)) {
                // A roster set here only updates the stored roster and answers the requester.
                // Under RFC 6121, a server also pushes the changed item to all of the user's
                // interested resources. This method sends no such roster push, so other logins of
                // the same account are not told.
                for (Xml item : query.children) updateRosterItem(st.user, item);
                send(st, result(st, p));
            } else {
                send(st, rosterResult(st, p.attr("id")));
            }
        } else if (REFLECTION.equals(qns)) {
            st.reflection = true;
            send(st, result(st, p)); // no query child: PROTOCOL.md §6
        } else if (SHARED_STATUS.equals(qns) && st.user.service().equals("gt")) {
            if ("set".equals(type)) setSharedStatus(st.user.jid, query);
            Xml q = sharedStatus.computeIfAbsent(st.user.jid, j -> defaultSharedStatus()).copy();
            send(st, result(st, p).add(q));
        } else if (p.child("vCard") != null && "get".equals(type)) {
            vCard(st, p);
        } else {
            send(st, error(st, p, "service-unavailable"));
        }
    }

    private Xml result(Stream st, Xml request) {
        return Xml.of("iq").attr("type", "result").attr("id", request.attr("id")).attr("to", st.fullJid);
    }

    private Xml error(Stream st, Xml request, String condition) {
        Xml e = Xml.of("iq").attr("type", "error").attr("id", request.attr("id")).attr("to", st.fullJid);
        if (request.attr("to") != null) e.attr("from", request.attr("to"));
        return e.add(Xml.of("error").attr("type", "cancel")
                .add(Xml.of(condition).attr("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas")));
    }

    private Xml rosterResult(Stream st, String id) {
        Xml query = Xml.of("query").attr("xmlns", "jabber:iq:roster");
        for (Users.RosterItem item : st.user.roster.values()) {
            // Every roster item goes out with subscription "both" and no ask state, whatever was
            // stored or requested; an XMPP server following RFC 6121 reports each item's actual
            // subscription state instead.
            Xml x = Xml.of("item").attr("jid", item.jid).attr("name", item.name).attr("subscription", "both");
            for (String g : item.groups) x.add(Xml.of("group").text(g));
            query.add(x);
        }
        return Xml.of("iq").attr("type", "result").attr("id", id).attr("to", st.fullJid).add(query);
    }

    private void updateRosterItem(Users.User user, Xml item) {
        String jid = item.attr("jid") == null ? null : bare(item.attr("jid"));
        if (jid == null) return;
        if ("remove".equals(item.attr("subscription"))) {
            user.roster.remove(jid);
            return;
        }
        List<String> groups = new ArrayList<>();
        for (Xml g : item.children) if (g.is("group") && g.text != null) groups.add(g.text);
        Users.RosterItem existing = user.roster.get(jid);
        if (existing == null) {
            user.roster.put(jid, new Users.RosterItem(jid, item.attr("name"), groups));
        } else {
            if (item.attr("name") != null) existing.name = item.attr("name");
            existing.groups = groups;
        }
    }

    private void vCard(Stream st, Xml p) {
        String to = p.attr("to");
        String asked = to == null ? st.user.jid : to.split("/")[0];
        Users.User u = users.get(bare(asked));
        if (u == null) {
            send(st, error(st, p, "item-not-found"));
            return;
        }
        Xml card = Xml.of("vCard").attr("xmlns", "vcard-temp").add(Xml.of("FN").text(u.name()));
        String avatar = u.avatarBase64();
        if (avatar != null)
            card.add(Xml.of("PHOTO").add(Xml.of("TYPE").text("image/png")).add(Xml.of("BINVAL").text(avatar)));
        send(st, Xml.of("iq").attr("type", "result").attr("id", p.attr("id")).attr("from", asked).attr("to", st.fullJid).add(card));
    }

    private static Xml defaultSharedStatus() {
        return Xml.of("query").attr("xmlns", SHARED_STATUS).attr("version", "2")
                .add(Xml.of("show").text("default")).add(Xml.of("status"))
                .add(Xml.of("invisible").attr("value", "false"));
    }

    /** Stores a Google shared status and applies it to every stream of the account. */
    private void setSharedStatus(String jid, Xml query) {
        Xml q = query.copy().attr("version", "2");
        sharedStatus.put(jid, q);
        for (Stream st : streamsOf(jid)) presence(st, presenceFromSharedStatus(jid));
    }

    private Xml presenceFromSharedStatus(String jid) {
        Xml q = sharedStatus.computeIfAbsent(jid, j -> defaultSharedStatus());
        Xml invisible = q.child("invisible");
        String show = invisible != null && "true".equalsIgnoreCase(invisible.attr("value")) ? "invisible"
                : "dnd".equals(q.childText("show")) ? "dnd" : "chat";
        Xml p = Xml.of("presence").add(Xml.of("show").text(show));
        if (q.childText("status") != null) p.add(Xml.of("status").text(q.childText("status")));
        return p;
    }

    private void message(Stream st, Xml p) {
        String to = p.attr("to");
        if (to == null) return;
        String target = bare(to);
        Xml out = p.copy().attr("from", st.fullJid).attr("pid", null);
        Xml receipt = null;
        for (Xml c : p.children)
            if ((c.is("received") || c.is("read")) && RECEIPTS.equals(c.ns())) receipt = c;
        if (p.child("body") != null) {
            String sid = String.valueOf(sids.incrementAndGet());
            long now = System.currentTimeMillis();
            out.attr("type", p.attr("type") == null ? "chat" : p.attr("type")).attr("sid", sid)
                    .attr("stimestamp", STIMESTAMP.format(Instant.ofEpochMilli(now)));
            server.history.add(new History.Msg(sid, p.attr("id"), st.user.jid, target, p.childText("body"), now));
            server.log("message", st.user.jid + " -> " + target + " [" + sid + "] " + p.childText("body"));
            deliver(target, out);
            for (Stream other : streamsOf(st.user.jid)) // the sender's other logins see what it sent
                if (other != st && other.reflection)
                    send(other, Xml.of("iq").attr("type", "set").attr("id", "reflect-" + sid).attr("to", other.fullJid)
                            .add(Xml.of("query").attr("xmlns", REFLECTION).add(out.copy().attr("to", target))));
            sendAck(st.session, false);
        } else {
            if (receipt != null) {
                server.history.receipt(receipt.attr("sid"), receipt.attr("id"), receipt.name, st.user.jid);
                server.log("receipt", st.user.jid + " -> " + target + " " + receipt.name + " " + receipt.attr("id"));
            }
            deliver(target, out);
        }
    }

    /**
     * Hands a stanza to every stream of the user, live or waiting for a resume (then it is also
     * pushed to the session's device address). A user who is not logged in reads it from history.
     */
    private void deliver(String bareJid, Xml stanza) {
        for (Stream t : streamsOf(bareJid)) {
            send(t, stanza.copy().attr("to", t.fullJid));
            if (t.session.conn == null && t.session.deviceAddress != null && stanza.child("body") != null)
                server.push(t.session.deviceAddress, t.user.jid, stanza);
        }
    }

    // ---- helpers ----

    /** "Bob@Host~gt/res" -> "bob@host". */
    static String bare(String address) {
        String s = address.split("/")[0];
        int tilde = s.indexOf('~');
        return (tilde < 0 ? s : s.substring(0, tilde)).toLowerCase();
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.strip());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    // ---- one TCP connection: a reader thread and a writer thread ----

    private static final String CLOSE = new String("close");

    final class Conn {
        private final Socket socket;
        private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void start() {
            Thread reader = new Thread(this::readLoop, "stub-chat-read");
            Thread writer = new Thread(this::writeLoop, "stub-chat-write");
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        void write(String xml) {
            if (!closed) out.add(xml);
            if (server.verbose) System.out.println("[stub chat] OUT " + xml);
        }

        void closeAfterFlush() {
            out.add(CLOSE);
        }

        void close() {
            closed = true;
            out.add(CLOSE);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            conns.remove(this);
        }

        private void readLoop() {
            Session s = null;
            boolean endedByClient = false;
            try {
                socket.setTcpNoDelay(true);
                Xml.Reader r = new Xml.Reader(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                Xml tag = r.readStart();
                if (tag == null || !tag.is("session")) {
                    close();
                    return;
                }
                if (server.verbose) System.out.println("[stub chat] IN  " + tag.startTag());
                s = open(this, tag);
                if (s == null) return;
                Xml p;
                while ((p = r.next()) != null) {
                    if (server.verbose) System.out.println("[stub chat] IN  " + p);
                    handle(this, s, p);
                }
                endedByClient = r.endTagSeen;
                if (endedByClient) write("</session>");
            } catch (IOException | RuntimeException e) {
                if (!closed && server.verbose) System.out.println("[stub chat] connection error: " + e);
            } finally {
                closed(this, s, endedByClient);
                closeAfterFlush();
            }
        }

        private void writeLoop() {
            try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
                while (true) {
                    String xml = out.take();
                    if (xml == CLOSE) break;
                    w.write(xml);
                    if (out.isEmpty()) w.flush();
                }
                w.flush();
            } catch (IOException | InterruptedException ignored) {
            } finally {
                close();
            }
        }
    }
}

// Stand-in of the chat services' account data (stub servers, see stubs/server/README.md): reads
// stubs/users.txt, an INI-like plain file with one [bare-jid] block per account.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class Users {

    /** One account. Roster items are kept in file order; name and groups may be changed by the app. */
    public static final class User {
        public final String jid;
        public final Map<String, String> props = new LinkedHashMap<>();
        public final Map<String, RosterItem> roster = new LinkedHashMap<>();
        private String avatarBase64;

        User(String jid) {
            this.jid = jid;
        }

        public String get(String key) {
            return props.get(key);
        }

        /** pp, gt or fb: the "service" key, else from the domain. */
        public String service() {
            String s = props.get("service");
            if (s != null) return s;
            String domain = domain(jid);
            return domain.equals("gmail.com") ? "gt" : domain.equals("chat.facebook.com") ? "fb" : "pp";
        }

        public String localPart() {
            return jid.substring(0, jid.indexOf('@') < 0 ? jid.length() : jid.indexOf('@'));
        }

        public String name() {
            return props.getOrDefault("name", localPart());
        }

        /** The password (pp), authorisation code or refresh token (gt), access token (fb). */
        public boolean acceptsPassword(String password) {
            if (password == null || password.isEmpty()) return false;
            return password.equals(props.get("password")) || password.equals(props.get("refresh_token"));
        }

        /** Base64 PNG made from the "avatar" colour, or null if the user has none. */
        public synchronized String avatarBase64() {
            String colour = props.get("avatar");
            if (colour == null || colour.isEmpty()) return null;
            if (avatarBase64 == null) avatarBase64 = renderAvatar(Color.decode(colour));
            return avatarBase64;
        }

        /** SHA-1 of the avatar bytes, as XMPP vCard-based avatars announce it in presence. */
        public String avatarHash() {
            String b64 = avatarBase64();
            if (b64 == null) return null;
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(b64)));
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static final class RosterItem {
        public final String jid;
        public volatile String name;
        public volatile List<String> groups;

        RosterItem(String jid, String name, List<String> groups) {
            this.jid = jid;
            this.name = name;
            this.groups = groups;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();

    public static Users load(Path file) throws IOException {
        Users u = new Users();
        User current = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new User(line.substring(1, line.length() - 1).strip().toLowerCase());
                u.users.put(current.jid, current);
            } else if (current != null && line.contains("=")) {
                int eq = line.indexOf('=');
                current.props.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
            }
        }
        // rosters name the contacts' bare jids; the item name is the contact's own name
        for (User user : u.users.values()) {
            List<String> groups = List.of(user.props.getOrDefault("group", "Friends"));
            for (String c : user.props.getOrDefault("roster", "").split(",")) {
                String jid = c.strip().toLowerCase();
                if (jid.isEmpty()) continue;
                User contact = u.users.get(jid);
                user.roster.put(jid, new RosterItem(jid, contact == null ? jid : contact.name(), groups));
            }
        }
        return u;
    }

    public User get(String bareJid) {
        return bareJid == null ? null : users.get(bareJid.toLowerCase());
    }

    public Collection<User> all() {
        return users.values();
    }

    /** The first user whose key equals the value, e.g. ("google_token", T). */
    public User findBy(String key, String value) {
        if (value == null) return null;
        for (User u : users.values()) if (value.equals(u.get(key))) return u;
        return null;
    }

    /** Users whose roster holds the given bare jid: those who see its presence. */
    public List<User> watchers(String bareJid) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (u.roster.containsKey(bareJid)) list.add(u);
        return list;
    }

    public static String domain(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? "" : jid.substring(at + 1);
    }

    /** A 64x64 PNG: a filled circle in the given colour on white. */
    private static String renderAvatar(Color colour) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(colour);
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

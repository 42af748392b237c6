// Stand-in of the chat proxy's XML layer (stub servers, see stubs/server/README.md): one element
// tree class, a writer, and a small tolerant reader for the endless per-connection XML document of
// PROTOCOL.md §3. The reader accepts numeric references to lone surrogates (&#55357;&#56832;),
// which commons-lang escapeXml writes for characters outside the BMP and strict parsers reject.
package stubs.server;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Xml {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Xml> children = new ArrayList<>();
    public String text;

    public Xml(String name) {
        this.name = name;
    }

    public static Xml of(String name) {
        return new Xml(name);
    }

    /** Sets an attribute; a null value removes it. */
    public Xml attr(String key, String value) {
        if (value == null) attrs.remove(key);
        else attrs.put(key, value);
        return this;
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    public Xml add(Xml child) {
        if (child != null) children.add(child);
        return this;
    }

    public Xml text(String t) {
        text = t;
        return this;
    }

    /** Local name: a prefix such as "stream:" is ignored. */
    public boolean is(String n) {
        return local(name).equals(n);
    }

    public String ns() {
        return attrs.get("xmlns");
    }

    public Xml child(String n) {
        for (Xml c : children) if (c.is(n)) return c;
        return null;
    }

    public String childText(String n) {
        Xml c = child(n);
        return c == null ? null : c.text;
    }

    public Xml copy() {
        Xml x = new Xml(name).text(text);
        x.attrs.putAll(attrs);
        for (Xml c : children) x.add(c.copy());
        return x;
    }

    private static String local(String n) {
        int i = n.indexOf(':');
        return i < 0 ? n : n.substring(i + 1);
    }

    // ---- writing ----

    public String startTag() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attrs.entrySet())
            sb.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        return sb.append('>').toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        String start = startTag();
        if ((text == null || text.isEmpty()) && children.isEmpty()) {
            sb.append(start, 0, start.length() - 1).append("/>");
            return;
        }
        sb.append(start);
        if (text != null) sb.append(escape(text));
        for (Xml c : children) c.write(sb);
        sb.append("</").append(name).append('>');
    }

    /** Escapes markup characters and drops characters XML 1.0 does not allow. */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- reading ----

    /**
     * Reads one endless document: {@link #readStart()} gives the unclosed root tag, then
     * {@link #next()} gives each complete child element until the root's end tag (null).
     * Text between top-level elements, comments, processing instructions and DOCTYPEs are skipped.
     */
    public static final class Reader {
        private final java.io.Reader in;
        private int peeked = -2;
        /** True once the root's end tag was read (the peer closed the document on purpose). */
        public boolean endTagSeen;

        public Reader(java.io.Reader in) {
            this.in = in;
        }

        /** The opening tag of the document (attributes only). Null at end of input. */
        public Xml readStart() throws IOException {
            return nextTag(true);
        }

        /** The next complete top-level element, or null at the root's end tag or end of input. */
        public Xml next() throws IOException {
            return nextTag(false);
        }

        private Xml nextTag(boolean startOnly) throws IOException {
            while (true) {
                int c = read();
                if (c < 0) return null;
                if (c != '<') continue; // stray text between packets
                int d = peek();
                if (d == '/') {
                    readUntil('>');
                    endTagSeen = true;
                    return null;
                }
                if (d == '?' || d == '!') {
                    skipSpecial(null);
                    continue;
                }
                Xml x = new Xml(readName());
                boolean empty = readAttributes(x);
                if (!startOnly && !empty) readContent(x);
                return x;
            }
        }

        /** Reads attributes up to '>'; true if the tag closed itself. */
        private boolean readAttributes(Xml x) throws IOException {
            while (true) {
                skipSpace();
                int c = read();
                if (c < 0) throw new EOFException();
                if (c == '>') return false;
                if (c == '/') {
                    readUntil('>');
                    return true;
                }
                StringBuilder key = new StringBuilder().append((char) c);
                while ((c = peek()) >= 0 && c != '=' && c != '>' && c != '/' && !Character.isWhitespace(c))
                    key.append((char) read());
                skipSpace();
                if (peek() != '=') { // attribute without value: tolerate
                    x.attr(key.toString(), "");
                    continue;
                }
                read();
                skipSpace();
                int quote = read();
                StringBuilder value = new StringBuilder();
                if (quote == '\'' || quote == '"') {
                    while ((c = read()) != quote) {
                        if (c < 0) throw new EOFException();
                        if (c == '&') entity(value);
                        else value.append((char) c);
                    }
                } else { // unquoted value: tolerate
                    value.append((char) quote);
                    while ((c = peek()) >= 0 && c != '>' && c != '/' && !Character.isWhitespace(c))
                        value.append((char) read());
                }
                x.attr(key.toString(), value.toString());
            }
        }

        private void readContent(Xml x) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c < 0) throw new EOFException();
                if (c == '&') {
                    entity(text);
                } else if (c != '<') {
                    text.append((char) c);
                } else {
                    int d = peek();
                    if (d == '/') {
                        readUntil('>');
                        break;
                    } else if (d == '!' || d == '?') {
                        skipSpecial(text);
                    } else {
                        Xml child = new Xml(readName());
                        if (!readAttributes(child)) readContent(child);
                        x.add(child);
                    }
                }
            }
            if (text.length() > 0 && (x.children.isEmpty() || !text.toString().isBlank()))
                x.text = text.toString();
        }

        /** After '<' with '!' or '?' next: comment, CDATA (appended to text), PI or DOCTYPE. */
        private void skipSpecial(StringBuilder text) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = read()) >= 0) {
                sb.append((char) c);
                String s = sb.toString();
                if (s.startsWith("!--")) {
                    if (s.length() >= 5 && s.endsWith("-->")) return;
                } else if (s.startsWith("![CDATA[")) {
                    if (s.endsWith("]]>")) {
                        if (text != null) text.append(s, 8, s.length() - 3);
                        return;
                    }
                } else if (c == '>' && !"![CDATA[".startsWith(s) && !"!--".startsWith(s)) {
                    return;
                }
            }
            throw new EOFException();
        }

        /** After '&': decodes a named or numeric reference; a lone surrogate is kept as a char. */
        private void entity(StringBuilder out) throws IOException {
            StringBuilder ref = new StringBuilder();
            int c;
            while ((c = peek()) >= 0 && c != ';' && c != '<' && c != '&' && ref.length() < 12
                    && !Character.isWhitespace(c))
                ref.append((char) read());
            if (c != ';') { // not a reference: keep the text as it came
                out.append('&').append(ref);
                return;
            }
            read();
            String r = ref.toString();
            switch (r) {
                case "lt": out.append('<'); return;
                case "gt": out.append('>'); return;
                case "amp": out.append('&'); return;
                case "apos": out.append('\''); return;
                case "quot": out.append('"'); return;
                default:
            }
            try {
                if (r.startsWith("#x") || r.startsWith("#X")) {
                    out.appendCodePoint(Integer.parseInt(r.substring(2), 16));
                    return;
                }
                if (r.startsWith("#")) {
                    out.appendCodePoint(Integer.parseInt(r.substring(1)));
                    return;
                }
            } catch (IllegalArgumentException e) {
                // falls through: kept literally
            }
            out.append('&').append(r).append(';');
        }

        private String readName() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = peek()) >= 0 && c != '>' && c != '/' && !Character.isWhitespace(c))
                sb.append((char) read());
            if (sb.length() == 0) throw new IOException("element name expected");
            return sb.toString();
        }

        private void readUntil(char end) throws IOException {
            int c;
            while ((c = read()) != end) if (c < 0) throw new EOFException();
        }

        private void skipSpace() throws IOException {
            while (peek() >= 0 && Character.isWhitespace(peek())) read();
        }

        private int peek() throws IOException {
            if (peeked == -2) peeked = in.read();
            return peeked;
        }

        private int read() throws IOException {
            int c = peek();
            peeked = -2;
            return c;
        }
    }
}

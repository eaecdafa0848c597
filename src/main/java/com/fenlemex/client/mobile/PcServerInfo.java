/*
 * Reads the server tables out of a serverinfo.py text and turns them into an immutable list of
 * servers with their channels, without running any Python. parse scans for top-level `name =
 * value` lines and hands each value to a small Parser that understands dicts, quoted strings,
 * non-negative integers, True/False and references to earlier names with optional `[key]`
 * subscripts. Every parsed value goes into one shared name table, so a later assignment can refer
 * to an earlier one. After scanning, REGION_DICT and REGION_AUTH_SERVER_DICT are walked in
 * ascending key order to build Server and Channel objects. MARKADDR_DICT optionally adds a mark
 * address to each server.
 */
package com.fenlemex.client.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts only the server-table assignments of serverinfo.py.
 * The parser supports Python literals, but evaluates no code.
 */
final class PcServerInfo {

    /**
     * Servers in ascending region order, then ascending area order within a region.
     */
    final List<Server> servers;
    /**
     * Largest channel count of any server, or 0 for an empty list, which parse never produces.
     */
    final int maxChannels;

    private PcServerInfo(List<Server> servers) {
        this.servers = Collections.unmodifiableList(servers);
        maxChannels = servers.stream().mapToInt(s -> s.channels.size()).max().orElse(0);
    }

    /**
     * One server built from a REGION_DICT area entry, with the auth address taken from the same
     * region and area in REGION_AUTH_SERVER_DICT.
     */
    static final class Server {
        final int region;
        final int id;
        final String name;
        final String authHost;
        final int authPort;
        final String state;
        final String flag;
        final List<Channel> channels;
        /**
         * Left as "" and 0 unless MARKADDR_DICT has a dict for this server's key; parse sets them
         * after construction.
         */
        String markHost = "";
        int markPort;

        Server(int region, int id, String name, String authHost, int authPort,
               String state, String flag, List<Channel> channels) {
            this.region = region;
            this.id = id;
            this.name = name;
            this.authHost = authHost;
            this.authPort = authPort;
            this.state = state;
            this.flag = flag;
            this.channels = Collections.unmodifiableList(channels);
        }

        /**
         * TCP ports in channel order, which is ascending channel key.
         */
        int[] ports() {
            return channels.stream().mapToInt(c -> c.tcp).toArray();
        }
    }

    /**
     * One channel entry; host and tcp are unique as a pair within its server.
     */
    static final class Channel {
        final String name;
        final String host;
        final int tcp;
        final int udp;
        Channel(String name, String host, int tcp, int udp) {
            this.name = name;
            this.host = host;
            this.tcp = tcp;
            this.udp = udp;
        }
    }

    private static IOException error(String message) {
        return new IOException("serverinfo.py: " + message);
    }

    private static Map<?, ?> dict(Object value) throws IOException {
        if (!(value instanceof Map)) throw error("Sözlük bekleniyor");
        return (Map<?, ?>) value;
    }

    /**
     * The 253-character limit is checked on the untrimmed value, and the result is trimmed; blank
     * or non-string values are rejected.
     */
    private static String text(Object value) throws IOException {
        if (!(value instanceof String) || ((String) value).trim().isEmpty()
                || ((String) value).length() > 253) throw error("Geçersiz metin");
        return ((String) value).trim();
    }

    private static String host(Object value) throws IOException {
        String host = text(value);
        // Only letters, digits and `._:%-` are allowed, so an address with spaces or a scheme is
        // rejected.
        if (!host.matches("[a-zA-Z0-9._:%-]+")) throw error("Geçersiz sunucu adresi");
        return host;
    }

    private static int number(Object value) throws IOException {
        // Parser only produces Integer for digit runs, so this rejects strings, booleans, dicts
        // and missing (null) values.
        if (!(value instanceof Integer) || ((Integer) value) < 0) throw error("Geçersiz sayı");
        return (Integer) value;
    }

    private static int port(Object value) throws IOException {
        int result = number(value);
        if (result < 1 || result > 65535) throw error("Port 1..65535 olmalı");
        return result;
    }

    /**
     * Every key must be a non-negative Integer; a string key such as "channel" makes this throw.
     * Sorting gives the iteration order used for servers and channels.
     */
    private static List<Integer> keys(Map<?, ?> map) throws IOException {
        List<Integer> result = new ArrayList<>();
        for (Object key : map.keySet()) result.add(number(key));
        Collections.sort(result);
        return result;
    }

    static PcServerInfo parse(String source) throws IOException {
        // Size cap before any regex work; the Parser's own limits apply per assignment.
        if (source.length() > 65_536) throw error("Dosya çok büyük");
        Map<String, Object> names = new HashMap<>();
        // Pre-seeded so values can reference STATE_NONE even though its own assignment is skipped
        // below; other STATE_ names stay undefined and fail as unknown references.
        names.put("STATE_NONE", "NONE");
        // Matches only names at the start of a line, so indented lines are never treated as
        // assignments.
        Matcher assignment = Pattern.compile("(?m)^([A-Za-z_][A-Za-z_0-9]*)[ \\t]*=[ \\t]*")
                .matcher(source);
        int consumed = 0;
        while (assignment.find()) {
            // Skips matches that fall inside a value already parsed, e.g. a line within a
            // multi-line dict that happens to look like `x = `.
            if (assignment.start() < consumed) continue;
            String name = assignment.group(1);
            if (name.equals("STATE_NONE") || name.startsWith("STATE_")
                    || name.equals("SERVER_STATE_DICT") || name.equals("CHANNEL_STATUS_KEYS")) {
                continue; // state declarations are skipped
            }
            Parser parser = new Parser(source, assignment.end(), names);
            // The whole right-hand side must be one literal; anything left on the line other than
            // a comment makes endAssignment throw.
            Object value = parser.value(0);
            parser.endAssignment();
            // A second assignment to the same name throws instead of overwriting.
            if (names.put(name, value) != null) throw error("Yinelenen tanım: " + name);
            consumed = parser.pos;
        }
        Map<?, ?> regions = dict(names.get("REGION_DICT"));
        Map<?, ?> authAreas = dict(names.get("REGION_AUTH_SERVER_DICT"));
        List<Server> result = new ArrayList<>();
        for (int region : keys(regions)) {
            Map<?, ?> areas = dict(regions.get(region));
            // Every region in REGION_DICT needs an auth entry; dict(null) throws when it is
            // absent.
            Map<?, ?> auth = dict(authAreas.get(region));
            for (int area : keys(areas)) {
                Map<?, ?> server = dict(areas.get(area));
                Map<?, ?> authServer = dict(auth.get(area));
                Map<?, ?> rawChannels = dict(server.get("channel"));
                List<Channel> channels = new ArrayList<>();
                Set<String> endpoints = new HashSet<>();
                for (int channel : keys(rawChannels)) {
                    Map<?, ?> c = dict(rawChannels.get(channel));
                    String chHost = host(c.get("ip"));
                    int tcp = port(c.get("tcp_port"));
                    // The same host and TCP port twice within one server is rejected; the same
                    // endpoint in different servers is allowed.
                    if (!endpoints.add(chHost + ":" + tcp)) throw error("Yinelenen kanal adresi");
                    channels.add(new Channel(text(c.get("name")), chHost, tcp, port(c.get("udp_port"))));
                }
                // Checked after building, so a server with an empty channel dict fails here.
                if (channels.isEmpty() || channels.size() > 16) throw error("Kanal sayısı 1..16 olmalı");
                // Missing state defaults to "NONE" and missing flag to "ALL"; if present, either
                // must be non-blank text.
                result.add(new Server(region, area, text(server.get("name")), host(authServer.get("ip")),
                        port(authServer.get("port")), server.containsKey("state") ? text(server.get("state")) : "NONE",
                        server.containsKey("flag") ? text(server.get("flag")) : "ALL", channels));
                if (names.get("MARKADDR_DICT") instanceof Map) {
                    // The mark key is region * 1000 + area * 10, so region 2, area 3 looks up
                    // 2030. A missing or non-dict entry leaves the defaults.
                    Object raw = ((Map<?, ?>) names.get("MARKADDR_DICT")).get(region * 1_000 + area * 10);
                    if (raw instanceof Map) {
                        Map<?, ?> mark = (Map<?, ?>) raw;
                        Server current = result.get(result.size() - 1);
                        current.markHost = host(mark.get("ip"));
                        current.markPort = port(mark.get("tcp_port"));
                    }
                }
            }
        }
        // The 1..16 limit counts servers across all regions together.
        if (result.isEmpty() || result.size() > 16) throw error("Sunucu sayısı 1..16 olmalı");
        return new PcServerInfo(result);
    }

    /**
     * Recursive-descent reader for one assignment value, starting at a given offset and leaving
     * pos just after the value.
     */
    private static final class Parser {
        final String source;
        final Map<String, Object> vars;
        int pos;
        /**
         * Counts every value() call in this assignment, nested ones included, to cap total work at
         * 4096 values.
         */
        int count;
        Parser(String source, int start, Map<String, Object> vars) {
            this.source = source;
            pos = start;
            this.vars = vars;
        }
        /**
         * Skips whitespace, including newlines, and `#` comments up to the end of the line.
         */
        void space() {
            while (pos < source.length()) {
                char c = source.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '#') {
                    while (pos < source.length() && source.charAt(pos) != '\n') pos++;
                } else return;
            }
        }
        boolean take(char c) {
            space();
            if (pos < source.length() && source.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }
        void need(char c) throws IOException {
            if (!take(c)) throw error("Beklenen işaret: " + c);
        }
        /**
         * Unlike space(), stops at a newline, so a second expression on the same line is rejected
         * while trailing comments are allowed.
         */
        void endAssignment() throws IOException {
            while (pos < source.length() && (source.charAt(pos) == ' '
                    || source.charAt(pos) == '\t' || source.charAt(pos) == '\r')) pos++;
            if (pos < source.length() && source.charAt(pos) != '\n' && source.charAt(pos) != '#')
                throw error("Desteklenmeyen ifade");
        }
        Object value(int depth) throws IOException {
            // Depth limits nesting to 16 levels. Together with count, this bounds recursion and
            // size for hostile input.
            if (depth > 16 || ++count > 4_096) throw error("Veri sınırı aşıldı");
            space();
            if (pos >= source.length()) throw error("Eksik değer");
            char c = source.charAt(pos);
            if (c == '{') {
                pos++;
                Map<Object, Object> map = new LinkedHashMap<>();
                // Accepts `{}` as well as a trailing comma before `}` through the loop below.
                if (take('}')) return map;
                do {
                    Object key = value(depth + 1);
                    // Keys are parsed like any value, so a name reference resolving to a string or
                    // integer is a valid key.
                    if (!(key instanceof String) && !(key instanceof Integer)) throw error("Geçersiz anahtar");
                    need(':');
                    // Duplicate keys in one dict literal throw instead of keeping the last one.
                    if (map.put(key, value(depth + 1)) != null) throw error("Yinelenen anahtar");
                    if (take('}')) return map;
                    need(',');
                } while (!take('}'));
                return map;
            }
            if (c == '\'' || c == '"') {
                pos++;
                StringBuilder out = new StringBuilder();
                while (pos < source.length()) {
                    char v = source.charAt(pos++);
                    if (v == c) return out.toString();
                    if (v == '\\') {
                        if (pos >= source.length()) throw error("Eksik kaçış");
                        char e = source.charAt(pos++);
                        // Only \n, \r, \t, backslash and both quote escapes are supported; any
                        // other escape throws.
                        if (e == 'n') out.append('\n');
                        else if (e == 'r') out.append('\r');
                        else if (e == 't') out.append('\t');
                        else if (e == '\\' || e == '\'' || e == '"') out.append(e);
                        else throw error("Desteklenmeyen kaçış");
                    } else {
                        // Raw line breaks end the literal with an error, so triple-quoted or
                        // multi-line strings are not accepted.
                        if (v == '\n' || v == '\r') throw error("Kapanmayan metin");
                        out.append(v);
                    }
                    if (out.length() > 4_096) throw error("Metin çok uzun");
                }
                throw error("Kapanmayan metin");
            }
            // No sign or decimal point is read: `-1` fails as an unsupported expression, and `1.5`
            // leaves `.5` for the caller to reject.
            if (Character.isDigit(c)) {
                int start = pos;
                while (pos < source.length() && Character.isDigit(source.charAt(pos))) pos++;
                // Digit runs above Integer.MAX_VALUE throw here.
                try { return Integer.parseInt(source.substring(start, pos)); }
                catch (NumberFormatException e) { throw error("Sayı sınırı aşıldı"); }
            }
            int start = pos;
            while (pos < source.length()
                    && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) pos++;
            if (start == pos) throw error("Desteklenmeyen Python ifadesi");
            String name = source.substring(start, pos);
            Object result;
            if (name.equals("True")) result = Boolean.TRUE;
            else if (name.equals("False")) result = Boolean.FALSE;
            else {
                // Only names assigned earlier in the file, plus the pre-seeded STATE_NONE,
                // resolve.
                if (!vars.containsKey(name)) throw error("Bilinmeyen referans: " + name);
                result = vars.get(name);
            }
            // Reads a chain such as `X[1]["channel"]`. Only spaces and tabs may precede `[`, and
            // save rewinds that whitespace when no subscript follows.
            for (int save = pos; ; ) {
                while (pos < source.length() && (source.charAt(pos) == ' '
                        || source.charAt(pos) == '\t')) pos++;
                if (pos >= source.length()) break;
                if (source.charAt(pos) != '[') { pos = save; break; }
                pos++;
                Object key = value(depth + 1);
                need(']');
                // Each subscript needs a dict on its left and an existing key; a missing key
                // throws rather than giving null.
                result = dict(result).get(key);
                if (result == null) throw error("Eksik sözlük anahtarı");
                save = pos;
            }
            return result;
        }
    }
}

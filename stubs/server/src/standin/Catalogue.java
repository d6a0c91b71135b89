/*
 * Local stand-in for the app's servers (not the real service): the congress catalogue. At start it
 * builds one SQLite package per data/<name>.sql (schema.sql first, dates relative to today), keeps
 * the server-side rows (list entry, and_p, surveys, b2match meetings, tweets) and answers the
 * signed congress lists.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sqlite.Function;

final class Catalogue {

    static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** One congress: its list entry, its package and what the services need from its data. */
    static final class Congress {
        String name, longname, place, minVer, priv, keyword, version, json;
        int id, localId;
        ZoneId zone;
        ZonedDateTime start, end;
        byte[] pack, dataPack;
        String dataVersion;
        final Map<String, String> andP = new LinkedHashMap<>();
        final Set<Integer> events = new HashSet<>(), sessions = new HashSet<>();
        final Map<Integer, Set<Integer>> exhibitionStands = new HashMap<>();
        final List<Map<String, Object>> surveys = new ArrayList<>(), meetings = new ArrayList<>();

        boolean isPrivate() {
            return "true".equalsIgnoreCase(priv);
        }

        boolean flag(String key) {
            return "true".equalsIgnoreCase(andP.get(key));
        }
    }

    /** A tweet of the stand-in's Twitter API; id grows with time like real tweet ids. */
    static final class Tweet {
        long id;
        String author, name, text, media;
        ZonedDateTime time;
    }

    final LocalDate day = LocalDate.now();
    final String base;
    final String appVersion;
    final List<Congress> congresses = new ArrayList<>();
    final List<Tweet> tweets = new ArrayList<>();
    /** Titles of the pages the data links to (documents, web streams), by absolute link. */
    final Map<String, String> pages = new HashMap<>();
    final Set<String> hls = new HashSet<>();
    private final PrivateKey key;

    Catalogue(File dir, String base) throws Exception {
        this.base = base;
        key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "keys/list-signing.pk8").toPath())));
        File data = new File(dir, "data");
        appVersion = read(new File(data, "app_version.txt")).trim();
        String schema = read(new File(data, "schema.sql"));
        File[] files = data.listFiles((d, n) -> n.endsWith(".sql") && !n.equals("schema.sql"));
        Arrays.sort(files);
        for (File f : files) {
            congresses.add(build(f.getName().replace(".sql", ""), schema, read(f)));
        }
        tweets.sort(Comparator.comparing((Tweet t) -> t.time));
        // Below the 22-bit shift this stub puts the tweet's index in time order, where Twitter ids
        // carry worker and sequence numbers; ids still grow with time, and tweets with equal times
        // are told apart by the index.
        for (int n = 0; n < tweets.size(); n++) {
            // The layout of real tweet ids: milliseconds since 2010-11-04 shifted left by 22 bits.
            tweets.get(n).id = ((tweets.get(n).time.toInstant().toEpochMilli() - 1288834974657L) << 22) | n;
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    Congress byName(String name) {
        return congresses.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    Congress byId(int id) {
        return congresses.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    /**
     * The answer to /availableCon2/resources/entities.tcongresses/<args>, or null for an unknown
     * shape: date/from/to/page/size (overlapping the window, newest first), dates-asc/from/to/page/size
     * (starting in the window, soonest first), pname/text/page/size, ids/a,b and keyword/word.
     */
    String list(List<String> args) {
        if (args.isEmpty()) return null;
        String kind = args.get(0);
        List<Congress> found;
        switch (kind) {
            case "date":
            case "dates-asc":
                if (args.size() != 5) return null;
                long from = Long.parseLong(args.get(1)), to = Long.parseLong(args.get(2));
                boolean asc = kind.equals("dates-asc");
                found = page(c -> asc ? epoch(c.start) >= from && epoch(c.start) <= to
                                : epoch(c.start) <= to && epoch(c.end) >= from,
                        asc, args.get(3), args.get(4));
                break;
            case "pname":
                if (args.size() != 4) return null;
                String text = args.get(1).toLowerCase();
                found = page(c -> c.longname.toLowerCase().contains(text) || c.name.toLowerCase().contains(text),
                        false, args.get(2), args.get(3));
                break;
            case "ids":
                if (args.size() > 2) return null;
                found = new ArrayList<>();
                for (String id : args.size() == 2 ? args.get(1).split(",") : new String[0]) {
                    Congress c = id.isEmpty() ? null : byId(Integer.parseInt(id.trim()));
                    if (c != null && !found.contains(c)) found.add(c);
                }
                break;
            case "keyword":
                if (args.size() != 2) return null;
                found = congresses.stream().filter(c -> c.isPrivate() && args.get(1).equals(c.keyword))
                        .collect(Collectors.toList());
                break;
            default:
                return null;
        }
        String json = found.stream().map(c -> c.json).collect(Collectors.joining(",", "{\"tCongresses\":[", "]}"));
        return sign(json) + ";" + json;
    }

    private List<Congress> page(Predicate<Congress> filter, boolean asc, String page, String size) {
        int p = Integer.parseInt(page), n = Integer.parseInt(size);
        Comparator<Congress> byStart = Comparator.comparing(c -> c.start);
        return congresses.stream().filter(c -> !c.isPrivate()).filter(filter)
                .sorted(asc ? byStart : byStart.reversed())
                .skip((long) p * n).limit(n).collect(Collectors.toList());
    }

    private static long epoch(ZonedDateTime t) {
        return t.toEpochSecond();
    }

    /** Base64 of the SHA1withRSA signature over the UTF-8 bytes of text. */
    String sign(String text) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Congress build(String name, String schema, String sql) throws Exception {
        Congress g = new Congress();
        g.name = name;
        File db = File.createTempFile("standin-" + name + "-", ".sqlite");
        db.deleteOnExit();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            fn(c, "t", a -> day.plusDays(Integer.parseInt(a[0])).atTime(java.time.LocalTime.parse(a[1])).format(SQL_TIME));
            fn(c, "d", a -> day.plusDays(Integer.parseInt(a[0])) + " 00:00:00");
            fn(c, "u", a -> base + a[0]);
            exec(c, schema);
            exec(c, sql);
            try (Statement st = c.createStatement()) {
                ResultSet r = st.executeQuery("select id, longname, place, zone, min_ver, priv, keyword from srv_congress");
                if (!r.next()) throw new IllegalStateException(name + ": no srv_congress row");
                g.id = r.getInt(1);
                g.longname = r.getString(2);
                g.place = r.getString(3);
                g.zone = ZoneId.of(r.getString(4));
                g.minVer = r.getString(5);
                g.priv = r.getString(6);
                g.keyword = r.getString(7);
                r = st.executeQuery("select id, start_time, end_time from congress");
                if (!r.next()) throw new IllegalStateException(name + ": no congress row");
                g.localId = r.getInt(1);
                g.start = local(r.getString(2), g.zone);
                g.end = local(r.getString(3), g.zone);
                fn(c, "utc", a -> a[0] == null ? null
                        : local(a[0], g.zone).withZoneSameInstant(ZoneOffset.UTC).format(SQL_TIME));
                for (String t : new String[] {"tsession", "event"}) {
                    st.executeUpdate("update " + t + " set start_time_utc = utc(start_time), end_time_utc = utc(end_time)");
                }
                r = st.executeQuery("select key, value from srv_param");
                while (r.next()) g.andP.put(r.getString(1), r.getString(2));
                rows(st, "select id from event", m -> g.events.add(((Number) m.get("id")).intValue()));
                rows(st, "select id from tsession", m -> g.sessions.add(((Number) m.get("id")).intValue()));
                rows(st, "select exhibition_id e, stand_id s from exhibition_stand", m -> g.exhibitionStands
                        .computeIfAbsent(((Number) m.get("e")).intValue(), k -> new HashSet<>()).add(((Number) m.get("s")).intValue()));
                rows(st, "select * from srv_survey order by id", g.surveys::add);
                rows(st, "select * from srv_meeting", g.meetings::add);
                rows(st, "select link, name from document union all select v.videolink, s.name from videostream v "
                        + "join linkinfo l on (v.linkinfo_id = l.id) join session_videostream sv on (sv.videostream_id = v.id) "
                        + "join tsession s on (s.id = sv.session_id) where l.link <> 'hls'",
                        m -> pages.put((String) m.get("link"), (String) m.get("name")));
                rows(st, "select v.videolink from videostream v join linkinfo l on (v.linkinfo_id = l.id) where l.link = 'hls'",
                        m -> hls.add((String) m.get("videolink")));
                rows(st, "select * from srv_tweet", m -> {
                    Tweet t = new Tweet();
                    t.author = (String) m.get("author");
                    t.name = (String) m.get("name");
                    t.text = (String) m.get("text");
                    t.media = (String) m.get("media");
                    t.time = local((String) m.get("time"), g.zone);
                    tweets.add(t);
                });
                for (String t : new String[] {"congress", "param", "survey", "meeting", "tweet"}) {
                    st.executeUpdate("drop table srv_" + t);
                }
                st.executeUpdate("vacuum");
            }
        }
        byte[] bytes = Files.readAllBytes(db.toPath());
        db.delete();
        g.pack = g.dataPack = zip(name, bytes);
        // Dates in the package move with today, so the version names the day and the data.
        g.version = g.dataVersion = day.toString().replace("-", "") + "." + crc(schema + sql);
        g.json = entry(g);
        return g;
    }

    /**
     * For tests: serves as a newer version the package of the data file with sql run on it; an
     * empty sql serves the data file's package again.
     */
    synchronized void amend(Congress g, String sql) throws Exception {
        if (sql.trim().isEmpty()) {
            g.pack = g.dataPack;
            g.version = g.dataVersion;
            return;
        }
        File db = File.createTempFile("standin-" + g.name + "-", ".sqlite");
        db.deleteOnExit();
        try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(g.dataPack))) {
            z.getNextEntry();
            Files.copy(z, db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            exec(c, sql);
        }
        g.pack = zip(g.name, Files.readAllBytes(db.toPath()));
        db.delete();
        g.version = g.dataVersion + "." + crc(sql);
    }

    private static byte[] zip(String name, byte[] bytes) throws java.io.IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(bytes);
            z.closeEntry();
        }
        return zip.toByteArray();
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    private String entry(Congress g) {
        StringBuilder b = new StringBuilder("{");
        b.append("\"id\":").append(g.id).append(",\"localId\":").append(g.localId)
                .append(",\"name\":").append(Json.q(g.name)).append(",\"longname\":").append(Json.q(g.longname))
                .append(",\"place\":").append(Json.q(g.place)).append(",\"path\":").append(Json.q(g.name))
                .append(",\"startDate\":").append(Json.q(g.start.format(LIST_TIME)))
                .append(",\"endDate\":").append(Json.q(g.end.format(LIST_TIME)));
        if (g.minVer != null) b.append(",\"ver\":[{\"version\":").append(Json.q(g.minVer)).append("}]");
        b.append(",\"and_p\":").append(g.andP.entrySet().stream()
                .map(e -> "{\"keyV\":" + Json.q(e.getKey()) + ",\"valV\":" + Json.q(e.getValue()) + "}")
                .collect(Collectors.joining(",", "[", "]")));
        b.append(",\"icon\":").append(Json.q(base + "/img/icon_" + g.name + "_96x96.png"))
                .append(",\"banner\":").append(Json.q(base + "/img/banner_" + g.name + "_640x200.png"))
                .append(",\"priv\":").append(Json.q(g.isPrivate() ? "true" : "false"));
        return b.append("}").toString();
    }

    static ZonedDateTime local(String sqlTime, ZoneId zone) {
        return LocalDateTime.parse(sqlTime, SQL_TIME).atZone(zone);
    }

    private interface Fn {
        String apply(String[] args);
    }

    private static void fn(Connection c, String name, Fn body) throws SQLException {
        Function.create(c, name, new Function() {
            @Override
            protected void xFunc() throws SQLException {
                String[] a = new String[args()];
                for (int k = 0; k < a.length; k++) a[k] = value_text(k);
                String v = body.apply(a);
                if (v == null) result(); else result(v);
            }
        });
    }

    // The data files keep one statement per ";" at a line end.
    private static void exec(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String s : sql.split(";\\s*(\\r?\\n|$)")) {
                String body = s.replaceAll("(?m)^--.*$", "").trim();
                if (!body.isEmpty()) st.executeUpdate(body);
            }
        }
    }

    private interface Row {
        void take(Map<String, Object> row);
    }

    private static void rows(Statement st, String sql, Row row) throws SQLException {
        try (ResultSet r = st.executeQuery(sql)) {
            int n = r.getMetaData().getColumnCount();
            while (r.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int k = 1; k <= n; k++) m.put(r.getMetaData().getColumnLabel(k), r.getObject(k));
                row.take(m);
            }
        }
    }
}

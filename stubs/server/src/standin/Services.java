/*
 * Local stand-in for the app's servers (not the real service): the routes. Backend (HTTP) and the
 * hosts the code names (HTTPS, told apart by the Host header). Votes, ratings, chat messages,
 * Twitter tokens and stats reports live in memory for the run.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.Catalogue.Congress;
import standin.Catalogue.Tweet;
import standin.StandIn.Reply;
import standin.StandIn.Req;

/**
 * Requests are answered by two entry points: backend picks a handler by the first path segment,
 * and hosts picks one by the Host header, with null returned for any route it does not serve. Each
 * handler reads congress data through cat(), which builds a fresh Catalogue when the local date
 * has moved on. Votes, ratings, chat lines, issued tokens, stats records and drawn PNGs are held
 * in the fields for the life of this object and are shared across requests. A PUT to the app_ver
 * or availableCon2 route changes what later requests get, for the rest of the run.
 */
final class Services {

    private static final Pattern VOTE = Pattern.compile("(\\d{10})(\\d{4}),(\\d+);(\\d+);(\\d+)(?:;([A-Za-z0-9]+))?");
    private static final Pattern LOG = Pattern.compile("\\d+;(ses|eve);\\d+;[12];\\d+;[\\w-]+");
    private static final Pattern RETWEET = Pattern.compile("RT @(\\w+):? (.*)", Pattern.DOTALL);
    private static final Pattern SIZE = Pattern.compile("_(\\d{1,4})x(\\d{1,4})$");
    private static final DateTimeFormatter TWITTER_TIME = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter B2MATCH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final File dir;
    private Catalogue catalogue;
    /** "congressId;exhibitionId" -> voter (b2match id or the vote's random part) -> stand id. */
    private final Map<String, Map<String, Integer>> standVotes = new ConcurrentHashMap<>();
    /** "congressId/type/id" -> rating uuid -> stars. */
    private final Map<String, Map<String, Integer>> ratings = new TreeMap<>();
    /** "congressId/type/room" -> lines "nick: text". */
    private final Map<String, List<String>> chats = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> stats = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private volatile String marketVersion;
    private volatile boolean unsigned;

    Services(File dir) throws Exception {
        this.dir = dir;
        catalogue = new Catalogue(dir, StandIn.BASE);
    }

    /** The catalogue of today; rebuilt when the day changes, since its dates count from today. */
    private synchronized Catalogue cat() {
        if (!catalogue.day.equals(LocalDate.now())) {
            try {
                catalogue = new Catalogue(dir, StandIn.BASE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return catalogue;
    }

    Reply backend(Req r) {
        List<String> s = r.seg;
        String first = s.isEmpty() ? "" : s.get(0);
        switch (first) {
            case "app_ver":
                if (!r.path.equals("/app_ver/and.html")) return null;
                // A test names another market version for the run with a PUT of it.
                if (r.method.equals("PUT")) marketVersion = r.body.trim();
                return Reply.text(200, marketVersion != null ? marketVersion : cat().appVersion);
            case "availableCon2":
                // A test has the lists served without their signature with a PUT of "unsigned" (any other body signs them).
                if (r.method.equals("PUT")) return Reply.text(200, String.valueOf(unsigned = r.body.trim().equals("unsigned")));
                if (s.size() < 4 || !s.get(1).equals("resources") || !s.get(2).equals("entities.tcongresses")) return null;
                String list = cat().list(r.from(3));
                return list == null ? null : Reply.text(200, unsigned ? list.substring(list.indexOf(';') + 1) : list);
            case "standvote":
                return r.path.equals("/standvote/resources/vote") ? standVote(r.query.get("vote")) : null;
            case "sqlites":
                return r.method.equals("PUT") ? amend(r.from(1), r.body) : pack(r.from(1));
            case "stats":
                return stats(r);
            case "b2match":
                return s.size() == 3 ? b2match(s.get(1), s.get(2)) : null;
            case "img":
                return s.size() == 2 && s.get(1).endsWith(".png") ? image(s.get(1).replace(".png", "")) : null;
            case "hls":
                return hls(r);
            case "docs":
            case "stream":
                String title = cat().pages.get(StandIn.BASE + r.path);
                return title == null ? null : Reply.html(200, "<!DOCTYPE html><html><body><h1>" + esc(title) + "</h1></body></html>");
            default:
                return null;
        }
    }

    Reply hosts(Req r) {
        String p = r.path;
        switch (r.host) {
            case "ratings.example":
                if (p.equals("/RatingProxy/resources/rating/add") && r.method.equals("POST")) return rate(StandIn.Req.form(r.body).get("vote"));
                if (p.equals("/RatingProxy/resources/rating/stats")) return rateStats(r);
                return null;
            case "surveys.example":
                if (p.equals("/survey-list/surveys")) return surveys(r.query.get("congressId"));
                if (r.seg.size() == 3 && r.seg.get(0).equals("survey")) return surveyPage(r.seg.get(1), r.seg.get(2));
                return null;
            case "chat.event-app.example":
                return r.seg.size() == 5 && p.startsWith("/chat/openchat/") ? chat(r) : null;
            case "api.twitter.com":
                return twitter(r);
            default:
                return null;
        }
    }

    // ---- backend ------------------------------------------------------------------------------

    private Reply standVote(String vote) {
        if (vote == null) return Reply.text(400, "no vote");
        Matcher m = VOTE.matcher(new String(Base64.getUrlDecoder().decode(vote), StandardCharsets.UTF_8));
        if (!m.matches()) return Reply.text(400, "malformed vote");
        Congress c = cat().byId(Integer.parseInt(m.group(3)));
        int exhibition = Integer.parseInt(m.group(4)), stand = Integer.parseInt(m.group(5));
        if (c == null) return Reply.text(404, "unknown congress");
        String votable = c.andP.getOrDefault("votableExhibitions", "");
        if (!Arrays.asList(votable.split(",")).contains(String.valueOf(exhibition))
                || !c.exhibitionStands.getOrDefault(exhibition, Collections.<Integer>emptySet()).contains(stand)) {
            return Reply.text(403, "not votable");
        }
        String voter = m.group(6) != null ? m.group(6) : m.group(1);
        Map<String, Integer> votes = standVotes.computeIfAbsent(c.id + ";" + exhibition, k -> new ConcurrentHashMap<>());
        if (votes.putIfAbsent(voter, stand) != null) return Reply.text(409, "already voted");
        return Reply.text(200, "ok");
    }

    private Reply pack(List<String> a) {
        if (a.size() != 2) return null;
        Congress c = cat().byName(a.get(0));
        if (c == null) return null;
        if (a.get(1).equals("version")) return Reply.text(200, c.version);
        if (a.get(1).equals(c.version + ".compress")) return new Reply(200, "application/zip", c.pack);
        return null;
    }

    /** For tests: a PUT of SQL to /sqlites/<name>/version makes a newer version (Catalogue.amend). */
    private Reply amend(List<String> a, String sql) {
        Congress c = a.size() == 2 && a.get(1).equals("version") ? cat().byName(a.get(0)) : null;
        if (c == null) return null;
        try {
            cat().amend(c, sql);
        } catch (Exception e) {
            return Reply.text(400, "error: " + e);
        }
        return Reply.text(200, c.version);
    }

    /**
     * POST /stats/download (a download entry as JSON) and /stats/logs (lines
     * "congressId;ses|eve;itemId;1|2;epochSeconds;uuid") are checked against the congresses with
     * stats "on" and recorded; a GET of either path lists its records as JSON.
     */
    private Reply stats(Req r) {
        boolean download = r.path.equals("/stats/download");
        if (!download && !r.path.equals("/stats/logs")) return null;
        synchronized (stats) {
            if (r.method.equals("GET")) {
                return Reply.json(200, stats.stream().filter(j -> j.startsWith("{\"path\":" + Json.q(r.path)))
                        .collect(Collectors.joining(",", "[", "]")));
            }
            List<String> ids = new ArrayList<>();
            if (download) {
                Object e = Json.parse(r.body);
                ids.add(String.valueOf(e instanceof Map ? ((Map<?, ?>) e).get("congress") : null));
            } else {
                for (String line : r.body.split("\n")) {
                    if (!LOG.matcher(line).matches()) return Reply.text(400, "malformed log line");
                    ids.add(line.substring(0, line.indexOf(';')));
                }
            }
            for (String id : ids) {
                Congress c = id.matches("\\d+") ? cat().byId(Integer.parseInt(id)) : null;
                if (c == null || !"on".equals(c.andP.get("stats"))) return Reply.text(403, "no stats for congress " + id);
            }
            stats.add("{\"path\":" + Json.q(r.path) + ",\"body\":" + Json.q(r.body) + ",\"time\":" + System.currentTimeMillis() + "}");
        }
        return Reply.text(200, "ok");
    }

    private Reply b2match(String congress, String user) {
        Congress c = cat().byName(congress);
        if (c == null || !c.flag("b2match") || !user.matches("[a-zA-Z0-9]+")) return null;
        // group -> session title -> meetings, in data order
        Map<String, Map<String, List<String>>> groups = new TreeMap<>();
        for (Map<String, Object> m : c.meetings) {
            if (!user.equals(m.get("user_id"))) continue;
            String meeting = "{\"id\":" + Json.q((String) m.get("id")) + ",\"begin\":" + Json.q(b2time((String) m.get("begin_time"), c))
                    + ",\"end\":" + Json.q(b2time((String) m.get("end_time"), c)) + ",\"partner\":{\"name\":" + Json.q((String) m.get("partner"))
                    + ",\"organisation\":" + Json.q((String) m.get("organisation")) + "},\"type\":" + Json.q((String) m.get("type"))
                    + ",\"location\":" + Json.q((String) m.get("location")) + ",\"table\":" + Json.q((String) m.get("tbl")) + "}";
            groups.computeIfAbsent((String) m.get("grp"), k -> new java.util.LinkedHashMap<>())
                    .computeIfAbsent((String) m.get("session"), k -> new ArrayList<>()).add(meeting);
        }
        if (groups.isEmpty()) return Reply.json(404, "{\"error\":\"unknown participant\"}");
        return Reply.json(200, groups.entrySet().stream().map(g -> Json.q(g.getKey()) + ":{\"sessions\":"
                + g.getValue().entrySet().stream().map(e -> "{\"title\":" + Json.q(e.getKey()) + ",\"meetings\":"
                        + e.getValue().stream().collect(Collectors.joining(",", "[", "]")) + "}")
                .collect(Collectors.joining(",", "[", "]")) + "}")
                .collect(Collectors.joining(",", "{\"session_groups\":{", "}}")));
    }

    /** b2match times: local time, "Z", the zone id, a space and the UTC offset. */
    private static String b2time(String sqlTime, Congress c) {
        ZonedDateTime t = Catalogue.local(sqlTime, c.zone);
        return t.format(B2MATCH_TIME) + "Z" + c.zone.getId() + " " + t.getOffset().getId();
    }

    /** A solid PNG; colour from the name, size from a trailing _WxH (else 64x64). */
    private Reply image(String name) {
        byte[] png = images.computeIfAbsent(name, n -> {
            Matcher m = SIZE.matcher(n);
            boolean sized = m.find();
            int w = sized ? Math.min(1024, Math.max(1, Integer.parseInt(m.group(1)))) : 64;
            int h = sized ? Math.min(1024, Math.max(1, Integer.parseInt(m.group(2)))) : 64;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color fill = Color.getHSBColor((n.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            g.setColor(fill.darker());
            g.fillRect(0, 0, w, h);
            g.setColor(fill);
            g.fillRect(Math.min(2, w / 4), Math.min(2, h / 4), w - 2 * Math.min(2, w / 4), h - 2 * Math.min(2, h / 4));
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        return new Reply(200, "image/png", png);
    }

    /** A short VOD playlist for each HLS link of the data; its segments hold MPEG-TS null packets. */
    private Reply hls(Req r) {
        String p = r.path;
        if (p.endsWith(".m3u8") && cat().hls.contains(StandIn.BASE + p)) {
            String name = r.seg.get(r.seg.size() - 1).replace(".m3u8", "");
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int n = 0; n < 3; n++) b.append("#EXTINF:2.0,\n").append(name).append('/').append(n).append(".ts\n");
            return new Reply(200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (r.seg.size() == 3 && r.seg.get(2).matches("[0-2]\\.ts") && cat().hls.contains(StandIn.BASE + "/hls/" + r.seg.get(1) + ".m3u8")) {
            byte[] ts = new byte[188 * 8];
            for (int k = 0; k < ts.length; k += 188) {
                Arrays.fill(ts, k, k + 188, (byte) 0xff);
                ts[k] = 0x47;
                ts[k + 1] = 0x1f;
                ts[k + 3] = 0x10;
            }
            return new Reply(200, "video/mp2t", ts);
        }
        return null;
    }

    // ---- ratings.example ----------------------------------------------------------------------

    private synchronized Reply rate(String vote) {
        if (vote == null) return Reply.text(400, "no vote");
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) Json.parse(vote);
        Congress c = cat().byId(num(m.get("congressId")));
        String type = String.valueOf(m.get("type"));
        int id = num(m.get("id")), rate = num(m.get("rate"));
        Object uuid = m.get("uuid"), comment = m.get("comment");
        if (c == null || !(type.equals("paper") || type.equals("session"))) return Reply.text(404, "unknown item");
        if (!c.flag(type.equals("paper") ? "p_rating" : "s_rating")) return Reply.text(403, "ratings off");
        if (!(type.equals("paper") ? c.events : c.sessions).contains(id)) return Reply.text(404, "unknown item");
        if (uuid == null || rate < 0 || rate > 5 || (comment != null && comment.toString().length() > 300)) return Reply.text(400, "bad vote");
        ratings.computeIfAbsent(c.id + "/" + type + "/" + id, k -> new TreeMap<>()).put(uuid.toString(), rate);
        return Reply.json(200, rateStat(c.id, type, id));
    }

    private synchronized Reply rateStats(Req r) {
        String type = r.query.getOrDefault("type", ""), cid = r.query.getOrDefault("congressId", "");
        String prefix = cid + "/" + type + "/";
        return Reply.json(200, ratings.keySet().stream().filter(k -> k.startsWith(prefix))
                .map(k -> Integer.parseInt(k.substring(prefix.length()))).sorted()
                .map(id -> rateStat(Integer.parseInt(cid), type, id)).collect(Collectors.joining(",", "[", "]")));
    }

    private String rateStat(int congressId, String type, int id) {
        Map<String, Integer> v = ratings.get(congressId + "/" + type + "/" + id);
        double avg = v.values().stream().mapToInt(Integer::intValue).average().orElse(0);
        return "{\"id\":" + id + ",\"congressId\":" + congressId + ",\"type\":" + Json.q(type) + ",\"nov\":" + v.size() + ",\"avg\":" + avg + "}";
    }

    private static int num(Object o) {
        if (!(o instanceof Number)) throw new IllegalArgumentException("number expected: " + o);
        return ((Number) o).intValue();
    }

    // ---- surveys.example ----------------------------------------------------------------------

    private Reply surveys(String congressId) {
        Catalogue k = cat();
        Congress c = congressId == null || !congressId.matches("\\d+") ? null : k.byId(Integer.parseInt(congressId));
        if (c == null) return Reply.json(200, "[]");
        return Reply.json(200, c.surveys.stream().map(s -> "{\"id\":" + s.get("id") + ",\"title\":" + Json.q((String) s.get("title"))
                + ",\"description\":" + Json.q((String) s.get("description"))
                + ",\"url\":" + Json.q("https://surveys.example/survey/" + c.id + "/" + s.get("id"))
                + ",\"active\":" + (num(s.get("active")) != 0)
                + ",\"startDate\":" + Json.q(k.day.plusDays(num(s.get("start_day"))).toString())
                + ",\"notificationDate\":" + Json.q(k.day.plusDays(num(s.get("notify_day"))).toString())
                + ",\"notified\":false}").collect(Collectors.joining(",", "[", "]")));
    }

    private Reply surveyPage(String congressId, String id) {
        Congress c = congressId.matches("\\d+") ? cat().byId(Integer.parseInt(congressId)) : null;
        Map<String, Object> s = c == null ? null : c.surveys.stream().filter(x -> String.valueOf(x.get("id")).equals(id)).findFirst().orElse(null);
        if (s == null) return null;
        return Reply.html(200, "<!DOCTYPE html><html><body><h1>" + esc((String) s.get("title")) + "</h1><p>"
                + esc((String) s.get("description")) + "</p></body></html>");
    }

    // ---- chat.event-app.example ---------------------------------------------------------------

    /** /chat/openchat/{congressId}/{session|presentation}/{id}: a room page; a POST adds a message. */
    private Reply chat(Req r) {
        String cid = r.seg.get(2), type = r.seg.get(3), room = r.seg.get(4);
        Congress c = cid.matches("\\d+") ? cat().byId(Integer.parseInt(cid)) : null;
        boolean session = type.equals("session");
        if (c == null || !(session || type.equals("presentation")) || !room.matches("\\d+")
                || !c.flag(session ? "s_chat" : "p_chat") || !(session ? c.sessions : c.events).contains(Integer.parseInt(room))) {
            return Reply.html(404, "<!DOCTYPE html><html><body>No such chat room.</body></html>");
        }
        List<String> lines = chats.computeIfAbsent(c.id + "/" + type + "/" + room, k -> new ArrayList<>());
        if (r.method.equals("POST")) {
            Map<String, String> f = StandIn.Req.form(r.body);
            String nick = f.getOrDefault("nick", "").trim(), text = f.getOrDefault("text", "").trim();
            if (nick.isEmpty() || text.isEmpty()) return Reply.text(400, "nick and text needed");
            synchronized (lines) {
                lines.add(nick + ": " + text);
            }
            Reply back = Reply.text(303, "");
            back.headers.put("Location", Collections.singletonList(r.path + (r.query.isEmpty() ? "" : "?" + r.query.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")))));
            return back;
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<script>function initChatroom(nick, uuid, x) {document.getElementById('nick').value = nick;"
                + "document.getElementById('uuid').value = uuid;document.getElementById('who').textContent = nick;}</script>"
                + "</head><body><h3>Chat " + esc(type) + " " + esc(room) + "</h3><ul id=\"messages\">");
        synchronized (lines) {
            for (String l : lines) b.append("<li>").append(esc(l)).append("</li>");
        }
        return Reply.html(200, b.append("</ul><form method=\"post\"><span id=\"who\"></span>"
                + "<input type=\"hidden\" id=\"nick\" name=\"nick\"><input type=\"hidden\" id=\"uuid\" name=\"uuid\">"
                + "<input name=\"text\"><button>Send</button></form></body></html>").toString());
    }

    // ---- api.twitter.com ----------------------------------------------------------------------

    private Reply twitter(Req r) {
        if (r.path.equals("/oauth2/token") && r.method.equals("POST")) {
            String auth = r.headers.getFirst("Authorization");
            String keys = auth != null && auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
            // Any Basic credentials that decode to a non-empty key, a colon and a non-empty secret
            // get a token here, unlike Twitter, which checks the key and secret against a
            // registered app.
            if (!keys.matches("[^:]+:.+") || !"client_credentials".equals(StandIn.Req.form(r.body).get("grant_type"))) {
                return Reply.json(403, "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\"}]}");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return Reply.json(200, "{\"token_type\":\"bearer\",\"access_token\":" + Json.q(token) + "}");
        }
        boolean timeline = r.path.equals("/1.1/statuses/user_timeline.json"), search = r.path.equals("/1.1/search/tweets.json");
        if (!timeline && !search) return null;
        String auth = r.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            return Reply.json(401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        }
        long since = Long.parseLong(r.query.getOrDefault("since_id", "0").isEmpty() ? "0" : r.query.get("since_id"));
        String who = r.query.getOrDefault("screen_name", ""), q = r.query.getOrDefault("q", "").toLowerCase();
        Pattern tag = Pattern.compile("(^|\\W)" + Pattern.quote(q) + "(\\W|$)");
        ZonedDateTime now = ZonedDateTime.now();
        // Every matching tweet is returned in one reply, newest id first, and count and max_id are
        // ignored, unlike Twitter, which caps and pages timeline and search results.
        String list = cat().tweets.stream().filter(t -> t.id > since && !t.time.isAfter(now))
                .filter(t -> timeline ? t.author.equalsIgnoreCase(who) : !q.isEmpty() && tag.matcher(t.text.toLowerCase()).find())
                .sorted(Comparator.comparingLong((Tweet t) -> t.id).reversed())
                .map(this::tweet).collect(Collectors.joining(",", "[", "]"));
        return Reply.json(200, timeline ? list : "{\"statuses\":" + list + ",\"search_metadata\":{\"query\":" + Json.q(q) + "}}");
    }

    /** A status in the Twitter API form; a retweet ("RT @author: text") carries the original status it quotes. */
    private String tweet(Tweet t) {
        String avatar = Json.q(StandIn.BASE + "/img/avatar_" + t.author + "_48x48.png");
        Matcher rt = RETWEET.matcher(t.text);
        Tweet original = !rt.matches() ? null : cat().tweets.stream()
                .filter(o -> o.author.equalsIgnoreCase(rt.group(1)) && o.text.equals(rt.group(2))).findFirst().orElse(null);
        return "{\"id\":" + t.id + ",\"id_str\":\"" + t.id + "\",\"created_at\":"
                + Json.q(t.time.withZoneSameInstant(ZoneOffset.UTC).format(TWITTER_TIME)) + ",\"full_text\":" + Json.q(t.text)
                + ",\"user\":{\"screen_name\":" + Json.q(t.author) + ",\"name\":" + Json.q(t.name)
                + ",\"profile_image_url_https\":" + avatar + "}"
                + (t.media == null ? "" : ",\"entities\":{\"media\":[{\"media_url_https\":"
                        + Json.q(StandIn.BASE + "/img/" + t.media + ".png") + "}]}")
                + (original == null ? "" : ",\"retweeted_status\":" + tweet(original)) + "}";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

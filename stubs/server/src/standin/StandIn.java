/*
 * Local stand-in for the app's servers (not the real service). It answers what the app's code asks
 * for, from its own data in stubs/server/data: plain HTTP on 127.0.0.1:8765 for the backend
 * (master_servers / delta3_servers: app version, signed congress lists, stand votes, stats,
 * congress packages, b2match, images, streams) and HTTPS on 127.0.0.1:443 for the hosts the code
 * names (ratings.example, surveys.example, chat.event-app.example, api.twitter.com), with its own
 * certificate in stubs/server/keys. Start: java -cp <classes>:<sqlite-jdbc.jar> standin.StandIn
 * (stops on Ctrl-C); tests call StandIn.ensureRunning(), which starts it as a child process that
 * ends with the test JVM.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {

    public static final int HTTP_PORT = 8765;
    public static final int HTTPS_PORT = 443;
    public static final String BASE = "http://127.0.0.1:" + HTTP_PORT;
    private static final String PASSWORD = "standin";

    private StandIn() {
    }

    /**
     * Runs the stand-in until killed; with "--child" it also exits when its stdin closes. With
     * "--export <name> <dir>" it only writes what a dedicated build bundles of that congress.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("--export")) {
            export(args[1], new File(args[2]));
            return;
        }
        if (Arrays.asList(args).contains("--child")) {
            Thread watch = new Thread(() -> {
                try {
                    while (System.in.read() != -1) {
                        // The parent never writes; end of input means it is gone.
                    }
                } catch (java.io.IOException ignored) {
                    // Same as end of input.
                }
                System.exit(0);
            });
            watch.setDaemon(true);
            watch.start();
        }
        try {
            System.setProperty("java.awt.headless", "true");
            File dir = home();
            Services services = new Services(dir);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            // Bound first, started last: once 8765 answers, HTTPS is up too.
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
            http.createContext("/", ex -> handle(ex, services::backend));
            http.setExecutor(Executors.newCachedThreadPool());
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls(dir)));
                https.createContext("/", ex -> handle(ex, services::hosts));
                https.setExecutor(Executors.newCachedThreadPool());
                https.start();
            } catch (java.io.IOException e) {
                System.out.println("stand-in: no HTTPS on port " + HTTPS_PORT + " (" + e + "); ratings, surveys, chat and Twitter are off");
            }
            http.start();
            System.out.println("stand-in: serving " + BASE + " and https://127.0.0.1:" + HTTPS_PORT + " from " + dir);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * Starts the stand-in in a child JVM (same class path) unless port 8765 already answers, and
     * waits until it does. The child ends with this JVM. Its output goes to target/standin.log.
     */
    public static synchronized void ensureRunning() {
        if (answers()) return;
        try {
            File log = new File("target").isDirectory() ? new File("target", "standin.log")
                    : new File(System.getProperty("java.io.tmpdir"), "standin.log");
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.awt.headless=true", "-Dstandin.dir=" + home().getAbsolutePath(),
                    "-cp", System.getProperty("java.class.path"), StandIn.class.getName(), "--child");
            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            Process child = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
            for (long end = System.currentTimeMillis() + 60000; !answers(); Thread.sleep(100)) {
                if (!child.isAlive() || System.currentTimeMillis() > end) {
                    child.destroy();
                    throw new IllegalStateException("stand-in did not start, see " + log);
                }
            }
        } catch (InterruptedException | java.io.IOException e) {
            throw new IllegalStateException("stand-in did not start", e);
        }
    }

    /** The assets of a dedicated build: <dir>/metadata.json (the congress's list entry) and <dir>/<name>.zip (its package). */
    static void export(String name, File dir) throws Exception {
        Catalogue.Congress c = new Catalogue(home(), BASE).byName(name);
        if (c == null) throw new IllegalArgumentException("no congress " + name + " in " + new File(home(), "data"));
        dir.mkdirs();
        Files.write(new File(dir, "metadata.json").toPath(), ("{\"tCongresses\":[" + c.json + "]}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, name + ".zip").toPath(), c.pack);
    }

    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/app_ver/and.html").openConnection();
            c.setConnectTimeout(500);
            c.setReadTimeout(2000);
            try {
                return c.getResponseCode() == 200;
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** stubs/server: -Dstandin.dir, else found from the working directory or one of its parents. */
    static File home() {
        String set = System.getProperty("standin.dir");
        if (set != null) return new File(set);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server");
            if (new File(f, "data/schema.sql").isFile()) return f;
        }
        throw new IllegalStateException("stubs/server not found above " + new File("").getAbsolutePath());
    }

    private static SSLContext tls(File dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keys/standin.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex, Function<Req, Reply> route) {
        Reply reply;
        Req req = null;
        try {
            req = new Req(ex);
            reply = route.apply(req);
        } catch (Throwable e) {
            // A bad number or JSON in the request is the client's fault, anything else the stand-in's.
            reply = Reply.text(e instanceof IllegalArgumentException ? 400 : 500, "error: " + e);
        }
        if (reply == null) reply = Reply.text(404, "");
        System.out.println(ex.getRequestMethod() + " " + (req == null ? "?" : req.host) + ex.getRequestURI() + " -> " + reply.status);
        try {
            ex.getResponseHeaders().putAll(reply.headers);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (java.io.IOException e) {
            System.out.println("stand-in: " + e);
        } finally {
            ex.close();
        }
    }

    /** A request: method, host (without port), decoded path segments, query and body. */
    static final class Req {
        final String method, host, path, body;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query;
        final Headers headers;

        Req(HttpExchange ex) throws java.io.IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            String h = headers.getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
            query = form(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(buf)) != -1; ) in.write(buf, 0, n);
            body = new String(in.toByteArray(), StandardCharsets.UTF_8);
        }

        /** Path segments from index from on. */
        List<String> from(int from) {
            return seg.size() <= from ? new ArrayList<>() : seg.subList(from, seg.size());
        }

        static Map<String, String> form(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return m;
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                try {
                    m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return m;
        }
    }

    /** A response: status, headers and body bytes. */
    static final class Reply {
        final int status;
        final byte[] body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", Collections.singletonList(type));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }
}

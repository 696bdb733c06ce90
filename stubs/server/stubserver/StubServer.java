// Stand-in for the app's servers (content, search, plans, users, subscriptions): a small local HTTP
// server over its own data set in stubserver/data. Not the real service.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every endpoint the app calls, under /api/V1.x/, routed on version and path. Run it alone
 * with {@code java stubserver.StubServer [port]} or, inside a test, with {@link #start()} and
 * {@link #stop()}. Data files are read from the classpath (stubserver/data/) or, failing that, from
 * the folder named by the system property {@code stubserver.data} (default stubs/server/stubserver/data).
 */
public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static boolean logRequests = false;

    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final String baseUrl;
    final Users users = new Users();
    final Content content = new Content();
    final Plans plans = new Plans(content);

    private StubServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** Starts the server on a free port of the loopback address (once per JVM) and returns its base URL. */
    public static synchronized String start() {
        return start(0);
    }

    public static synchronized String start(int port) {
        if (running == null) {
            try {
                running = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start", e);
            }
        }
        return running.baseUrl;
    }

    /** Stops the server; its users, plans progress and subscriptions are dropped with it. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdown();
            running = null;
        }
    }

    public static void main(String[] args) {
        logRequests = true;
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println(url);
    }

    // ---- data files

    static JsonElement load(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("data/" + name)) {
            if (in != null) return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Path file = Path.of(System.getProperty("stubserver.data", "stubs/server/stubserver/data"), name);
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stub server data file missing: " + name, e);
        }
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            if (logRequests) System.out.println("[stubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            synchronized (this) {
                reply = route(r);
            }
        } catch (BadRequest e) {
            reply = Reply.error(400, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error");
        }
        byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(Request r) {
        String user = users.userOfToken(r.token());
        if (r.dev("GET", "_dev/recovery-code")) return users.devRecoveryCode(r.query("email"));
        // Scripture structure
        if (r.is("GET", "V1.2", "volumes")) return Reply.ok(content.volumes(r.lang()));
        if (r.is("GET", "V1.2", "volumes/*")) return content.volume(r.intArg(0), r.lang());
        if (r.is("GET", "V1.2", "verses/volumes/*/versions/*")) return content.verses(r.intArg(0), r.arg(1));
        if (r.is("GET", "V1.0", "volumes/builds")) return Reply.ok(content.builds());
        // Notes, suggestions, search
        if (r.is("GET", "V1.0", "books/contents")) return content.chapterNotes(r.query("q"), r.lang());
        if (r.is("GET", "V1.1", "verses/*/versions/BMC")) return content.verseNotes(r.intArg(0), r.lang());
        if (r.is("GET", "V1.0", "search-chapters")) return Reply.ok(content.searchChapters(r.lang()));
        if (r.is("GET", "V1.0", "ngrams")) return Reply.ok(content.ngrams(r.lang()));
        if (r.is("GET", "V1.0", "search-text-in-verses")) return Reply.ok(content.searchVerses(r.query("version"), r.query("q"), r.lang(), r.from(), r.size(), false));
        if (r.is("GET", "V1.0|V1.1", "search-text-in-chapters")) return Reply.ok(content.searchVerses(r.query("version"), r.query("q"), r.lang(), r.from(), r.size(), true));
        if (r.is("GET", "V1.1", "search-media-contents")) return Reply.ok(content.searchNotes(Content.MEDIA, r.query("q"), r.lang(), r.from(), r.size()));
        if (r.is("GET", "V1.1", "search-insights-contents")) return Reply.ok(content.searchNotes(Content.INSIGHTS, r.query("q"), r.lang(), r.from(), r.size()));
        if (r.is("GET", "V1.1", "search-historical-setting")) return Reply.ok(content.searchNotes(Content.HISTORICAL, r.query("q"), r.lang(), r.from(), r.size()));
        if (r.is("GET", "V1.1", "search-reading-plans")) return Reply.ok(plans.search(r.query("q"), r.lang(), r.from(), r.size(), user));
        // News, snippets, home
        if (r.is("GET", "V1.0", "news")) return Reply.ok(content.news(r.lang()));
        if (r.is("GET", "V1.0", "snippet/*")) return content.snippet(r.arg(0), r.lang());
        if (r.is("GET", "V1.0", "home")) return plans.home(r.query("date"), r.lang(), user);
        // Reading plans
        if (r.is("GET", "V1.3", "plans")) return Reply.ok(plans.list(r.lang(), user));
        if (r.is("GET", "V1.1", "plans/*/sections")) return plans.sections(r.intArg(0), r.lang(), user);
        if (r.is("GET", "V1.0", "plans/*/sections/*/contents")) return plans.sectionContents(r.intArg(0), r.intArg(1), r.lang());
        if (r.is("POST", "V1.0", "plans/*/contents/completion")) return plans.completion(r.intArg(0), r.json(), user);
        if (r.is("POST", "V1.0", "plans/*/rating")) return plans.rating(r.intArg(0), r.json(), user);
        if (r.is("DELETE", "V1.0", "plans/*/user/")) return plans.leave(r.intArg(0), user);
        if (r.is("POST", "V1.0", "plans/*/user/plan-date/")) return plans.startDate(r.intArg(0), r.json(), user);
        // Users and subscriptions, under both versions
        String v = "V1.0|V1.1";
        if (r.is("GET", v, "users/subscription/*")) return users.subscriptions(r.arg(0));
        if (r.is("POST", v, "users/subscription/*")) return users.subscribe(r.arg(0), r.json(), user);
        if (r.is("POST", v, "users/auth")) return users.login(r.json());
        if (r.is("POST", v, "users")) return users.register(r.json());
        if (r.is("POST", v, "users/password-recovery")) return users.recover(r.json());
        if (r.is("POST", v, "users/code")) return users.checkCode(r.json());
        if (r.is("POST", v, "users/password-by-code")) return users.passwordByCode(r.json());
        if (r.is("POST", v, "users/*/update")) return users.update(r.arg(0), r.json(), user);
        if (r.is("POST", v, "users/*/password")) return users.changePassword(r.arg(0), r.json(), user);
        if (r.is("POST", v, "users/*/image")) return users.uploadImage(r.arg(0), r.json(), user);
        if (r.is("GET", v, "users/*/*") && r.arg(1).startsWith("image.")) return users.image(r.arg(0));
        return Reply.error(404, "Not found");
    }

    // ---- helpers shared by the handlers

    static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return new Reply(status, o);
        }

        static Reply flag(String name, boolean value) {
            JsonObject o = new JsonObject();
            o.addProperty(name, value);
            return new Reply(200, o);
        }
    }

    /** One request: method, API version, decoded path segments after the version, query and body. */
    static final class Request {
        final String method;
        final String version;
        final String[] segs;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange ex;
        final List<String> args = new ArrayList<>();
        private final String body;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String[] raw = ex.getRequestURI().getRawPath().split("/", -1);
            // "/api/V1.0/a/b" -> ["", "api", "V1.0", "a", "b"]
            boolean api = raw.length > 3 && raw[1].equals("api");
            version = api ? raw[2] : "";
            int start = api ? 3 : 1;
            segs = new String[Math.max(0, raw.length - start)];
            for (int i = 0; i < segs.length; i++) segs[i] = decode(raw[start + i].replace("+", "%2B"));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) query.put(decode(pair), "");
                else query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** True when method, one of the versions ("V1.0|V1.1") and the path (with * for one segment) match. */
        boolean is(String method, String versions, String path) {
            if (!this.method.equals(method) || !("|" + versions + "|").contains("|" + version + "|")) return false;
            return matches(path);
        }

        boolean dev(String method, String path) {
            return version.isEmpty() && this.method.equals(method) && matches(path);
        }

        private boolean matches(String path) {
            String[] p = path.split("/", -1);
            if (p.length != segs.length) return false;
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) args.add(segs[i]);
                else if (!p[i].equals(segs[i])) return false;
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        int intArg(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw new BadRequest("Not a number: " + args.get(i));
            }
        }

        String query(String name) {
            return query.getOrDefault(name, "");
        }

        /** "" (or missing) and "en" mean English, "es" Spanish, anything else English. */
        String lang() {
            return "es".equals(query("locale")) ? "es" : "en";
        }

        int from() {
            return queryInt("from", 0);
        }

        int size() {
            return queryInt("size", 10);
        }

        private int queryInt(String name, int def) {
            String s = query(name);
            if (s.isEmpty()) return def;
            try {
                return Math.max(0, Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw new BadRequest("Not a number: " + name);
            }
        }

        /** The caller's token: "Authorization: Bearer x", or an X-Access-Token or token header. */
        String token() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null) return auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
            String t = ex.getRequestHeaders().getFirst("X-Access-Token");
            return t != null ? t : ex.getRequestHeaders().getFirst("token");
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new BadRequest("Body must be a JSON object");
        }
    }
}

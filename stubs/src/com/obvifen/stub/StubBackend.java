// Stand-in for the service's backend: the REST API of ApiClient, the update manifest and DoH on https://127.0.0.1:443 (every host), state from stubs/seed.json.
package com.obvifen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {
    static final Path HOME = Path.of(System.getProperty("stub.home", "stubs"));
    static final String[] LISTS = {"custom-blocklist", "allowlist", "custom-overrides", "geo-rules", "whitelisted-ips", "schedules"};
    static final String DOMAIN = "(?=.{1,253}$)([a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9])?\\.)+[a-z0-9-]{2,63}";
    static Map<String, Object> seed;
    static final Map<String, Map<String, Object>> accounts = new HashMap<>();
    static final Map<Long, Inst> instances = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final List<Map<String, Object>> log = new ArrayList<>();
    static long nextId;
    static HttpsServer https;

    /** One filter instance: its JSON fields (data) and its rules. */
    static final class Inst {
        String owner, tz;
        Map<String, Object> data;
        Set<String> cats, svcs;
        final Map<String, List<Map<String, Object>>> lists = new HashMap<>();
        long pausedUntil;
    }

    static final class Fail extends RuntimeException {
        final int code;
        final String error;
        Fail(int code, String error, String message) { super(message); this.code = code; this.error = error; }
    }

    private StubBackend() {}

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stub backend on https://127.0.0.1:443 and DoT 127.0.0.1:853 (stub.dir=" + System.getProperty("stub.dir", "target/stub") + ")");
        new CountDownLatch(1).await();
    }

    /**
     * Starts the HTTPS server and the DoT listener once per JVM (daemon threads), making the certificates if missing.
     * A copy of this class in another class loader (another Robolectric sandbox) finds the JVM-wide flag and leaves them running.
     */
    public static synchronized void ensureStarted() {
        if (https != null || System.getProperty("stub.started") != null) return;
        try {
            Path dir = Path.of(System.getProperty("stub.dir", "target/stub"));
            if (!Files.exists(dir.resolve("stub.p12")))
                new ProcessBuilder("bash", HOME.resolve("make-certs.sh").toString(), dir.toString()).inheritIO().start().waitFor();
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dir.resolve("stub.p12"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            System.setProperty("sun.net.httpserver.nodelay", "true"); // else keep-alive requests wait ~40 ms each
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            load();
            StubDns.loadZone(HOME.resolve("zone.txt"));
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-https"); t.setDaemon(true); return t; }));
            s.createContext("/", StubBackend::handle);
            Thread t = new Thread(s::start); // the server's dispatcher thread inherits daemon status
            t.setDaemon(true);
            t.start();
            t.join();
            https = s;
            StubDns.start(ssl);
            System.setProperty("stub.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub backend failed to start", e);
        }
    }

    /** Reloads the seed state (accounts, instances, rules) and clears sessions and the query log. */
    public static void reset() { ensureStarted(); if (https != null) load(); else admin("reset"); }

    /** Test hook: false closes the DoT listener and its connections and makes DoH answer 503; true reopens them. */
    public static void setResolverUp(boolean up) { ensureStarted(); if (https != null) StubDns.setUp(up); else admin("resolver/" + up); }

    /** Calls the running server when it was started by another class loader. */
    static void admin(String what) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://localhost/_stub/" + what).openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 204) throw new IllegalStateException("stub admin " + what + ": HTTP " + c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void load() {
        try {
            seed = obj(Json.parse(Files.readString(HOME.resolve("seed.json"))));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        accounts.clear(); instances.clear(); sessions.clear(); log.clear();
        nextId = 1000;
        for (Object a : list(seed.get("accounts"))) {
            Map<String, Object> acc = obj(a);
            accounts.put((String) acc.get("email"), acc);
            List<Object> seeds = new ArrayList<>(list(acc.get("instances"))); // "more_instances": n adds n plain ones (ids 101..)
            for (long n = 1; n <= num(acc.getOrDefault("more_instances", 0)); n++) seeds.add(map("id", 100 + n, "name", "Site " + n));
            for (Object o : seeds) {
                Map<String, Object> d = new LinkedHashMap<>(obj(o));
                Inst in = new Inst();
                in.owner = (String) acc.get("email");
                in.tz = String.valueOf(d.getOrDefault("tz", "UTC"));
                d.remove("tz");
                in.cats = new HashSet<>(strings(d.remove("categories")));
                in.svcs = new HashSet<>(strings(d.remove("services")));
                for (String k : LISTS) {
                    List<Map<String, Object>> l = new ArrayList<>();
                    for (Object r : list(d.remove(k))) l.add(stamp(new LinkedHashMap<>(obj(r))));
                    in.lists.put(k, l);
                }
                d.putIfAbsent("enabled", true);
                d.putIfAbsent("block_response", "null_ip");
                d.putIfAbsent("safe_search", false);
                d.putIfAbsent("youtube_restricted", "off");
                in.data = d;
                instances.put(num(d.get("id")), in);
            }
        }
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        int code = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/_stub/") && m.equals("POST")) {
                if (path.equals("/_stub/reset")) load(); else StubDns.setUp(Boolean.parseBoolean(path.substring(16)));
                out = null;
            } else if (path.startsWith("/dns-query/") && m.equals("POST")) {
                if (!StubDns.up) throw new Fail(503, "unavailable", "resolver down");
                out = StubDns.answer(path.substring(11), body, ex.getRemoteAddress().getAddress().getHostAddress());
                if (out == null) throw new Fail(404, "unknown_token", "unknown resolver token");
            } else synchronized (StubBackend.class) {
                out = route(m, path, query(ex.getRequestURI().getRawQuery()), new String(body, StandardCharsets.UTF_8),
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Fail f) {
            code = f.code;
            out = map("error", f.error, "message", f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = map("error", "bad_request", "message", String.valueOf(e.getMessage()));
        }
        if (out == null) { ex.sendResponseHeaders(204, -1); ex.close(); return; }
        String type = out instanceof byte[] ? "application/dns-message" : out instanceof String ? "text/plain; charset=utf-8" : "application/json";
        byte[] b = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : Json.write(out)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static Object route(String m, String path, Map<String, String> q, String text, String authz) {
        if (path.equals("/app/android/latest.json") && m.equals("GET")) return seed.get("manifest");
        if (path.equals("/api/v1/auth/token") && m.equals("POST")) {
            Map<String, Object> b = obj(Json.parse(text));
            Map<String, Object> acc = accounts.get(String.valueOf(b.get("email")).trim().toLowerCase(Locale.ROOT));
            if (acc == null || !acc.get("password").equals(b.get("password")))
                throw new Fail(401, "invalid_credentials", "Wrong email or password.");
            if (Boolean.FALSE.equals(acc.get("verified")))
                throw new Fail(403, "email_unverified", "Please confirm your email address first; we sent you a link.");
            String token = "sess-" + UUID.randomUUID();
            sessions.put(token, (String) acc.get("email"));
            return map("token", token);
        }
        if (!path.startsWith("/api/v1/")) throw new Fail(404, "not_found", "no such path");
        String email = authz == null || !authz.startsWith("Bearer ") ? null : sessions.get(authz.substring(7));
        if (email == null) throw new Fail(401, "unauthorized", "Session expired; sign in again.");
        String[] p = path.substring(8).split("/");
        boolean get = m.equals("GET");
        switch (p[0]) {
            case "categories": return map("items", seed.get("categories"));
            case "services": return map("items", seed.get("services"), "bundles", seed.get("bundles"));
            case "metrics": return p.length > 1 && p[1].equals("overview") ? overview(email, q) : logPage(email, q);
            case "instances": break;
            default: throw new Fail(404, "not_found", "no such path");
        }
        if (p.length == 1) return page(instances.values().stream().filter(i -> i.owner.equals(email)).map(i -> i.data).collect(Collectors.toList()), q);
        Inst in = instances.get(Long.parseLong(p[1]));
        if (in == null || !in.owner.equals(email)) throw new Fail(404, "not_found", "no such instance");
        if (!get && Boolean.TRUE.equals(accounts.get(email).get("plan_gated")))
            throw new Fail(402, "plan_required", "Your plan does not include changing this setting. Upgrade to unlock it.");
        Map<String, Object> b = text.isBlank() ? new LinkedHashMap<>() : obj(Json.parse(text));
        String sub = p.length > 2 ? p[2] : "", item = p.length > 3 ? p[3] : null;
        boolean on = Boolean.TRUE.equals(b.get("enabled"));
        switch (sub) {
            case "":
                if (m.equals("PATCH")) b.forEach((k, v) -> { if (v != null) in.data.put(k, v); });
                return in.data;
            case "resolver-token":
                in.data.put("resolver_token", "tok-" + UUID.randomUUID().toString().substring(0, 12));
                return in.data;
            case "categories": return prefs(in.cats, list(seed.get("categories")), item, on);
            case "services": return prefs(in.svcs, list(seed.get("services")), item, on);
            case "service-bundles": {
                Map<String, Object> bundle = byCode(list(seed.get("bundles")), item);
                List<String> svcs = strings(bundle.get("services"));
                if (on) in.svcs.addAll(svcs); else in.svcs.removeAll(svcs);
                return map("code", item, "enabled", on, "services", svcs.size());
            }
            case "pause":
                if (m.equals("POST")) in.pausedUntil = System.currentTimeMillis() + num(b.get("minutes")) * 60_000;
                if (m.equals("DELETE")) { in.pausedUntil = 0; return null; }
                long left = (in.pausedUntil - System.currentTimeMillis() + 999) / 1000;
                return map("paused", left > 0, "state", left > 0 ? map("paused_until", Instant.ofEpochMilli(in.pausedUntil).toString(),
                        "until_epoch", in.pausedUntil / 1000, "seconds_left", left) : null, "options", List.of(10, 30, 60, 120));
            default:
        }
        List<Map<String, Object>> rules = in.lists.get(sub);
        if (rules == null) throw new Fail(404, "not_found", "no such path");
        if ("import".equals(item) && sub.equals("custom-blocklist")) return importRules(rules, b);
        if ("export".equals(item) && sub.equals("custom-blocklist"))
            return rules.stream().map(r -> (Boolean.TRUE.equals(r.get("include_subdomains")) ? "*." : "") + r.get("domain") + "\n").collect(Collectors.joining());
        if (item == null && get) return sub.equals("schedules") ? map("items", rules, "tz", in.tz) : page(rules, q);
        if (item == null && m.equals("POST")) {
            if (b.containsKey("domain") && !String.valueOf(b.get("domain")).toLowerCase(Locale.ROOT).matches(DOMAIN))
                throw new Fail(422, "invalid_domain", "Not a valid domain name.");
            if (sub.equals("schedules")) b.putIfAbsent("enabled", true);
            rules.add(stamp(b));
            return b;
        }
        Map<String, Object> r = rules.stream().filter(x -> String.valueOf(x.get("id")).equals(item)).findFirst()
                .orElseThrow(() -> new Fail(404, "not_found", "no such entry"));
        if (m.equals("DELETE")) { rules.remove(r); return null; }
        if (m.equals("PATCH")) { r.put("enabled", on); return r; }
        throw new Fail(405, "method_not_allowed", m);
    }

    static Object prefs(Set<String> set, List<Object> catalog, String code, boolean on) {
        if (code == null) {
            Map<String, Object> prefs = new LinkedHashMap<>();
            for (Object c : catalog) prefs.put((String) obj(c).get("code"), set.contains(obj(c).get("code")));
            return map("prefs", prefs);
        }
        byCode(catalog, code);
        if (on) set.add(code); else set.remove(code);
        return map("code", code, "enabled", on);
    }

    static Map<String, Object> importRules(List<Map<String, Object>> rules, Map<String, Object> b) {
        boolean dry = Boolean.TRUE.equals(b.get("dry_run"));
        Set<String> have = rules.stream().map(r -> r.get("domain") + "|" + r.get("include_subdomains")).collect(Collectors.toSet());
        List<Object> rejected = new ArrayList<>(), warnings = new ArrayList<>();
        List<Map<String, Object>> add = new ArrayList<>();
        String[] lines = String.valueOf(b.get("text")).split("\r?\n");
        for (int n = 1; n <= lines.length; n++) {
            String raw = lines[n - 1], t = raw.trim().toLowerCase(Locale.ROOT).replaceFirst("^(0\\.0\\.0\\.0|127\\.0\\.0\\.1)\\s+", "");
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) continue;
            boolean subs = t.startsWith("*.") || t.startsWith("||");
            String d = t.replaceFirst("^(\\*\\.|\\|\\|)", "").replaceFirst("\\^$", "").replaceFirst("\\.$", "");
            if (!d.matches(DOMAIN)) { rejected.add(map("line", n, "input", raw, "reason", "not a domain name")); continue; }
            if (!have.add(d + "|" + subs)) { warnings.add(map("line", n, "input", raw, "reason", "duplicate, skipped")); continue; }
            add.add(map("domain", d, "include_subdomains", subs, "rule_kind", subs ? "wildcard" : "exact", "source_text", raw.trim()));
        }
        if (!dry) for (Map<String, Object> r : add) rules.add(stamp(r));
        return map("dry_run", dry, "counts", map("added", add.size(), "duplicates", warnings.size(), "rejected", rejected.size()),
                "limits", map("custom_blocklist", 1000), "rejected", rejected, "warnings", warnings, "truncated", false);
    }

    static List<Map<String, Object>> queries(String email, Map<String, String> q) {
        String w = q.getOrDefault("window", "24h");
        long ms = Long.parseLong(w.substring(0, w.length() - 1)) * (w.endsWith("h") ? 3_600_000L : 86_400_000L);
        long since = System.currentTimeMillis() - ms;
        String id = q.get("instance_id");
        return log.stream().filter(r -> instances.containsKey(num(r.get("instance_id"))) && instances.get(num(r.get("instance_id"))).owner.equals(email)
                && Instant.parse((String) r.get("ts")).toEpochMilli() >= since && (id == null || id.equals(String.valueOf(r.get("instance_id")))))
                .collect(Collectors.toList());
    }

    static Object overview(String email, Map<String, String> q) {
        List<Map<String, Object>> rows = queries(email, q);
        long blocked = rows.stream().filter(r -> "blocked".equals(r.get("action"))).count();
        List<Object> byInstance = new ArrayList<>();
        rows.stream().collect(Collectors.groupingBy(r -> num(r.get("instance_id")), TreeMap::new, Collectors.toList())).forEach((id, l) ->
                byInstance.add(map("instance_id", id, "name", instances.get(id).data.get("name"), "queries", l.size(),
                        "blocked", l.stream().filter(r -> "blocked".equals(r.get("action"))).count())));
        return map("window", q.getOrDefault("window", "24h"),
                "totals", map("queries", rows.size(), "blocked", blocked, "allowed", rows.size() - blocked, "block_rate", rows.isEmpty() ? 0.0 : (double) blocked / rows.size()),
                "series", List.of(),
                "top_categories", top(rows, "blocked", "category", "category", "blocked"),
                "top_blocked_domains", top(rows, "blocked", "qname", "domain", "blocked"),
                "top_resolved_domains", top(rows, "allowed", "qname", "domain", "resolved"),
                "by_instance", byInstance);
    }

    static List<Object> top(List<Map<String, Object>> rows, String action, String key, String field, String count) {
        return rows.stream().filter(r -> action.equals(r.get("action")) && r.get(key) != null)
                .collect(Collectors.groupingBy(r -> (String) r.get(key), Collectors.counting())).entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey())).limit(10)
                .map(e -> map(field, e.getKey(), count, e.getValue())).collect(Collectors.toList());
    }

    static Object logPage(String email, Map<String, String> q) {
        String a = q.getOrDefault("action", "all").replaceFirst("ed$", ""), s = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = queries(email, q).stream()
                .filter(r -> (a.equals("all") || ((String) r.get("action")).startsWith(a)) && ((String) r.get("qname")).contains(s))
                .collect(Collectors.toList());
        Collections.reverse(rows);
        return page(rows, q);
    }

    static Map<String, Object> page(List<?> all, Map<String, String> q) {
        int per = Integer.parseInt(q.getOrDefault("per_page", "50")), pg = Integer.parseInt(q.getOrDefault("page", "1"));
        int from = Math.min(Math.max(pg - 1, 0) * per, all.size());
        return map("items", new ArrayList<>(all.subList(from, Math.min(from + per, all.size()))), "total", all.size(), "page", pg, "per_page", per);
    }

    static Map<String, Object> stamp(Map<String, Object> r) {
        r.put("id", nextId++);
        r.putIfAbsent("created_at", Instant.now().toString());
        return r;
    }

    static Map<String, Object> byCode(List<Object> catalog, String code) {
        return catalog.stream().map(StubBackend::obj).filter(c -> c.get("code").equals(code)).findFirst()
                .orElseThrow(() -> new Fail(404, "not_found", "unknown code " + code));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o == null ? List.of() : (List<Object>) o; }

    static List<String> strings(Object o) { return list(o).stream().map(String::valueOf).collect(Collectors.toList()); }

    static long num(Object o) { return ((Number) o).longValue(); }
}

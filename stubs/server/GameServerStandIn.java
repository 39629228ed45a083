/*
 * A stand-in for the game's servers (match server, score server, install registration): a plain
 * HTTP server on loopback (127.0.0.1) for tests and local runs, keeping matches and scores in
 * memory only. No persistence, no auth: the signature a client sends is accepted, never checked.
 * start(port or 0) returns the port it listens on; stop() ends it and forgets everything.
 *
 * Every reply is one line of JSON (UTF-8, HTTP 200) followed by an empty line; a refusal is
 * {"status":"error","msg":"..."}. Parameters come from the query string and, for POST, from a
 * form-encoded body (application/x-www-form-urlencoded). Unknown paths answer 404.
 *
 * Match server: GET /match/<cmd>?gid=&udid=&... (MatchClient: <base>/match/<cmd>?gid=..&udid=..)
 *   A match: {"umid","name","category":"NxN","timelimit":seconds,"seed":int,"players":count,
 *   "status"} where status is Waiting (no players), Prepare (players joined; both joinable),
 *   Scoring (a player submitted or asked for results, i.e. finished playing; no more joins),
 *   Finished (every player submitted, or timelimit+30 s after the last join); on finishing, a next
 *   match with the same name, category, time limit and hidden flag and a new seed is created
 *   (Waiting) and the finished one carries its umid as "nextumid". Players are keyed by udid.
 *   list                              -> {"status":"ok","matches":[match...]} not hidden, not Finished
 *   create name, timelimit, category, hidden
 *                                     -> {"status":"ok", match fields but status}  (new, Waiting)
 *   delete umid                       -> {"status":"ok"}
 *   join umid, playername             -> {"status":"ok", match fields but status}
 *                                        refused with msg when unknown or not Waiting/Prepare
 *   leave umid                        -> {"status":"ok"}  (drops this udid's player if not submitted)
 *   status umid                       -> match (+ "nextumid" when Finished)
 *   results umid                      -> match (+ "nextumid") + "scores":[{"name","score","extra"}]
 *                                        best first; a player not yet submitted has score -1
 *   submit umid, score, extra         -> {"status":"ok"}  (this udid's player must have joined)
 *
 * Score server (ScorePoster, ScoreApi; <base> is e.g. http://127.0.0.1:<port>):
 *   POST <base>/score  form fields: the dialogs' map (cc_category, cc_score, cc_playername,
 *     cc_device_id, cc_flags, usr_*) plus gid (the app id) and sig (signature; not checked);
 *     optional cc_country (else "xx", the placeholder flag).
 *     -> {"status":"ok","rank":N,"count":M}: N = 1 + the day's scores of that category that are
 *        higher, M = the day's scores of that category, this one included.
 *   GET <base>/scores?gid=&scope=&count=&size=&category=  (other parameters ignored)
 *     scope 1 today, 2 last 7 days, 3 last 30 days, 4 all time; count = at most that many rows;
 *     size > 0 keeps the scores whose usr_size is that board size.
 *     -> {"status":"ok","category":..,"scope":N,"scores":[row...]} best first. A row holds the
 *        posted fields (strings) but gid and sig, with cc_score a number and cc_country;
 *        for "totalscore" one row per cc_playername: cc_score the sum, cc_count the games.
 *
 * Install registration (RegisterTask): POST <base>/srv/reg  form fields cmd=install, devid, udid,
 *   appid, appver, reg, dmodel, dver, hwinfo, xdpy, tg (test)  -> {"status":"ok","installs":N}
 *   (N registrations so far; the app stores the reply under "Hello").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServerStandIn {
    static final long GRACE_MILLIS = 30000;

    static class Match {
        String umid, name, category, nextUmid;
        int timeLimit, seed;
        boolean hidden, scoring;
        long lastJoin;
        Map<String, String[]> players = new LinkedHashMap<>(); // udid -> {name, score or null, extra}
    }

    static class Score {
        Map<String, String> fields;
        int score;
        long time;
    }

    static HttpServer server;
    static Map<String, Match> matches = new LinkedHashMap<>();
    static List<Score> scores = new ArrayList<>();
    static int installs, nextId = 1;
    static Random random = new Random();

    public static synchronized int start(int port) throws IOException {
        if (server != null) return server.getAddress().getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServerStandIn::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        matches.clear();
        scores.clear();
        installs = 0;
        nextId = 1;
    }

    static void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod())) {
                InputStream in = ex.getRequestBody();
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            synchronized (GameServerStandIn.class) {
                if (path.startsWith("/match/")) reply = match(path.substring(7), p);
                else if (path.equals("/score")) reply = postScore(p);
                else if (path.equals("/scores")) reply = listScores(p);
                else if (path.equals("/srv/reg")) reply = json(map("status", "ok", "installs", ++installs));
                else reply = null;
            }
        } catch (RuntimeException e) {
            reply = error("Bad request: " + e);
        }
        byte[] body = (reply == null ? "Not found\n" : reply + "\n\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- match server ----

    static String match(String cmd, Map<String, String> p) {
        String udid = p.getOrDefault("udid", "");
        long now = System.currentTimeMillis();
        for (Match m : new ArrayList<>(matches.values())) update(m, now);
        if (cmd.equals("list")) {
            List<Object> list = new ArrayList<>();
            for (Match m : matches.values())
                if (!m.hidden && m.nextUmid == null) list.add(describe(m));
            return json(map("status", "ok", "matches", list));
        }
        if (cmd.equals("create")) {
            String name = p.getOrDefault("name", "").trim();
            String category = p.getOrDefault("category", "");
            int timeLimit = toInt(p.get("timelimit"), 0);
            if (name.isEmpty()) return error("Match name missing");
            if (!category.matches("\\d+x\\d+")) return error("Bad category: " + category);
            if (timeLimit <= 0) return error("Bad time limit");
            return ok(newMatch(name, category, timeLimit, "true".equals(p.get("hidden"))));
        }
        Match m = matches.get(p.getOrDefault("umid", ""));
        if (m == null) return error("Unknown match");
        String status = status(m);
        String[] player = m.players.get(udid);
        switch (cmd) {
            case "delete":
                matches.remove(m.umid);
                return json(map("status", "ok"));
            case "join":
                if (!status.equals("Waiting") && !status.equals("Prepare"))
                    return error("Match can no longer be joined (" + status + ")");
                if (player != null) return ok(m);
                String name = p.getOrDefault("playername", "").trim();
                m.players.put(udid, new String[] {name.isEmpty() ? "Player" : name, null, ""});
                m.lastJoin = now;
                return ok(m);
            case "leave":
                if (player != null && player[1] == null) m.players.remove(udid);
                update(m, now);
                return json(map("status", "ok"));
            case "status":
                return json(describe(m));
            case "results":
                if (player != null) m.scoring = true;
                update(m, now);
                Map<String, Object> r = describe(m);
                List<String[]> rows = new ArrayList<>(m.players.values());
                rows.sort((a, b) -> Integer.compare(toInt(b[1], -1), toInt(a[1], -1)));
                List<Object> list = new ArrayList<>();
                for (String[] row : rows) list.add(map("name", row[0], "score", toInt(row[1], -1), "extra", row[2]));
                r.put("scores", list);
                return json(r);
            case "submit":
                if (player == null) return error("Not a player of this match");
                if (m.nextUmid != null) return error("Match already finished");
                player[1] = "" + toInt(p.get("score"), 0);
                player[2] = p.getOrDefault("extra", "");
                m.scoring = true;
                update(m, now);
                return json(map("status", "ok"));
        }
        return null;
    }

    static Match newMatch(String name, String category, int timeLimit, boolean hidden) {
        Match m = new Match();
        m.umid = "m" + (nextId++);
        m.name = name;
        m.category = category;
        m.timeLimit = timeLimit;
        m.hidden = hidden;
        m.seed = random.nextInt(1000000000);
        matches.put(m.umid, m);
        return m;
    }

    static String status(Match m) {
        if (m.nextUmid != null) return "Finished";
        if (m.scoring) return "Scoring";
        return m.players.isEmpty() ? "Waiting" : "Prepare";
    }

    // Finishes a match once every player has submitted, or timelimit + GRACE after the last join.
    static void update(Match m, long now) {
        if (m.nextUmid != null || m.players.isEmpty()) return;
        boolean all = true;
        for (String[] pl : m.players.values()) all &= pl[1] != null;
        if ((m.scoring && all) || now > m.lastJoin + m.timeLimit * 1000L + GRACE_MILLIS)
            m.nextUmid = newMatch(m.name, m.category, m.timeLimit, m.hidden).umid;
    }

    static Map<String, Object> describe(Match m) {
        Map<String, Object> d = map("umid", m.umid, "name", m.name, "category", m.category,
                "timelimit", m.timeLimit, "seed", m.seed, "players", m.players.size(), "status", status(m));
        if (m.nextUmid != null) d.put("nextumid", m.nextUmid);
        return d;
    }

    static String ok(Match m) {
        Map<String, Object> d = describe(m);
        d.put("status", "ok");
        d.remove("nextumid");
        return json(d);
    }

    // ---- score server ----

    static String postScore(Map<String, String> p) {
        String category = p.get("cc_category");
        if (category == null || p.get("cc_score") == null) return error("cc_category and cc_score required");
        Score s = new Score();
        s.fields = new LinkedHashMap<>(p);
        s.fields.remove("gid");
        s.fields.remove("sig");
        s.fields.putIfAbsent("cc_country", "xx");
        s.score = toInt(p.get("cc_score"), 0);
        s.time = System.currentTimeMillis();
        scores.add(s);
        int rank = 1, count = 0;
        for (Score o : scores) {
            if (!category.equals(o.fields.get("cc_category")) || !inScope(o, 1)) continue;
            count++;
            if (o.score > s.score) rank++;
        }
        return json(map("status", "ok", "rank", rank, "count", count));
    }

    static boolean inScope(Score s, int scope) {
        long age = System.currentTimeMillis() - s.time;
        switch (scope) {
            case 1: return LocalDate.now().equals(Instant.ofEpochMilli(s.time).atZone(ZoneId.systemDefault()).toLocalDate());
            case 2: return age < 7 * 86400000L;
            case 3: return age < 30 * 86400000L;
            default: return true;
        }
    }

    static String listScores(Map<String, String> p) {
        String category = p.getOrDefault("category", "");
        int scope = toInt(p.get("scope"), 1);
        int count = toInt(p.get("count"), 25);
        String size = p.getOrDefault("size", "0");
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Map<String, Object>> totals = new LinkedHashMap<>();
        for (Score s : scores) {
            if (!category.equals(s.fields.get("cc_category")) || !inScope(s, scope)) continue;
            if (!size.equals("0") && !size.equals(s.fields.get("usr_size"))) continue;
            Map<String, Object> row = new LinkedHashMap<>(s.fields);
            row.put("cc_score", s.score);
            if (category.equals("totalscore")) {
                Map<String, Object> t = totals.get(s.fields.get("cc_playername"));
                if (t != null) {
                    t.put("cc_score", (Integer) t.get("cc_score") + s.score);
                    t.put("cc_count", (Integer) t.get("cc_count") + 1);
                    t.put("cc_country", s.fields.get("cc_country"));
                    continue;
                }
                row.put("cc_count", 1);
                totals.put(s.fields.get("cc_playername"), row);
            }
            rows.add(row);
        }
        rows.sort((a, b) -> Integer.compare((Integer) b.get("cc_score"), (Integer) a.get("cc_score")));
        while (rows.size() > Math.max(count, 0)) rows.remove(rows.size() - 1);
        return json(map("status", "ok", "category", category, "scope", scope, "scores", rows));
    }

    // ---- plain JSON ----

    static int toInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String error(String msg) {
        return json(map("status", "error", "msg", msg));
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> e = it.next();
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                if (it.hasNext()) b.append(',');
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) b.append(',');
                write(b, ((List<?>) o).get(i));
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}

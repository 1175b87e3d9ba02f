/*
 * Stand-in for the app's backend (backend.example, rewards.example, rewards-api.example,
 * invite.example): a small HTTP server on 127.0.0.1 keeping users, their point ledger, deals,
 * push tokens, recharges and rewards in memory. Every answer is computed from the request and
 * that state. Reach it from the app through interceptor(); run it alone with main().
 */
package example.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    static class User {
        int id;
        String uniqid;
        String uuid;
        String email;
        String name;
        String pic;
        String link;
        String token;
        String advertId;
        String gcmToken;
        List<Entry> ledger = new ArrayList<>();
        Set<String> done = new HashSet<>();   // "fblike", invite types, "deal:<id>"
    }

    static class Entry {
        long time;
        String type;      // "points" | "ref" | "recharge"
        String source;
        int points;
        JSONObject extra;
    }

    static class Deal {
        String dealid;
        String title;
        String shortdesc;
        String longdesc;
        boolean ishtml;
        String iconurl;
        String gourl;
        int points;
        String v;
    }

    static class Reward {
        String uniqid;
        int points;
        boolean claimed;
    }

    // operator codes the app sends, to the operator ids of the lookup service
    static final Map<String, Integer> OPERATOR_CODES = new HashMap<>();
    // number series (first 4 digits) to operator id
    static final Map<String, Integer> SERIES = new HashMap<>();
    // base plans: amount, type, description; talktime is computed per operator
    static final String[][] BASE_PLANS = {
            {"10", "TUP", null},
            {"20", "TUP", null},
            {"50", "TUP", null},
            {"100", "FTT", null},
            {"98", "SPL", "1GB 3G data for 28 days"},
            {"155", "SPL", "2GB 3G data for 28 days"},
            {"29", "SPL", "Local calls at 30p/min for 28 days"}
    };

    static {
        String[] codes = {"AT", "AL", "BS", "IDX", "MTD", "MTM", "MS", "RL", "RG",
                "T24", "TI", "TD", "UN", "VD", "VC", "VG", "VF"};
        int[] ids = {28, 1, 3, 8, 20, 6, 10, 12, 13, 17, 18, 17, 19, 5, 18, 17, 22};
        for (int i = 0; i < codes.length; i++) {
            OPERATOR_CODES.put(codes[i], ids[i]);
        }
        String[] series = {"9810", "9818", "9811", "9999", "9812", "9891", "9413", "9414", "9868",
                "9869", "9830", "9266", "9350", "9015", "9028", "9213", "9058", "9039"};
        int[] seriesIds = {28, 28, 22, 22, 8, 8, 3, 3, 20, 6, 1, 10, 12, 13, 17, 18, 19, 5};
        for (int i = 0; i < series.length; i++) {
            SERIES.put(series[i], seriesIds[i]);
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();   // by uniqid
    private final Map<String, Deal> deals = new LinkedHashMap<>();
    private final Map<String, Reward> rewards = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;
    private int nextTx = 1;

    private final double conversion = 0.5;
    private int ppr = 10;
    private final int ppl = 10;
    private final int inviteBonus = 20;
    private String minVersion = "1.0";
    private String providerState = "UP";

    private HttpServer http;
    private ExecutorService executor;

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.seedDeals();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("BackendServer listening on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public BackendInterceptor interceptor() {
        return new BackendInterceptor(port());
    }

    // settings

    public synchronized void setPpr(int ppr) {
        this.ppr = ppr;
    }

    public synchronized void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public synchronized void setProviderState(String state) {
        if (!state.equals("UP") && !state.equals("DOWN") && !state.equals("NO_RESPONSE")) {
            throw new IllegalArgumentException("state must be UP, DOWN or NO_RESPONSE");
        }
        this.providerState = state;
    }

    // what an offer provider's server or the push server would do

    public synchronized boolean credit(String uniqid, String source, int points) {
        User user = users.get(uniqid);
        if (user == null || source == null || source.isEmpty() || points <= 0) {
            return false;
        }
        addEntry(user, "points", source, points, new JSONObject());
        return true;
    }

    public synchronized String issueReward(String uniqid, int points) {
        if (!users.containsKey(uniqid) || points <= 0) {
            return null;
        }
        Reward reward = new Reward();
        reward.uniqid = uniqid;
        reward.points = points;
        String id = randomHex(8);
        rewards.put(id, reward);
        return id;
    }

    public synchronized void addDeal(String dealid, String title, String shortdesc, String longdesc,
                                     boolean ishtml, String iconurl, String gourl, int points,
                                     String packageName, long time) {
        Deal deal = new Deal();
        deal.dealid = dealid;
        deal.title = title;
        deal.shortdesc = shortdesc;
        deal.longdesc = longdesc;
        deal.ishtml = ishtml;
        deal.iconurl = iconurl;
        deal.gourl = gourl;
        deal.points = points;
        deal.v = "";
        if (packageName != null) {
            try {
                deal.v = new JSONObject().put("package", packageName).put("time", time).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        deals.put(dealid, deal);
    }

    public synchronized int balance(String uniqid) {
        User user = users.get(uniqid);
        return user == null ? 0 : credits(user) - used(user);
    }

    private void seedDeals() {
        addDeal("1", "Install Example Game", "Install and play for 1 hour",
                "Install Example Game from the Play Store and play it for at least 1 hour.", false,
                "http://rewards.example/images/deal_game.png",
                "https://play.google.com/store/apps/details?id=com.example.game", 40,
                "com.example.game", 3600000L);
        addDeal("2", "Try Example Shop", "Install and open once",
                "<b>Install</b> Example Shop and open it once.", true,
                "http://rewards.example/images/deal_shop.png",
                "https://play.google.com/store/apps/details?id=com.example.shop", 25,
                "com.example.shop", 0L);
        addDeal("3", "Visit Example News", "Read today's headlines",
                "Open Example News in your browser.\\nPoints are added by our team.", false,
                "http://rewards.example/images/deal_news.png", "http://news.example/", 5, null, 0L);
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (post) {
                p.putAll(parse(readBody(ex.getRequestBody())));
            }
            Object answer = route(ex.getRequestURI().getPath(), post, p);
            if (answer == null) {
                send(ex, 404, "{\"error\":\"Not found\"}", "application/json");
            } else if (answer instanceof String) {
                send(ex, 200, (String) answer, "text/plain");
            } else {
                send(ex, 200, answer.toString(), "application/json");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(e.toString()) + "}", "application/json");
        }
    }

    private synchronized Object route(String path, boolean post, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/profile.php":
                return profile(p);
            case "/earnings.php":
                return earnings(p.get("uniqid"));
            case "/fb_like.php":
                return fbLike(p);
            case "/leaderboard.php":
                return leaderboard(p.get("uniqid"));
            case "/points_history.php":
                return history(p.get("uniqid"));
            case "/directdeals/deals.php":
                return post ? dealDone(p.get("done"), p.get("uniqid")) : dealList(p.get("uniqid"));
            case "/update_gcm_token.php":
                return gcmToken(p.get("uniqid"), p.get("gcm_token"));
            case "/invite_bonus.php":
                return inviteBonus(p.get("type"), p.get("uniqid"));
            case "/operator_code.php":
                return String.valueOf(seriesOperator(p.get("no")));
            case "/recharge_plans.php":
                return plans(seriesOperator(p.get("no")));
            case "/recharge.php":
                return recharge(p);
            case "/claim_reward.php":
                return claimReward(p.get("uniqid"), p.get("rewardid"));
            default:
                return null;
        }
    }

    // endpoints

    private JSONObject profile(Map<String, String> p) throws JSONException {
        String uuid = p.get("uuid");
        String token = p.get("token");
        if (uuid == null || uuid.isEmpty() || token == null || token.isEmpty()) {
            return new JSONObject().put("error", "Missing user id or access token");
        }
        User user = users.get(p.get("uniqid") == null ? "" : p.get("uniqid"));
        if (user == null) {
            for (User u : users.values()) {
                if (u.uuid.equals(uuid)) {
                    user = u;
                }
            }
        }
        if (user == null) {
            JSONObject fb;
            try {
                fb = new JSONObject(p.get("jsondata") == null ? "{}" : p.get("jsondata"));
            } catch (JSONException e) {
                fb = new JSONObject();
            }
            user = new User();
            user.id = nextId++;
            do {
                user.uniqid = randomHex(13);
            } while (users.containsKey(user.uniqid));
            user.uuid = uuid;
            user.name = fb.optString("name", "");
            user.link = fb.optString("link", "");
            JSONObject data = fb.optJSONObject("picture") == null ? null
                    : fb.optJSONObject("picture").optJSONObject("data");
            user.pic = data == null ? "" : data.optString("url", "");
            User referrer = byId(p.get("ref"));
            if (referrer != null) {
                JSONObject extra = new JSONObject().put("n", user.name).put("pp", user.pic);
                addEntry(referrer, "ref", "referral", ppr, extra);
            }
            users.put(user.uniqid, user);
        }
        user.email = p.containsKey("email") ? p.get("email") : user.email;
        user.token = token;
        if (p.get("advertId") != null) {
            user.advertId = p.get("advertId");
        }
        return new JSONObject().put("uuid", user.uuid).put("email", user.email == null ? "" : user.email)
                .put("uniqid", user.uniqid).put("id", String.valueOf(user.id));
    }

    private JSONObject earnings(String uniqid) throws JSONException {
        User user = users.get(uniqid);
        if (user == null) {
            return new JSONObject().put("error", "Unknown user");
        }
        JSONObject breakdown = new JSONObject();
        for (Entry e : user.ledger) {
            if (!e.type.equals("recharge")) {
                breakdown.put(e.source, breakdown.optInt(e.source) + e.points);
            }
        }
        return new JSONObject().put("total", credits(user)).put("used", used(user))
                .put("conversion", conversion).put("ppr", ppr).put("ppl", ppl).put("breakdown", breakdown);
    }

    private JSONObject fbLike(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("uniqid"));
        boolean ok = user != null && "true".equals(p.get("object_is_liked")) && user.done.add("fblike");
        if (ok) {
            addEntry(user, "points", "fblike", ppl, new JSONObject());
        }
        return status(ok);
    }

    private JSONObject leaderboard(String uniqid) throws JSONException {
        LocalDate today = LocalDate.now();
        final Map<User, Integer> todays = new HashMap<>();
        List<User> ranked = new ArrayList<>();
        for (User u : users.values()) {
            int sum = 0;
            for (Entry e : u.ledger) {
                if (!e.type.equals("recharge")
                        && Instant.ofEpochMilli(e.time).atZone(ZoneId.systemDefault()).toLocalDate().equals(today)) {
                    sum += e.points;
                }
            }
            if (sum > 0) {
                todays.put(u, sum);
                ranked.add(u);
            }
        }
        Collections.sort(ranked, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int c = todays.get(b) - todays.get(a);
                return c != 0 ? c : a.id - b.id;
            }
        });
        JSONArray list = new JSONArray();
        int rank = 0;
        for (int i = 0; i < ranked.size(); i++) {
            User u = ranked.get(i);
            list.put(new JSONObject().put("name", u.name).put("total", todays.get(u))
                    .put("pic", u.pic).put("url", u.link));
            if (u.uniqid.equals(uniqid)) {
                rank = i + 1;
            }
        }
        User me = users.get(uniqid);
        int points = me != null && todays.containsKey(me) ? todays.get(me) : 0;
        return new JSONObject().put("leaderboard", list).put("rank", rank).put("points", points);
    }

    private JSONArray history(String uniqid) throws JSONException {
        JSONArray out = new JSONArray();
        User user = users.get(uniqid);
        if (user == null) {
            return out;
        }
        for (int i = user.ledger.size() - 1; i >= 0; i--) {
            Entry e = user.ledger.get(i);
            JSONObject o = new JSONObject(e.extra.toString());
            o.put("t", e.type).put("p", e.points).put("c", e.time);
            if (e.type.equals("points")) {
                o.put("o", e.source);
            }
            out.put(o);
        }
        return out;
    }

    private JSONArray dealList(String uniqid) throws JSONException {
        User user = users.get(uniqid);
        JSONArray out = new JSONArray();
        for (Deal d : deals.values()) {
            if (user != null && user.done.contains("deal:" + d.dealid)) {
                continue;
            }
            out.put(new JSONObject().put("dealid", d.dealid).put("title", d.title).put("shortdesc", d.shortdesc)
                    .put("longdesc", d.longdesc).put("ishtml", d.ishtml).put("iconurl", d.iconurl)
                    .put("gourl", d.gourl).put("points", d.points).put("v", d.v));
        }
        return out;
    }

    private JSONObject dealDone(String dealid, String uniqid) throws JSONException {
        User user = users.get(uniqid);
        Deal deal = deals.get(dealid == null ? "" : dealid);
        if (user == null) {
            return new JSONObject().put("status", 0).put("msg", "Unknown user");
        }
        if (deal == null) {
            return new JSONObject().put("status", 0).put("msg", "This offer is no longer available");
        }
        if (!user.done.add("deal:" + dealid)) {
            return new JSONObject().put("status", 0).put("msg", "You have already completed this offer");
        }
        addEntry(user, "points", "directdeals", deal.points, new JSONObject().put("dealid", dealid));
        return new JSONObject().put("status", 1).put("msg", deal.points + " points added to your account");
    }

    private String gcmToken(String uniqid, String token) {
        User user = users.get(uniqid);
        if (user == null || token == null || token.isEmpty()) {
            return "false";
        }
        user.gcmToken = token;
        return "true";
    }

    private JSONObject inviteBonus(String type, String uniqid) throws JSONException {
        User user = users.get(uniqid);
        boolean ok = user != null && type != null
                && Arrays.asList("invitegmail", "playstore", "invitemessenger", "invitefacebook").contains(type)
                && user.done.add(type);
        if (ok) {
            addEntry(user, "points", type, inviteBonus, new JSONObject());
        }
        return status(ok);
    }

    private JSONArray plans(int operatorId) throws JSONException {
        JSONArray out = new JSONArray();
        if (operatorId == 0) {
            return out;
        }
        // each operator gives its own share of talktime on top-ups: 70% to 79%
        BigDecimal share = new BigDecimal("0.70").add(new BigDecimal(operatorId % 10).movePointLeft(2));
        for (String[] plan : BASE_PLANS) {
            String desc = plan[2];
            if (plan[1].equals("TUP")) {
                desc = "Talktime of Rs " + new BigDecimal(plan[0]).multiply(share).stripTrailingZeros().toPlainString();
            } else if (plan[1].equals("FTT")) {
                desc = "Full talktime of Rs " + plan[0];
            }
            out.put(new JSONObject().put("amount", plan[0]).put("type", plan[1]).put("desc", desc));
        }
        return out;
    }

    private JSONObject recharge(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("uniqid"));
        if (user == null) {
            return new JSONObject().put("code", 1);
        }
        if (compareVersions(p.get("appv"), minVersion) < 0) {
            return new JSONObject().put("code", 4)
                    .put("errmsg", "You are using an older version of the app, Tap here to update the app")
                    .put("url", "market://details?id=com.melsalix.makemoney");
        }
        String code = p.get("operatorcode") == null ? "" : p.get("operatorcode");
        String mobile = p.get("mobilenumber") == null ? "" : p.get("mobilenumber");
        int amount = toInt(p.get("amount"));
        Integer operatorId = OPERATOR_CODES.get(code);
        if (operatorId == null && code.endsWith("S")) {
            operatorId = OPERATOR_CODES.get(code.substring(0, code.length() - 1));
        }
        if (amount <= 0 || !mobile.matches("[0-9]{10}") || operatorId == null) {
            return new JSONObject().put("code", 3);
        }
        int points = new BigDecimal(amount).divide(BigDecimal.valueOf(conversion), 0, RoundingMode.CEILING).intValue();
        if (points > credits(user) - used(user)) {
            return new JSONObject().put("code", 2);
        }
        JSONObject answer = new JSONObject().put("code", 0);
        if (providerState.equals("DOWN")) {
            return answer.put("status", "DOWN");
        }
        int series = seriesOperator(mobile);
        boolean pending = providerState.equals("NO_RESPONSE");
        if (!pending && series != 0 && series != operatorId) {
            return answer.put("status", "FAILED").put("errmsg", "Operator does not match the mobile number");
        }
        String txid = "TX" + (100000 + nextTx++);
        JSONObject extra = new JSONObject().put("m", mobile).put("a", amount).put("o", code)
                .put("s", !pending).put("txid", txid);
        addEntry(user, "recharge", "recharge", points, extra);
        return answer.put("status", pending ? "NO_RESPONSE" : "SUCCESS").put("txid", txid);
    }

    private JSONObject claimReward(String uniqid, String rewardid) throws JSONException {
        Reward reward = rewards.get(rewardid == null ? "" : rewardid);
        if (reward == null || !reward.uniqid.equals(uniqid)) {
            return new JSONObject().put("status", false).put("msg", "Unknown reward");
        }
        if (reward.claimed) {
            return new JSONObject().put("status", false).put("msg", "You have already claimed this reward");
        }
        reward.claimed = true;
        addEntry(users.get(uniqid), "points", "daily", reward.points, new JSONObject().put("rewardid", rewardid));
        return new JSONObject().put("status", true).put("points", reward.points)
                .put("msg", reward.points + " points added to your account");
    }

    // helpers

    private void addEntry(User user, String type, String source, int points, JSONObject extra) {
        Entry e = new Entry();
        e.time = System.currentTimeMillis();
        e.type = type;
        e.source = source;
        e.points = points;
        e.extra = extra;
        user.ledger.add(e);
    }

    private static int credits(User user) {
        int sum = 0;
        for (Entry e : user.ledger) {
            sum += e.type.equals("recharge") ? 0 : e.points;
        }
        return sum;
    }

    private static int used(User user) {
        int sum = 0;
        for (Entry e : user.ledger) {
            sum += e.type.equals("recharge") ? e.points : 0;
        }
        return sum;
    }

    private User byId(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private static int seriesOperator(String number) {
        if (number == null || !number.matches("[0-9]{10}")) {
            return 0;
        }
        Integer id = SERIES.get(number.substring(0, 4));
        return id == null ? 0 : id;
    }

    private static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = toInt(i < x.length ? x[i] : "0") - toInt(i < y.length ? y[i] : "0");
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static JSONObject status(boolean ok) throws JSONException {
        return new JSONObject().put("status", ok);
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return out;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

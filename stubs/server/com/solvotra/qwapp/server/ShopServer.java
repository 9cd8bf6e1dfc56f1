/*
 * Stand-in for the shop's HTTP API server: answers every request of network/ApiService from in-memory state
 * seeded from stubs/server/shop-data.json (regions from src/main/assets/region.json, shared with the app).
 * Envelope {"code","message","data"}: "200" success, "1002" token invalid, "401" login needed, others errors.
 */
package com.solvotra.qwapp.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    /** Settings the tests may change; reset() restores them. */
    public static int homeTemplateId = 1, categoryTemplateId = 1, userTemplateId = 1, tokenStatus = 1;
    /** Page shown full screen over the home page ("" none), e.g. "web/integration". */
    public static String popLayer = "";
    /** Whether the token's answer carries a start ad. */
    public static boolean startAd = true;

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String[][] GROUPS = {{"brand", "brands", "品牌"}, {"sex", "sexes", "适用人群"}, {"body", "bodies", "适用场景"}};
    static final String[] COLORS = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA"};
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, String> devices = new HashMap<>(), codes = new HashMap<>();
    static final Random RND = new Random();
    static HttpServer http;
    static JsonObject db;
    static JsonArray regions;
    static long seq, epoch;
    static String base = "http://localhost/";

    static class Session { String user, uuid; }

    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    static class Req {
        String[] seg;
        Map<String, String> p = new HashMap<>();
        String token, msg = "成功";
        Session session;
        int size;

        String id() { return seg.length > 2 ? seg[2] : "null"; }
        String p(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        String user() { return session == null ? null : session.user; }
        /** The user, or for a guest the device (the session when the device is unknown). */
        String owner() { return user() != null ? user() : "g" + (session.uuid.isEmpty() ? token : session.uuid); }
        String login() { if (user() == null) throw new Fail("401", "请先登录"); return user(); }
        int page() { return Math.max(1, num(p("page"), 1)); }
    }

    static class Line { JsonObject g; String pid, spm, rec = ""; int num; double price; }

    // ---- static API for tests and the launcher

    public static synchronized HttpServer start(int port) throws IOException {
        if (http != null) return http;
        System.setProperty("java.awt.headless", "true");
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ShopServer::handle);
        http.start();
        return http;
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Reloads the seed, drops every session and SMS code and restores the settings. */
    public static synchronized void reset() throws IOException {
        homeTemplateId = categoryTemplateId = userTemplateId = tokenStatus = 1;
        popLayer = "";
        startAd = true;
        load();
    }

    /** Base URL of the running server (http://localhost:port/), e.g. for Constant.BASE_HOST. */
    public static synchronized String url() { return "http://localhost:" + http.getAddress().getPort() + "/"; }

    /** Live table: cart, orders, addresses, collects, user_coupons, comments, signs, users, feedback, pay_orders... */
    public static synchronized JsonArray table(String name) { return db.getAsJsonArray(name); }

    /** Live list of link indexes (into "links") served for an ad position id. */
    public static synchronized JsonArray ads(String id) { return db.getAsJsonObject("ads").getAsJsonArray(id); }

    /** Last SMS code sent for a type ("1" order, "4" login, "5" bind phone) to a plain mobile number. */
    public static synchronized String smsCode(String type, String mobile) { return codes.get(type + ":" + mobile); }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Shop server on " + url());
        Thread.currentThread().join();
    }

    // ---- seed

    static void load() throws IOException {
        db = JsonParser.parseString(Files.readString(Paths.get("stubs/server/shop-data.json"))).getAsJsonObject();
        regions = JsonParser.parseString(Files.readString(Paths.get("src/main/assets/region.json"))).getAsJsonArray();
        sessions.clear();
        devices.clear();
        codes.clear();
        seq = 1000;
        epoch = now();
        for (JsonObject a : rows("addresses")) a.addProperty("address_id", next());
        for (JsonObject c : rows("cart")) c.addProperty("rec_id", next());
        for (JsonObject c : rows("comments")) {
            c.addProperty("id", next());
            c.addProperty("time", epoch - i(c, "days") * 86400L);
        }
        for (JsonObject s : rows("signs")) s.addProperty("date", LocalDate.now().minusDays(i(s, "days_ago")).toString());
        var seeds = rows("orders");
        db.add("orders", new JsonArray());
        for (JsonObject s : seeds) {
            String owner = s(s, "owner"), pay = s(s, "pay_id");
            var lines = map(s.getAsJsonArray("lines"), e -> line(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString(), e.getAsJsonArray().get(2).getAsInt(), ""));
            var ord = makeOrder(owner, lines, List.of(), quote(owner, lines, List.of(), "", pay), rows("addresses", "owner", owner).get(0), "");
            int st = i(s, "status");
            ord.addProperty("status", st);
            ord.addProperty("paid", st > 0 && !"3".equals(pay) ? 1 : 0);
            ord.addProperty("msg_validate", "1");
            if (st >= 2) {
                ord.addProperty("invoice_no", "SF" + s(ord, "order_id") + "88");
                track(ord, "商家已发货，顺丰快递 " + s(ord, "invoice_no"));
                track(ord, "运输中：包裹已到达分拣中心");
            }
            if (st >= 3) track(ord, "已签收，感谢使用");
            if (b(s, "commented")) for (JsonObject g : rows(ord.getAsJsonArray("goods"))) g.addProperty("commented", 1);
        }
    }

    // ---- http

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1), type = "application/json; charset=utf-8";
        byte[] out;
        synchronized (ShopServer.class) {
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null ? "localhost" : host) + "/";
            if (path.startsWith("img/")) {
                out = png(path);
                type = "image/png";
            } else if (path.startsWith("web/")) {
                String name = path.substring(4), title = db.getAsJsonObject("pages").has(name) ? s(db.getAsJsonObject("pages"), name) : "页面";
                out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                        + name + "</p></body></html>").getBytes(UTF_8);
                type = "text/html; charset=utf-8";
            } else out = GSON.toJson(api(ex, path)).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static JsonObject api(HttpExchange ex, String path) throws IOException {
        var r = new Req();
        r.seg = path.split("/");
        for (int k = 0; k < r.seg.length; k++) r.seg[k] = URLDecoder.decode(r.seg[k].replace("+", "%2B"), UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) r.p.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        r.size = body.length;
        String text = new String(body, UTF_8).trim();
        var res = o("code", "200", "message", "", "data", null);
        try {
            if (text.startsWith("{")) for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet())
                r.p.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            if (r.seg.length < 2 || !"api".equals(r.seg[0])) throw new Fail("404", "接口不存在");
            if (!"token".equals(r.seg[1])) {
                r.token = ex.getRequestHeaders().getFirst("Authorization");
                r.session = r.token == null ? null : sessions.get(r.token);
                if (r.session == null) throw new Fail("1002", "登录状态已失效");
            }
            res.add("data", GSON.toJsonTree(run(r)));
            res.addProperty("message", r.msg);
        } catch (Fail f) {
            res.addProperty("code", f.code);
            res.addProperty("message", f.getMessage());
        } catch (Exception e) {
            res.addProperty("code", "500");
            res.addProperty("message", "服务器错误: " + e);
        }
        return res;
    }

    static byte[] png(String path) throws IOException {
        BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) im.setRGB(x, y, 0x303030 | (path.hashCode() & 0xCFCFCF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    // ---- helpers

    static long now() { return System.currentTimeMillis() / 1000; }
    static String next() { return String.valueOf(++seq); }
    static int num(String v, int def) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return def; } }
    static double dec(String v, double def) { try { return Double.parseDouble(v.trim()); } catch (Exception e) { return def; } }
    static String m(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    static String img(String name) { return base + "img/" + name + ".png"; }
    static String date(long s) { return LocalDate.ofInstant(Instant.ofEpochSecond(s), ZoneId.systemDefault()).toString(); }
    static String time(long s) { return LocalDateTime.ofInstant(Instant.ofEpochSecond(s), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static JsonObject o(Object... kv) {
        var o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    /** Copy of the given fields of a row. */
    static JsonObject pick(JsonObject src, String... keys) {
        var o = new JsonObject();
        for (String k : keys) o.add(k, src.has(k) ? src.get(k) : JsonNull.INSTANCE);
        return o;
    }

    static String s(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    static double d(JsonObject o, String k) { return dec(s(o, k), 0); }
    static int i(JsonObject o, String k) { return (int) d(o, k); }
    static boolean b(JsonObject o, String k) { String v = s(o, k); return v.equals("true") || dec(v, 0) != 0; }

    static <T, R> List<R> map(Iterable<T> l, Function<T, R> f) { List<R> r = new ArrayList<>(); for (T t : l) r.add(f.apply(t)); return r; }
    static <T> List<T> where(Collection<T> l, Predicate<T> p) { List<T> r = new ArrayList<>(); for (T t : l) if (p.test(t)) r.add(t); return r; }
    static List<JsonObject> rows(JsonArray a) { return map(a, JsonElement::getAsJsonObject); }
    static List<JsonObject> rows(String table) { return rows(db.getAsJsonArray(table)); }
    static List<JsonObject> rows(String table, String k, String v) { return where(rows(table), o -> s(o, k).equals(v)); }
    static JsonObject row(String table, String k, String v) { List<JsonObject> l = rows(table, k, v); return l.isEmpty() ? null : l.get(0); }
    static void add(String table, JsonObject row) { db.getAsJsonArray(table).add(row); }

    static JsonObject need(JsonObject o, String what) {
        if (o == null) throw new Fail("404", what + "不存在");
        return o;
    }

    static void drop(String table, Predicate<JsonObject> p) {
        for (Iterator<JsonElement> it = db.getAsJsonArray(table).iterator(); it.hasNext(); ) if (p.test(it.next().getAsJsonObject())) it.remove();
    }

    static <T> List<T> page(List<T> l, int page) {
        int from = Math.min((page - 1) * 10, l.size());
        return l.subList(from, Math.min(from + 10, l.size()));
    }

    static int pages(int n) { return (n + 9) / 10; }
    static <T> List<T> limit(List<T> l, int n) { return l.subList(0, Math.min(n, l.size())); }
    static List<String> ids(String csv) { return where(Arrays.asList(csv.split(",")), v -> !v.isBlank()); }

    static String md5(String v) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(v.getBytes(UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- catalogue

    static JsonObject goods(String id) { return need(row("goods", "id", id), "商品"); }
    static boolean proOn(JsonObject g) { return g.has("pro") && now() < proEnd(); }
    static long proEnd() { return epoch + i(db, "pro_hours") * 3600L; }
    static List<JsonArray> specs(JsonObject g) { return g.has("specs") ? map(g.getAsJsonArray("specs"), JsonElement::getAsJsonArray) : List.of(); }
    static String pid(JsonObject g, int k) { return String.valueOf(i(g, "id") * 100 + k + 1); }
    static String sn(JsonObject g) { return String.format("G%04d", i(g, "id")); }
    static String f(JsonObject g, String k) { return b(g, k) ? "1" : "0"; }

    /** Price of one product of the goods; -1 when the product id does not fit its specs. */
    static double price(JsonObject g, String pid) {
        var sp = specs(g);
        if (sp.isEmpty()) return pid.isEmpty() ? d(g, proOn(g) ? "pro" : "price") : -1;
        for (int k = 0; k < sp.size(); k++) if (pid(g, k).equals(pid)) return sp.get(k).get(1).getAsDouble();
        return -1;
    }

    static String attr(JsonObject g, String pid) {
        var sp = specs(g);
        for (int k = 0; k < sp.size(); k++) if (pid(g, k).equals(pid)) return sp.get(k).get(0).getAsString();
        return "";
    }

    static double low(JsonObject g) {
        double v = specs(g).isEmpty() ? price(g, "") : Double.MAX_VALUE;
        for (JsonArray x : specs(g)) v = Math.min(v, x.get(1).getAsDouble());
        return v;
    }

    static String catName(String id) { return s(row("categories", "id", id), "name"); }
    static JsonObject cat(String id) { return need(row("categories", "id", id), "分类"); }
    static List<JsonObject> kids(String id) { return rows("categories", "parent", id); }
    static List<JsonObject> leaves(String root) { return where(rows("categories"), c -> kids(s(c, "id")).isEmpty() && under(s(c, "id"), root)); }

    static boolean under(String cat, String root) {
        for (String c = cat; !c.isEmpty(); c = s(row("categories", "id", c), "parent")) if (c.equals(root)) return true;
        return "0".equals(root);
    }

    static List<JsonObject> goodsUnder(String root) { return where(rows("goods"), g -> !b(g, "off") && under(s(g, "cat"), root)); }
    static List<JsonObject> hot() { return where(goodsUnder("0"), g -> b(g, "hot")); }

    static List<JsonObject> acts(String gid) { return where(rows("actives"), a -> now() < aEnd(a) && a.getAsJsonArray("goods").contains(GSON.toJsonTree(gid))); }
    static JsonObject act(String gid) { List<JsonObject> l = acts(gid); return l.isEmpty() ? null : l.get(0); }
    static long aEnd(JsonObject a) { return epoch + (long) (d(a, "hours") * 3600); }
    static long cEnd(JsonObject c) { return epoch + i(c, "days") * 86400L; }

    static boolean covers(JsonObject c, JsonObject g) {
        var cats = c.getAsJsonArray("cats");
        for (JsonElement e : cats) if (under(s(g, "cat"), e.getAsString())) return true;
        return cats.size() == 0;
    }

    static List<JsonObject> couponsFor(JsonObject g) { return where(rows("coupons"), c -> now() < cEnd(c) && covers(c, g)); }

    static JsonObject card(JsonObject g) {
        String id = s(g, "id");
        return o("goods_id", id, "goods_name", s(g, "name"), "goods_thumb", img("g" + id), "price", m(low(g)), "sold_num", s(g, "sold"),
                "goods_tag", g.get("tags"), "is_hot", f(g, "hot"), "is_new", f(g, "new"), "is_pro", proOn(g) ? "1" : "0",
                "is_act", acts(id).isEmpty() ? "0" : "1", "is_q", couponsFor(g).isEmpty() ? "0" : "1", "is_video", f(g, "video"),
                "spm", "goods." + id, "type", 0, "vpic", "", "link", "");
    }

    static List<JsonObject> cards(List<JsonObject> l) { return map(l, ShopServer::card); }

    static JsonObject link(int k) {
        var l = db.getAsJsonArray("links").get(k).getAsJsonObject();
        return o("arg_str", s(l, "arg_str"), "cat_id", s(l, "cat_id"), "img_url", img("l" + k), "link", (i(l, "type") == 6 ? base : "") + s(l, "link"),
                "title", s(l, "title"), "spm", "ad." + k, "type", i(l, "type"));
    }

    static JsonObject homeLink(String k) { return link(i(db.getAsJsonObject("home"), k)); }
    static List<JsonObject> links(JsonArray idx) { return map(idx, e -> link(e.getAsInt())); }
    static List<JsonObject> homeLinks(String k) { return links(db.getAsJsonObject("home").getAsJsonArray(k)); }

    static JsonObject catLink(JsonObject c, int type, String arg) {
        String id = s(c, "id");
        return o("arg_str", arg, "cat_id", id, "img_url", img("c" + id), "link", id, "title", s(c, "name"), "spm", "cat." + id, "type", type);
    }

    static List<JsonObject> catAds() {
        var l = map(kids("0"), c -> catLink(c, 12, ""));
        l.add(catLink(o("id", "0", "name", "全部分类"), 12, ""));
        return l;
    }

    static String hotKey() { return db.getAsJsonArray("hot_keywords").get(0).getAsString(); }

    static Object home(Req r) {
        var tops = kids("0");
        var floors = map(tops, c -> o("bottom_long", List.of(), "brand_list", List.of(), "cat_list", map(leaves(s(c, "id")), x -> catLink(x, 11, "")),
                "goods_direct", tops.indexOf(c) % 2, "goods_list", map(limit(goodsUnder(s(c, "id")), 6), g -> o("cat_id", s(g, "cat"),
                        "cat_name", catName(s(g, "cat")), "goods_cimg", img("g" + s(g, "id")), "goods_id", s(g, "id"), "goods_img", img("g" + s(g, "id")),
                        "goods_name", s(g, "name"), "goods_tag", g.get("tags"), "is_hot", f(g, "hot"), "is_new", f(g, "new"), "is_video", f(g, "video"),
                        "price", m(low(g)), "sale", s(g, "sold"), "seller_note", catName(s(g, "cat")), "spm", "home." + s(g, "id"))),
                "heading", catLink(c, 12, COLORS[tops.indexOf(c) % 5]), "longing", catLink(c, 11, "")));
        return o("banner", homeLinks("banner"), "cat_ads", catAds(), "cat_recommend", homeLinks("recommend"), "floor_cat", floors, "hot_key", hotKey(),
                "hot_keywords", db.get("hot_keywords"), "ht_ad", homeLink("ht_ad"), "pop_layer", popLayer.isEmpty() ? "" : base + popLayer, "product_announcement", homeLinks("announce"),
                "service", homeLink("service"), "pop_ad", "", "fc_ad", homeLink("fc_ad"));
    }

    static Object home0(Req r) {
        var tops = kids("0");
        var floors = map(tops, c -> o("floor_heading", catLink(c, 12, COLORS[tops.indexOf(c) % 5]), "floor_ad", catLink(c, 11, ""),
                "goods_list", map(limit(goodsUnder(s(c, "id")), 6), g -> o("arg_str", m(low(g)), "cat_id", s(g, "cat"), "img_url", img("g" + s(g, "id")),
                        "link", s(g, "id"), "title", s(g, "name"), "spm", "home0." + s(g, "id"), "type", 10))));
        return o("banner", homeLinks("banner"), "cat_ads", catAds(), "product_announcement", homeLinks("announce"), "floor_cat", floors,
                "goods_recommend", cards(hot()), "hot_key", hotKey(), "hot_keywords", db.get("hot_keywords"), "ht_ad", homeLink("ht_ad"), "pop_layer", popLayer.isEmpty() ? "" : base + popLayer);
    }

    static Object ads(Req r) {
        JsonElement e = db.getAsJsonObject("ads").get(r.id());
        if (e == null) throw new Fail("404", "广告位不存在");
        return links(e.getAsJsonArray());
    }

    /** Filter (comma child ids: OR inside a group, AND across groups), brand, price range and sort order of a goods list. */
    static List<JsonObject> sift(List<JsonObject> in, Req r) {
        var chosen = ids(r.p("filter"));
        double max = dec(r.p("max_p"), Double.MAX_VALUE), min = dec(r.p("min_p"), 0);
        var l = where(in, g -> {
            boolean ok = (r.p("brand").isEmpty() || r.p("brand").equals(s(g, "brand"))) && low(g) <= max && low(g) >= min;
            for (String[] grp : GROUPS) {
                var sel = where(map(rows(grp[1]), c -> s(c, "id")), chosen::contains);
                ok &= sel.isEmpty() || sel.contains(s(g, grp[0]));
            }
            return ok;
        });
        // order 1 default, 2 video / 3 promotion / 4 hot / 5 new first, 6 sales, 7 price; desc "1" reverses
        Comparator<JsonObject> c = Comparator.<JsonObject>comparingDouble(g -> switch (r.p("order")) {
            case "2" -> b(g, "video") ? 0 : 1;
            case "3" -> proOn(g) ? 0 : 1;
            case "4" -> b(g, "hot") ? 0 : 1;
            case "5" -> b(g, "new") ? 0 : 1;
            case "6" -> d(g, "sold");
            case "7" -> low(g);
            default -> 0;
        }).thenComparingInt(g -> i(g, "id"));
        l.sort("1".equals(r.p("desc")) ? c.reversed() : c);
        return l;
    }

    static Object search(Req r) {
        String kw = "null".equals(r.id()) ? "" : r.id().toLowerCase();
        var l = sift(where(goodsUnder("0"), g -> (s(g, "name") + catName(s(g, "cat")) + s(row("brands", "id", s(g, "brand")), "name")).toLowerCase().contains(kw)), r);
        return o("goods", cards(page(l, r.page())), "page_total", pages(l.size()));
    }

    static List<JsonObject> catRefs(List<JsonObject> cats) { return map(cats, c -> o("cat_id", s(c, "id"), "cat_name", s(c, "name"))); }

    static Object catHome(Req r) {
        String cur = "0".equals(r.id()) ? s(kids("0").get(0), "id") : s(cat(r.id()), "id");
        var secs = map(kids(cur), mid -> o("title", s(mid, "name"), "type", "cat",
                "list", map(kids(s(mid, "id")), x -> o("id", s(x, "id"), "name", s(x, "name"), "img", img("c" + s(x, "id")), "c1", "", "c2", ""))));
        // a picture section: the category's goods by group (c1), opened in the picture-filtered list
        secs.add(o("title", "按人群选", "type", "img", "list", map(rows("sexes"), x -> o("id", cur, "name", s(x, "name"), "img", img("f" + s(x, "id")), "c1", s(x, "id"), "c2", ""))));
        return o("cat_id", r.id(), "nav", map(kids("0"), c -> pick(c, "id", "name")), "cat", secs);
    }

    static Object catPage(Req r) {
        var c = cat(r.id());
        String id = s(c, "id");
        List<JsonObject> other = new ArrayList<>(List.of(o("goods_id", "0", "goods_name", s(c, "name") + "专题", "type", 1, "vpic", img("a" + id), "link", "web/article/" + id)));
        other.addAll(cards(limit(where(goodsUnder("0"), g -> !under(s(g, "cat"), id)), 6)));
        return o("title", s(c, "name"), "focus", homeLinks("banner"), "sub", map(kids(id), k -> o("ico", img("c" + s(k, "id")), "name", s(k, "name"), "id", s(k, "id"))),
                "hot_goods", cards(where(goodsUnder(id), g -> b(g, "hot"))), "other_goods", other,
                "cats", map(kids(id), k -> o("title", s(k, "name"), "ad", catLink(k, 11, ""), "goods", cards(limit(goodsUnder(s(k, "id")), 4)),
                        "cat", map(kids(s(k, "id")), x -> o("name", s(x, "name"), "des", goodsUnder(s(x, "id")).size() + "件商品", "id", s(x, "id"))))));
    }

    static List<JsonObject> opts(String table) { return map(rows(table), c -> o("id", s(c, "id"), "img", img("f" + s(c, "id")), "name", s(c, "name"))); }

    static Object catFilter(Req r) {
        String id = r.id(), c1 = r.p("c1"), c2 = r.p("c2");
        if (!"0".equals(id)) cat(id);
        var l = where(goodsUnder(id), g -> (c1.isEmpty() || c1.equals(s(g, "sex"))) && (c2.isEmpty() || c2.equals(s(g, "body"))));
        return o("cat_list", catRefs(leaves("0".equals(id) ? "0" : top(id))), "filter_body", opts("bodies"), "filter_sex", opts("sexes"),
                "goods_list", cards(page(l, r.page())), "page_total", pages(l.size()));
    }

    static String top(String cat) {
        for (String p; !(p = s(row("categories", "id", cat), "parent")).isEmpty() && !"0".equals(p); ) cat = p;
        return cat;
    }

    static Object catGoods(Req r) {
        String id = r.id();
        var c = "0".equals(id) ? null : cat(id);
        String parent = c == null ? "0" : s(c, "parent");
        List<JsonObject> all = goodsUnder(id), l = sift(all, r);
        return o("brand_list", 0, "cat_ad", List.of(), "cat_name", c == null ? "全部商品" : s(c, "name"), "goods_list", cards(page(l, r.page())),
                "filter_list", map(Arrays.asList(GROUPS), grp -> o("child", map(rows(grp[1]), x -> pick(x, "id", "name")), "id", grp[0], "name", grp[2], "type", grp[0])),
                "is_bigshow", 0, "page_total", pages(l.size()), "parent", catRefs(kids(parent)), "sub_cat", catRefs(kids(id)), "label", 0,
                "similar_goods", cards(limit(where(goodsUnder(parent), g -> !all.contains(g)), 6)));
    }

    static boolean claimed(String user, String bid) { return rows("user_coupons", "owner", user).stream().anyMatch(u -> s(u, "bid").equals(bid)); }

    static JsonObject reduce(JsonObject a) {
        boolean gift = "gift".equals(s(a, "type"));
        return o("bname", s(a, "name"), "gift", gift ? s(a, "gift") : "", "id", s(a, "id"), "name", s(a, "name"), "type", s(a, "type"),
                "title", "满" + s(a, "min") + (gift ? "元送" + s(row("goods", "id", s(a, "gift")), "name") : "减" + s(a, "jian")));
    }

    static Object detail(Req r) {
        var g = goods(r.id());
        String id = s(g, "id"), cat = s(g, "cat"), name = s(g, "name"), parent = s(row("categories", "id", cat), "parent"), brand = s(row("brands", "id", s(g, "brand")), "name");
        var sp = specs(g);
        List<JsonObject> values = new ArrayList<>();
        for (int k = 0; k < sp.size(); k++) values.add(o("attr_pic", img("g" + id + "_" + k), "attr_value", sp.get(k).get(0).getAsString(), "checked", false,
                "goods_price", m(sp.get(k).get(1).getAsDouble()), "id", pid(g, k), "pic_thumb", img("g" + id + "_" + k), "tip_txt", k == 0 ? "热卖" : "", "index", k));
        String region = m(low(g)) + (sp.isEmpty() ? "" : "-" + m(sp.stream().mapToDouble(x -> x.get(1).getAsDouble()).max().orElse(0)));
        Object spec = values.isEmpty() ? List.of() : o("count", values.size(), "first", values.get(0), "img", map(values, v -> v.get("attr_pic")),
                "name", "规格", "price_region", region, "values", values);
        double best = 0;
        for (JsonObject c : couponsFor(g)) if (low(g) >= d(c, "min")) best = Math.max(best, d(c, "money"));
        Object gift = List.of(), full = List.of();
        for (JsonObject a : acts(id)) {
            if ("gift".equals(s(a, "type"))) gift = o("name", s(a, "name"), "p", s(reduce(a), "title"), "type", "gift");
            else full = reduce(a);
        }
        String web = base + "web/goods/" + id;
        return o("attribute", List.of(o("name", "品牌", "value", brand), o("name", "货号", "value", sn(g)), o("name", "分类", "value", catName(cat))),
                "car_num", carNum(r.owner()), "cat_id", cat, "cat_name", catName(cat), "comment_count", "" + commentsOf(id).size(),
                "comment", map(limit(commentsOf(id), 2), c -> comment(c, "address", "")), "des", List.of(),
                "desc", map(List.of(1, 2, 3), k -> o("url", img("d" + id + "_" + k), "width", "750", "height", "500")),
                "end_time", proOn(g) ? "" + proEnd() : "0", "fimg", img("g" + id), "web_url", web,
                "gallery", List.of(img("g" + id), img("g" + id + "_a"), img("g" + id + "_b")), "goods_active_bonus", gift, "goods_full_reduce", full,
                "goods_bonus", map(couponsFor(g), c -> o("des", s(c, "name"), "disable", r.user() != null && claimed(r.user(), s(c, "id")), "id", s(c, "id"),
                        "limit", "每人限领1张", "min", m(d(c, "min")), "money", s(c, "money"), "type", d(c, "min") > 0 ? "满减券" : "无门槛券", "use_time", date(cEnd(c)))),
                "goods_full_reduce_list", map(acts(id), ShopServer::reduce), "goods_id", id, "goods_name", name,
                "goods_share", o("des", catName(cat), "img", img("g" + id), "title", name, "url", web), "goods_sn", sn(g), "goods_spec", spec,
                "goods_tag", g.get("tags"), "goods_thumb", img("g" + id), "hightlight", List.of(brand + "出品", "已售" + s(g, "sold") + "件"),
                "is_fav", r.user() != null && rows("collects", "owner", r.user()).stream().anyMatch(c -> s(c, "goods_id").equals(id)) ? "1" : "0",
                "is_hot", f(g, "hot"), "is_new", f(g, "new"), "is_pro", proOn(g) ? "1" : "0", "original_price", m(d(g, "market")), "price", m(low(g)),
                "coupon_after_price", best > 0 ? m(Math.max(0, low(g) - best)) : "", "price_region", region,
                "rec_goods", cards(limit(where(goodsUnder(parent), x -> x != g), 6)), "sale_note", catName(cat) + "精选", "service", "正品保障 · 七天无理由退货",
                "service_detail", List.of(o("title", "正品保障", "content", "商城自营，正品保证"), o("title", "七天无理由退货", "content", "签收后七天内可申请退货")),
                "sold", s(g, "sold"), "spec_count", "" + values.size(), "video", b(g, "audio") ? base + "web/audio/" + id + ".mp3" : "", "video2", b(g, "video") ? base + "web/video/" + id + ".mp4" : "", "spm", "goods." + id, "cats_rel", catRefs(kids(parent)),
                "article", o("tp", "1", "title", name + "选购指南", "link", "web/article/" + id, "img", img("a" + id), "clicks", i(g, "sold") % 997, "loves", i(g, "sold") % 97));
    }

    // ---- comments

    static List<JsonObject> commentsOf(String gid) {
        var l = rows("comments", "goods_id", gid);
        l.sort(Comparator.comparingDouble((JsonObject c) -> d(c, "time")).reversed());
        return l;
    }

    static JsonObject comment(JsonObject c, String key, String value) {
        var x = pick(c, "content", "id", "user_name");
        List<String> imgs = new ArrayList<>(), big = new ArrayList<>();
        for (int k = 0; k < i(c, "imgs"); k++) {
            imgs.add(img("m" + s(c, "id") + "_" + k));
            big.add(img("mo" + s(c, "id") + "_" + k));
        }
        x.add("comment_img_list", GSON.toJsonTree(imgs));
        x.add("comment_original_img", GSON.toJsonTree(big));
        x.addProperty("avatar", img("u" + s(c, "user_name").hashCode()));
        x.addProperty("vip", "1");
        x.addProperty(key, value);
        return x;
    }

    static Object commentList(Req r) {
        var all = commentsOf(r.p("goods_id"));
        var l = where(all, c -> switch (r.p("c_type")) {
            case "1" -> i(c, "rank") >= 4;
            case "2" -> i(c, "rank") == 3;
            case "3" -> i(c, "rank") <= 2;
            case "4" -> i(c, "imgs") > 0;
            default -> true;
        });
        var out = map(page(l, r.page()), c -> {
            var x = comment(c, "goods_attr", s(c, "attr"));
            for (String k : new String[]{"replay", "video", "video_msk"}) x.addProperty(k, "");
            return x;
        });
        return o("comment_list", out, "comment_total_count", "" + all.size(), "page_total", pages(l.size()));
    }

    // ---- cart

    static Line line(String gid, String pid, int num, String spm) {
        var x = new Line();
        x.g = row("goods", "id", gid);
        x.pid = pid;
        x.num = num;
        x.spm = spm;
        x.price = x.g == null ? -1 : price(x.g, pid);
        return x;
    }

    static boolean valid(JsonObject c) {
        var g = row("goods", "id", s(c, "goods_id"));
        return g != null && !b(g, "off") && price(g, s(c, "product_id")) >= 0;
    }

    static List<JsonObject> cart(Req r) { return rows("cart", "owner", r.owner()); }
    static String carNum(String owner) { return "" + rows("cart", "owner", owner).stream().mapToInt(c -> i(c, "goods_number")).sum(); }

    static void putCart(String owner, String gid, String pid, int n, String spm) {
        for (JsonObject c : rows("cart", "owner", owner))
            if (s(c, "goods_id").equals(gid) && s(c, "product_id").equals(pid)) {
                c.addProperty("goods_number", i(c, "goods_number") + n);
                c.addProperty("checked", true);
                return;
            }
        add("cart", o("owner", owner, "goods_id", gid, "product_id", pid, "goods_number", n, "checked", true, "spm", spm, "rec_id", next()));
    }

    static Object addCart(Req r) {
        var g = goods(r.p("goods_id"));
        int n = num(r.p("goods_number"), 1);
        if (b(g, "off")) throw new Fail("400", "商品已下架");
        if (price(g, r.p("product_id")) < 0) throw new Fail("400", "请选择规格");
        if (n < 1) throw new Fail("400", "数量不能小于1");
        putCart(r.owner(), s(g, "id"), r.p("product_id"), n, r.p("spm"));
        r.msg = "加入购物车成功";
        return o("car_num", carNum(r.owner()));
    }

    /** Totals of the checked cart items (CarTotalEntity) with every promotion that has items in the cart. */
    static JsonObject calc(Req r) {
        double sum = 0, jian = 0;
        int num = 0;
        Map<String, Double> sub = new LinkedHashMap<>();
        for (JsonObject c : where(cart(r), ShopServer::valid)) {
            double p = price(row("goods", "id", s(c, "goods_id")), s(c, "product_id")) * i(c, "goods_number");
            boolean on = b(c, "checked");
            var a = act(s(c, "goods_id"));
            if (a != null) sub.merge(s(a, "id"), on ? p : 0, Double::sum);
            sum += on ? p : 0;
            num += on ? i(c, "goods_number") : 0;
        }
        List<JsonObject> actives = new ArrayList<>();
        for (Map.Entry<String, Double> e : sub.entrySet()) {
            var a = row("actives", "id", e.getKey());
            boolean on = e.getValue() >= d(a, "min"), gift = "gift".equals(s(a, "type"));
            jian += on && !gift ? d(a, "jian") : 0;
            actives.add(o("act_id", s(a, "id"), "gift", on && gift ? List.of(card(row("goods", "id", s(a, "gift")))) : null, "is_on", on,
                    "jian", m(on && !gift ? d(a, "jian") : 0), "name", s(a, "name"), "tag", s(a, "tag")));
        }
        return o("active", actives, "goods_price", m(sum), "jian", m(jian), "num", num, "total", m(sum - jian));
    }

    static JsonObject good(String rec, JsonObject g, String pid, String price, int n, String state, String spm) {
        return o("rec_id", rec, "goods_id", s(g, "id"), "goods_name", s(g, "name"), "goods_attr", pid == null ? "赠品" : attr(g, pid), "goods_price", price,
                "goods_img", img("g" + s(g, "id")), "spm", spm, "goods_number", n, "can_handsel", state, "expiry_at", 0, "isCheck", false);
    }

    /** Cart grouped by promotion (ShoppingCarEntity: goods_list of GoodsCart, total). */
    static Object carts(Req r) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonObject c : cart(r)) {
            var g = row("goods", "id", s(c, "goods_id"));
            boolean ok = valid(c);
            var a = ok ? act(s(g, "id")) : null;
            var grp = groups.computeIfAbsent(a == null ? "" : s(a, "id"), k -> o("goods", new JsonArray(), "gift", new JsonArray(), "active",
                    a == null ? List.of() : o("act_id", s(a, "id"), "name", s(a, "name"), "tag", s(a, "tag"), "expiry_at", aEnd(a))));
            String pid = s(c, "product_id");
            grp.getAsJsonArray("goods").add(good(s(c, "rec_id"), g, pid, m(Math.max(0, price(g, pid))), i(c, "goods_number"),
                    !ok ? "2" : b(c, "checked") ? "0" : "1", s(c, "spm")));
        }
        var total = calc(r);
        for (JsonObject a : rows(total.getAsJsonArray("active")))
            if (!a.get("gift").isJsonNull()) for (JsonObject g : rows(a.getAsJsonArray("gift")))
                groups.get(s(a, "act_id")).getAsJsonArray("gift").add(good("", row("goods", "id", s(g, "goods_id")), null, "0.00", 1, "2", ""));
        return o("goods_list", groups.values(), "total", total);
    }

    static List<JsonObject> ownRows(Req r, String csv) {
        var l = map(ids(csv), id -> row("cart", "rec_id", id));
        if (l.isEmpty()) throw new Fail("400", "请选择商品");
        for (JsonObject c : l) if (c == null || !s(c, "owner").equals(r.owner())) throw new Fail("404", "购物车商品不存在");
        return l;
    }

    static Object cartCheck(Req r) {
        boolean on = !r.p("check_ids").isEmpty();
        for (JsonObject c : ownRows(r, on ? r.p("check_ids") : r.p("no_check_ids"))) c.addProperty("checked", on);
        return calc(r);
    }

    static Object cartModify(Req r) {
        int n = num(r.p("num"), 0);
        if (n < 1) throw new Fail("400", "数量不能小于1");
        ownRows(r, r.p("rec_id")).get(0).addProperty("goods_number", n);
        return calc(r);
    }

    static Object cartDel(Req r) {
        var l = ownRows(r, r.p("rec_ids"));
        drop("cart", l::contains);
        r.msg = "删除成功";
        return calc(r);
    }

    // ---- orders

    /** Goods to settle: one goods and spec (is_single "1") or the checked cart items. */
    static List<Line> lines(Req r) {
        List<Line> l = new ArrayList<>();
        if ("1".equals(r.p("is_single"))) {
            var x = line(r.p("goods_id"), r.p("product_id"), Math.max(1, num(r.p("num"), 1)), r.p("spm"));
            if (x.g == null || b(x.g, "off")) throw new Fail("400", "商品不存在或已下架");
            if (x.price < 0) throw new Fail("400", "请选择规格");
            l.add(x);
        } else for (JsonObject c : where(cart(r), c -> b(c, "checked") && valid(c))) {
            var x = line(s(c, "goods_id"), s(c, "product_id"), i(c, "goods_number"), s(c, "spm"));
            x.rec = s(c, "rec_id");
            l.add(x);
        }
        if (l.isEmpty()) throw new Fail("400", "请选择要结算的商品");
        return l;
    }

    static JsonObject gift(JsonObject g) {
        return o("goods_attr", "赠品", "goods_id", s(g, "id"), "goods_name", s(g, "name"), "goods_number", "1", "goods_price", 0, "goods_sn", sn(g),
                "market_price", m(d(g, "market")), "product_id", "");
    }

    /** Amounts of an order (PreConfirmOrderEntity fields). bonus: null = best usable coupon, "" or "0" = none; pay: null = first method. */
    static JsonObject quote(String owner, List<Line> l, List<Line> extra, String bonus, String pay) {
        double goods = 0, jg = 0, activeJian = 0;
        Map<String, Double> sub = new LinkedHashMap<>();
        for (Line x : l) {
            goods += x.price * x.num;
            var a = act(s(x.g, "id"));
            if (a != null) sub.merge(s(a, "id"), x.price * x.num, Double::sum);
        }
        for (Line x : extra) jg += x.price * x.num;
        List<JsonObject> actives = new ArrayList<>(), gifts = new ArrayList<>();
        for (Map.Entry<String, Double> e : sub.entrySet()) {
            var a = row("actives", "id", e.getKey());
            if (e.getValue() < d(a, "min")) continue;
            actives.add(o("name", s(a, "name"), "act_id", s(a, "id"), "tag", s(a, "tag")));
            if ("gift".equals(s(a, "type"))) gifts.add(gift(row("goods", "id", s(a, "gift"))));
            else activeJian += d(a, "jian");
        }
        var usable = where(rows("coupons"), c -> {
            double covered = l.stream().filter(x -> covers(c, x.g)).mapToDouble(x -> x.price * x.num).sum();
            return rows("user_coupons", "owner", owner).stream().anyMatch(u -> s(u, "bid").equals(s(c, "id")) && !b(u, "used"))
                    && now() < cEnd(c) && covered > 0 && covered >= d(c, "min");
        });
        usable.sort(Comparator.comparingDouble((JsonObject c) -> d(c, "money")).reversed());
        var chosen = bonus == null ? (usable.isEmpty() ? null : usable.get(0)) : null;
        if (bonus != null && !bonus.isEmpty() && !"0".equals(bonus)) {
            for (JsonObject c : usable) if (s(c, "id").equals(bonus)) chosen = c;
            if (chosen == null) throw new Fail("400", "优惠券不可用");
        }
        var p = need(pay == null ? rows("pays").get(0) : row("pays", "id", pay), "支付方式");
        double bonusJian = d(chosen, "money"), payJian = d(p, "jian"), fee = goods + jg >= d(p, "fee_amount") ? 0 : d(db, "ship_fee");
        double totalJian = payJian + activeJian + bonusJian;
        return o("active", actives, "active_jian", m(activeJian), "bonus_id", chosen == null ? "0" : s(chosen, "id"),
                "bonus_jian", m(bonusJian), "fee", m(fee), "fee_goods_amount", m(goods), "gift_list", gifts, "goods_amount", m(goods),
                "bonus_list", map(usable, c -> o("bonus_id", s(c, "id"), "disable", false, "type_id", s(c, "id"), "type_money", m(d(c, "money")), "type_name", s(c, "name"))),
                "pay_id", s(p, "id"), "pay_jian", m(payJian), "ship_fee", m(d(db, "ship_fee")),
                "pay_list", map(rows("pays"), x -> o("fee_amount", m(d(x, "fee_amount")), "id", s(x, "id"), "jian", m(d(x, "jian")), "name", s(x, "name"),
                        "on", x == p, "txt", s(x, "txt"))),
                "total", m(Math.max(0, goods + jg + fee - totalJian)), "total_jian", m(totalJian), "jg_amount", m(jg));
    }

    /** Add-on goods offered at checkout: all of them, or those whose goods_sn is in the list. */
    static List<Line> jiagou(String sns, boolean all) {
        List<String> want = new ArrayList<>(ids(sns));
        var l = where(map(rows("jiagou"), j -> {
            var x = line(s(j, "goods_id"), "", 1, "");
            x.price = d(j, "price");
            return x;
        }), x -> all || want.remove(sn(x.g)));
        if (!want.isEmpty()) throw new Fail("400", "加购商品不存在");
        return l;
    }

    static JsonObject preGoods(Line x) {
        var g = x.g;
        return o("can_handsel", "0", "cat_id", s(g, "cat"), "goods_attr", attr(g, x.pid), "goods_id", s(g, "id"), "goods_img", img("g" + s(g, "id")),
                "goods_name", s(g, "name"), "goods_number", "" + x.num, "goods_price", m(x.price), "goods_sn", sn(g), "market_price", m(d(g, "market")),
                "product_id", x.pid, "rec_id", x.rec, "tag", "", "isCheck", false);
    }

    static JsonObject defaultAddress(String owner) {
        List<JsonObject> l = rows("addresses", "owner", owner), d = where(l, a -> "1".equals(s(a, "is_default")));
        return !d.isEmpty() ? d.get(0) : l.isEmpty() ? null : l.get(0);
    }

    static Object preConfirm(Req r) {
        var l = lines(r);
        JsonObject q = quote(r.owner(), l, List.of(), null, null), a = defaultAddress(r.owner());
        q.add("address", address(a == null ? new JsonObject() : a));
        q.add("goods_list", GSON.toJsonTree(map(l, ShopServer::preGoods)));
        q.add("unsettled_tips", homeLink("unsettled"));
        q.add("jiagou", o("jiagou_title", "超值加购", "jiagou_goods", map(jiagou("", true), ShopServer::preGoods)));
        return q;
    }

    static void track(JsonObject ord, String content) {
        var n = new JsonArray();
        n.add(o("content", content, "time", time(now())));
        n.addAll(ord.getAsJsonArray("logistics"));
        ord.add("logistics", n);
    }

    static JsonObject makeOrder(String owner, List<Line> l, List<Line> extra, JsonObject q, JsonObject addr, String note) {
        List<Line> all = new ArrayList<>(l);
        all.addAll(extra);
        String id = next(), pay = s(q, "pay_id");
        var ord = pick(addr, "consignee", "mobile", "province", "city", "district", "address");
        for (Map.Entry<String, JsonElement> e : o("order_id", id, "order_sn", LocalDate.now().toString().replace("-", "") + id, "owner", owner, "status", 0,
                "paid", 0, "pay_id", pay, "msg_validate", "3".equals(pay) ? "0" : "1", "postscript", note, "add_time", now(), "invoice_no", "",
                "goods_amount", m(d(q, "goods_amount") + d(q, "jg_amount")), "shipping_fee", s(q, "fee"), "active_jian", s(q, "active_jian"),
                "bonus_id", s(q, "bonus_id"), "bonus_jian", s(q, "bonus_jian"), "pay_jian", s(q, "pay_jian"), "total_jian", s(q, "total_jian"),
                "order_amount", s(q, "total"), "logistics", List.of(), "goods", map(all, x -> o("goods_id", s(x.g, "id"), "product_id", x.pid,
                        "goods_name", s(x.g, "name"), "goods_attr", attr(x.g, x.pid), "goods_price", m(x.price), "goods_number", x.num, "spm", x.spm,
                        "commented", 0))).entrySet()) ord.add(e.getKey(), e.getValue());
        add("orders", ord);
        return ord;
    }

    static JsonObject region(String id) {
        for (JsonElement e : regions) if (s(e.getAsJsonObject(), "region_id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static String regionName(String id) { return s(region(id), "region_name"); }
    static String regionParent(String id) { return region(id) == null ? "?" : s(region(id), "parent_id"); }

    /** The address fields of the request, checked: consignee, mobile, province > city > district chain, street. */
    static JsonObject addressOf(Req r) {
        if (r.p("consignee").isEmpty()) throw new Fail("400", "请填写收货人");
        if (!r.p("mobile").matches("1\\d{10}")) throw new Fail("400", "手机号格式不正确");
        if (!r.p("city").equals(regionParent(r.p("district"))) || !r.p("province").equals(regionParent(r.p("city"))) || !"0".equals(regionParent(r.p("province"))))
            throw new Fail("400", "请选择所在地区");
        if (r.p("address").isEmpty()) throw new Fail("400", "请填写详细地址");
        var a = new JsonObject();
        for (String k : new String[]{"consignee", "mobile", "province", "city", "district", "address"}) a.addProperty(k, r.p(k));
        return a;
    }

    static Object confirm(Req r) {
        List<Line> l = lines(r), extra = jiagou(r.p("jg_goods"), false);
        var addr = addressOf(r);
        if (r.p("pay_id").isEmpty()) throw new Fail("400", "请选择支付方式");
        JsonObject q = quote(r.owner(), l, extra, r.p("bonus_id"), r.p("pay_id")), ord = makeOrder(r.owner(), l, extra, q, addr, r.p("postscript"));
        var used = map(l, x -> x.rec);
        drop("cart", c -> s(c, "owner").equals(r.owner()) && used.contains(s(c, "rec_id")));
        for (JsonObject u : rows("user_coupons", "owner", r.owner())) if (s(u, "bid").equals(s(q, "bonus_id"))) u.addProperty("used", 1);
        // cash on delivery: the order's SMS check code goes to the consignee's phone
        if ("3".equals(s(ord, "pay_id"))) codes.put("1:" + s(ord, "mobile"), String.format("%04d", RND.nextInt(10000)));
        r.msg = "下单成功";
        return payInfo(ord);
    }

    static String alipay(JsonObject ord) {
        // out_trade_no and total_amount sit directly in the string, and the sign is an MD5 of that
        // string. In an Alipay app pay order string those two values go inside a biz_content JSON,
        // and the string is signed with an RSA key (sign_type RSA2).
        String s = "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + s(ord, "order_sn") + "&total_amount=" + s(ord, "order_amount");
        return s + "&sign=" + md5(s);
    }

    static JsonObject wxpay(JsonObject ord) {
        // The prepayid comes from order_sn here, while WeChat Pay issues it from its unified order
        // call. The noncestr is fixed for each order, so repeated calls give the same nonce.
        String nonce = md5(s(ord, "order_sn")).substring(0, 16), ts = "" + now(), prepay = "wx" + s(ord, "order_sn");
        // The sign covers only appid, noncestr, prepayid and timestamp, and no merchant key is
        // appended. WeChat Pay's APP sign also covers package and partnerid, with all six fields
        // as key=value pairs in ASCII order followed by &key= and the merchant API key, then MD5
        // in upper case.
        return o("appid", "wxstandin", "partnerid", "1900000000", "prepayid", prepay, "package", "Sign=WXPay", "noncestr", nonce, "timestamp", ts,
                "sign", md5("appid=wxstandin&noncestr=" + nonce + "&prepayid=" + prepay + "&timestamp=" + ts).toUpperCase());
    }

    static boolean payable(JsonObject ord) { return i(ord, "status") == 0 && !b(ord, "paid") && !"3".equals(s(ord, "pay_id")); }

    /** CreateOrderEntity: the pay string of the order's channel while it is unpaid. Nothing here ever marks an order paid. */
    static JsonObject payInfo(JsonObject ord) {
        String pay = s(ord, "pay_id");
        return o("pay_id", pay, "order_id", s(ord, "order_id"), "alipay_string", "4".equals(pay) && payable(ord) ? alipay(ord) : "",
                "wxpay_string", "12".equals(pay) && payable(ord) ? wxpay(ord) : null);
    }

    static JsonObject payEntity(JsonObject ord) {
        var p = payInfo(ord);
        p.remove("order_id");
        p.addProperty("is_paid", b(ord, "paid") ? "1" : "0");
        p.addProperty("pay_points", "0");
        p.add("ads", homeLink("bought_ad"));
        for (String k : new String[]{"msg_validate", "order_amount"}) p.add(k, ord.get(k));
        return p;
    }

    static JsonObject order(Req r, String id) {
        var x = row("orders", "order_id", id);
        if (x == null || !s(x, "owner").equals(r.owner())) throw new Fail("404", "订单不存在");
        return x;
    }

    static Object rePay(Req r) {
        var ord = order(r, r.p("order_id"));
        if (i(ord, "status") != 0 || b(ord, "paid")) throw new Fail("400", "订单当前状态不能支付");
        if (!Set.of("4", "12").contains(r.p("pay_id"))) throw new Fail("400", "请选择支付方式");
        ord.addProperty("pay_id", r.p("pay_id"));
        ord.addProperty("msg_validate", "1");
        return payInfo(ord);
    }

    static boolean uncommented(JsonObject ord) { return rows(ord.getAsJsonArray("goods")).stream().anyMatch(g -> !b(g, "commented")); }

    /** Order list tabs: 0 all, 1 to pay, 2 to ship, 3 to receive, 4 to comment. */
    static boolean ofType(JsonObject ord, int type) {
        int st = i(ord, "status");
        return type == 0 || type == st + 1 && type < 4 || type == 4 && st == 3 && uncommented(ord);
    }

    static String statusText(JsonObject ord) {
        return switch (i(ord, "status")) {
            case 0 -> "3".equals(s(ord, "pay_id")) ? "待确认" : "待付款";
            case 1 -> "待发货";
            case 2 -> "待收货";
            case 3 -> uncommented(ord) ? "待评价" : "已完成";
            default -> "已取消";
        };
    }

    static Object orderList(Req r) {
        var l = where(rows("orders", "owner", r.owner()), x -> ofType(x, num(r.p("type"), 0)));
        Collections.reverse(l);
        return o("order_count", "" + l.size(), "page_total", pages(l.size()), "order_list", map(page(l, r.page()), x -> o("order_sn", s(x, "order_sn"),
                "status_text", statusText(x), "is_comment", ofType(x, 4) ? "1" : "0", "need_pay", payable(x) ? "1" : "0", "need_shou", ofType(x, 3) ? "1" : "0",
                "order_amount", s(x, "order_amount"), "order_id", s(x, "order_id"),
                "total", "" + rows(x.getAsJsonArray("goods")).stream().mapToInt(g -> i(g, "goods_number")).sum(),
                "goods_list", map(rows(x.getAsJsonArray("goods")), g -> {
                    var y = pick(g, "goods_id", "goods_name", "goods_number", "goods_price", "goods_attr");
                    y.addProperty("goods_thumb", img("g" + s(g, "goods_id")));
                    return y;
                }))));
    }

    static Object orderDetail(Req r) {
        JsonObject ord = order(r, r.id()), p = payInfo(ord);
        int st = Math.min(i(ord, "status"), 4);
        String[] txt = {"3".equals(s(ord, "pay_id")) ? "请完成短信验证" : "请尽快完成支付", "商家正在备货", "包裹正在路上", "交易完成，欢迎评价", "订单已取消"};
        var info = pick(ord, "consignee", "goods_amount", "shipping_fee", "total_jian", "order_amount", "order_sn", "invoice_no", "pay_id");
        info.addProperty("address", regionName(s(ord, "province")) + " " + regionName(s(ord, "city")) + " " + regionName(s(ord, "district")) + " " + s(ord, "address"));
        info.add("payment_discount_price", ord.get("pay_jian"));
        info.add("cod_discount_price", ord.get("active_jian"));
        info.addProperty("add_time", time((long) d(ord, "add_time")));
        info.addProperty("pay_name", s(row("pays", "id", s(ord, "pay_id")), "name"));
        info.add("alipay_string", p.get("alipay_string"));
        info.add("wxpay_string", p.get("wxpay_string"));
        var track = ord.getAsJsonArray("logistics");
        return o("status", o("ico", img("st" + st), "bg_img", img("sb" + st), "bg_color", COLORS[st], "name", statusText(ord), "txt", txt[st]), "order", info,
                "mobile", s(ord, "mobile"), "wuliu", track.size() > 0 ? track.get(0) : List.of(), "need_pay", payable(ord) ? "1" : "0",
                "need_shou", st == 2 ? "1" : "0", "order_sn", s(ord, "order_sn"), "goods_list", map(rows(ord.getAsJsonArray("goods")), g -> {
                    var y = pick(g, "goods_name", "goods_number", "goods_price", "goods_attr", "goods_id", "spm");
                    y.addProperty("goods_thumb", img("g" + s(g, "goods_id")));
                    y.addProperty("can_pinglun", st == 3 && !b(g, "commented") ? "1" : "0");
                    y.add("order_id", ord.get("order_id"));
                    return y;
                }));
    }

    static Object take(Req r) {
        var ord = order(r, r.id());
        if (i(ord, "status") != 2) throw new Fail("400", "订单当前状态不能确认收货");
        ord.addProperty("status", 3);
        track(ord, "已签收，感谢使用");
        r.msg = "确认收货成功";
        return null;
    }

    static Object comment(Req r) {
        JsonObject u = user(r.login()), ord = order(r, r.id());
        var line = where(rows(ord.getAsJsonArray("goods")), g -> s(g, "goods_id").equals(r.p("goods_id"))).stream().findFirst()
                .orElseThrow(() -> new Fail("404", "订单商品不存在"));
        int rank = num(r.p("comment_rank"), 0);
        if (i(ord, "status") != 3 || b(line, "commented")) throw new Fail("400", "该商品不能评价");
        if (rank < 1 || rank > 5) throw new Fail("400", "请选择评分");
        if (r.p("content").length() < 5) throw new Fail("400", "评价内容不能少于5个字");
        add("comments", o("goods_id", r.p("goods_id"), "user_name", s(u, s(u, "other_name").isEmpty() ? "user_name" : "other_name"), "content", r.p("content"),
                "rank", rank, "imgs", 0, "attr", s(line, "goods_attr"), "id", next(), "time", now(), "owner", s(u, "user_id")));
        line.addProperty("commented", 1);
        r.msg = "评价成功";
        return null;
    }

    /** Pay (VIP) and PayCourse: an unpaid pay order and its pay string. */
    static Object vipPay(Req r, String kind, String item, JsonElement price) {
        String u = r.login(), id = next();
        if (price == null) throw new Fail("404", "vip".equals(kind) ? "会员套餐不存在" : "课程不存在");
        if (!Set.of("4", "12").contains(r.p("pay_id"))) throw new Fail("400", "请选择支付方式");
        var ord = o("order_id", id, "order_sn", "V" + id, "owner", u, "kind", kind, "item", item, "status", 0, "paid", 0,
                "pay_id", r.p("pay_id"), "msg_validate", "1", "order_amount", m(price.getAsDouble()));
        add("pay_orders", ord);
        return payEntity(ord);
    }

    // ---- user

    static JsonObject user(String id) { return row("users", "user_id", id); }
    static String sex(JsonObject u) { return db.getAsJsonArray("sex_list").get(Math.min(2, Math.max(0, i(u, "sex")))).getAsString(); }

    static JsonObject userData(JsonObject u) {
        var x = pick(u, "birthday", "is_vip", "mobile_phone", "other_name", "user_id");
        x.addProperty("avatar", img("avatar" + s(u, "user_id")));
        x.addProperty("sex", sex(u));
        x.addProperty("vip_end_date", "");
        x.addProperty("is_bought_vip", "0");
        return x;
    }

    static Object token(Req r) {
        var s = new Session();
        String tok = UUID.randomUUID().toString().replace("-", "");
        s.uuid = r.p("uuid");
        s.user = user(devices.getOrDefault(s.uuid, "")) == null ? null : devices.get(s.uuid);
        sessions.put(tok, s);
        return o("kefu_url", base + "web/kefu", "plan_url", base + "web/plan", "sites_template_id", homeTemplateId, "category_template_id", categoryTemplateId,
                "users_template_id", userTemplateId, "token", tok, "url", base, "user_data", s.user == null ? null : userData(user(s.user)),
                "vip_url", base + "web/vip", "update", o("version", "5.1.9", "update_desc", "", "is_update", "0", "apk_url", ""),
                "start_ad", startAd ? homeLink("start_ad") : null, "status", tokenStatus, "icp", s(db, "icp"));
    }

    /** Signs the session (and its device) in; the guest's cart, addresses and orders move to the user. */
    static Object signIn(Req r, JsonObject u) {
        String id = s(u, "user_id"), guest = r.owner();
        for (JsonObject c : rows("cart", "owner", guest)) putCart(id, s(c, "goods_id"), s(c, "product_id"), i(c, "goods_number"), s(c, "spm"));
        drop("cart", c -> s(c, "owner").equals(guest));
        for (String t : new String[]{"addresses", "orders"}) for (JsonObject x : rows(t, "owner", guest)) x.addProperty("owner", id);
        r.session.user = id;
        if (!r.session.uuid.isEmpty()) devices.put(r.session.uuid, id);
        r.msg = "登录成功";
        return o("user_data", userData(u));
    }

    /** Plain mobile number; the login screen sends it Base64 encoded. */
    static String mobile(String v) {
        if (v.matches("\\d+")) return v;
        try { return new String(Base64.getMimeDecoder().decode(v), UTF_8).trim(); } catch (IllegalArgumentException e) { return v; }
    }

    static void checkCode(String type, String mobile, String code) {
        if (code.isEmpty() || !code.equals(codes.get(type + ":" + mobile))) throw new Fail("400", "验证码错误");
        codes.remove(type + ":" + mobile);
    }

    static Object sendSms(Req r) {
        String mobile = mobile(r.p("mobile")), type = r.p("type"), code = String.format("%04d", RND.nextInt(10000));
        if (!mobile.matches("1\\d{10}")) throw new Fail("400", "手机号格式不正确");
        if (!Set.of("1", "4", "5").contains(type)) throw new Fail("400", "验证码类型错误");
        if ("1".equals(type)) order(r, r.p("order_id"));
        codes.put(type + ":" + mobile, code);
        r.msg = "验证码已发送：" + code;
        return null;
    }

    static Object verifyCode(Req r) {
        var ord = order(r, r.p("order_id"));
        checkCode("1", mobile(r.p("mobile")), r.p("captcha"));
        ord.addProperty("msg_validate", "1");
        if (i(ord, "status") == 0 && "3".equals(s(ord, "pay_id"))) ord.addProperty("status", 1);
        r.msg = "验证成功";
        return null;
    }

    static Object loginPhone(Req r) {
        String mobile = mobile(r.p("mobile"));
        checkCode("4", mobile, r.p("captcha"));
        var u = row("users", "mobile_phone", mobile);
        if (u == null) add("users", u = o("user_id", next(), "user_name", mobile, "password", "", "mobile_phone", mobile, "other_name", "用户" + mobile.substring(7),
                "sex", "0", "birthday", "", "pay_points", 0, "user_rank", "普通会员", "is_vip", "0"));
        return signIn(r, u);
    }

    static Object loginAccount(Req r) {
        String name = r.p("user_name");
        var u = where(rows("users"), x -> !name.isEmpty() && (name.equals(s(x, "user_name")) || name.equals(s(x, "mobile_phone")))).stream().findFirst().orElse(null);
        if (u == null || s(u, "password").isEmpty() || !s(u, "password").equalsIgnoreCase(r.p("password"))) throw new Fail("400", "账号或密码错误");
        return signIn(r, u);
    }

    /** WeChat's part: an auth code is traded once for an access token of the WeChat account it names. */
    static Object accessToken(Req r) {
        // appid and secret are never read here, and the answer carries no refresh_token, although
        // WeChat's OAuth access_token call requires the first two and returns the last. A code
        // also never expires here, while a WeChat code lapses after five minutes.
        String code = r.p("code");
        if (code.isEmpty() || !"authorization_code".equals(r.p("grant_type")) || codes.containsKey("wxcode:" + code)) throw new Fail("400", "未登录：微信授权码无效");
        // The openid is derived from the code's MD5, so each new code gives a new openid and,
        // through loginThree, a new account. WeChat returns the same openid for the same user of
        // an app every time.
        String openid = "o" + md5(code).substring(0, 16), tok = md5(next() + code);
        codes.put("wxcode:" + code, openid);
        codes.put("wx:" + tok, openid);
        return o("access_token", tok, "openid", openid, "expires_in", 7200, "scope", "snsapi_userinfo");
    }

    /** Signs in the account of a WeChat openid (a new one without phone, which the app then binds); QQ never signs in. */
    static Object loginThree(Req r) {
        String openid = r.p("openid");
        if (!"weixin".equals(r.p("platform")) || openid.isEmpty() || !openid.equals(codes.get("wx:" + r.p("access_token")))) throw new Fail("400", "未登录：第三方授权无效");
        var u = row("users", "wx_openid", openid);
        if (u == null) add("users", u = o("user_id", next(), "user_name", "wx_" + openid, "password", "", "mobile_phone", "", "other_name", "微信用户",
                "sex", "0", "birthday", "", "pay_points", 0, "user_rank", "普通会员", "is_vip", "0", "wx_openid", openid));
        return signIn(r, u);
    }

    static Object logout(Req r) {
        r.session.user = null;
        devices.remove(r.session.uuid);
        r.msg = "已退出登录";
        return null;
    }

    static Object delAccount(Req r) {
        String u = r.login();
        drop("users", x -> s(x, "user_id").equals(u));
        for (String t : new String[]{"cart", "addresses", "orders", "collects", "user_coupons", "signs", "feedback", "pay_orders"}) drop(t, x -> s(x, "owner").equals(u));
        for (Session s : sessions.values()) if (u.equals(s.user)) s.user = null;
        devices.values().removeIf(u::equals);
        r.msg = "账号已注销";
        return null;
    }

    static int countOf(String owner, int type) { return where(rows("orders", "owner", owner), x -> ofType(x, type)).size(); }

    static Object userHome(Req r) {
        var u = user(r.user() == null ? "" : r.user());
        String own = r.owner();
        var data = pick(u == null ? new JsonObject() : u, "other_name", "pay_points", "user_rank");
        data.addProperty("avatar", img("avatar" + s(u, "user_id")));
        data.addProperty("pay_points", s(u, "pay_points"));
        return o("ht_ads", homeLink("user_ad"), "order", List.of(), "rec_goods", cards(limit(hot(), 6)), "user_data", u == null ? List.of() : data,
                "order_count", o("comment_count", countOf(own, 4), "pend_count", countOf(own, 1), "send_count", countOf(own, 2), "sou_count", countOf(own, 3)));
    }

    static Object userInfo(Req r) {
        JsonObject u = user(r.login()), data = pick(u, "birthday", "mobile_phone", "other_name", "user_name");
        data.addProperty("avatar", img("avatar" + s(u, "user_id")));
        data.addProperty("sex", sex(u));
        for (String k : new String[]{"address", "marriage_status", "sexual_orientation", "user_fav", "user_job"}) data.addProperty(k, "");
        return o("ganqing_list", List.of(), "job_list", List.of(), "quxiang_list", List.of(), "sex_list", db.get("sex_list"), "user_data", data);
    }

    /** Changes one of sex (index into sex_list), birthday (y-m-d), other_name, password (MD5 hex). */
    static Object updateUser(Req r) {
        var u = user(r.login());
        String k = where(List.of("sex", "birthday", "other_name", "password"), r.p::containsKey).stream().findFirst().orElseThrow(() -> new Fail("400", "没有要修改的内容"));
        String v = r.p(k);
        boolean ok = switch (k) {
            case "sex" -> v.matches("[012]");
            case "birthday" -> v.matches("\\d{4}-\\d{1,2}-\\d{1,2}") && dec(v.split("-")[1], 0) <= 12 && dec(v.split("-")[2], 0) <= 31;
            case "other_name" -> !v.isEmpty() && v.length() <= 20;
            default -> v.matches("[0-9a-fA-F]{32}");
        };
        if (!ok) throw new Fail("400", "输入的内容格式不正确");
        u.addProperty(k, "password".equals(k) ? v.toLowerCase() : v);
        r.msg = "修改成功";
        return null;
    }

    static Object bindPhone(Req r) {
        JsonObject u = user(r.login()), other;
        String mobile = mobile(r.p("mobile"));
        checkCode("5", mobile, r.p("captcha"));
        if ((other = row("users", "mobile_phone", mobile)) != null && other != u) throw new Fail("400", "该手机号已绑定其他账号");
        u.addProperty("mobile_phone", mobile);
        r.msg = "绑定成功";
        return null;
    }

    static Object feedback(Req r) {
        if (r.p("content").isEmpty() || r.p("content").length() > 500) throw new Fail("400", "反馈内容应为1-500字");
        add("feedback", o("owner", r.owner(), "type", r.id(), "contact_code", r.p("contact_code"), "content", r.p("content"), "time", now()));
        r.msg = "提交成功，感谢您的反馈";
        return null;
    }

    // ---- collect, coupons, promotions

    static boolean collected(String u, String gid) { return rows("collects", "owner", u).stream().anyMatch(c -> s(c, "goods_id").equals(gid)); }

    static Object collect(Req r) {
        String u = r.login(), gid = s(goods(r.p("goods_id")), "id");
        boolean had = collected(u, gid);
        if (had) drop("collects", c -> s(c, "owner").equals(u) && s(c, "goods_id").equals(gid));
        else add("collects", o("owner", u, "goods_id", gid));
        r.msg = had ? "已取消收藏" : "收藏成功";
        return o("status", had ? 0 : 1);
    }

    /** Collects goods_ids and the goods of the cart rec_ids, and takes those rows out of the cart. */
    static Object collectBatch(Req r) {
        String u = r.login();
        List<JsonObject> recs = r.p("rec_ids").isEmpty() ? List.of() : ownRows(r, r.p("rec_ids"));
        Set<String> gids = new LinkedHashSet<>(ids(r.p("goods_ids")));
        gids.addAll(map(recs, c -> s(c, "goods_id")));
        if (gids.isEmpty()) throw new Fail("400", "请选择商品");
        for (String gid : gids) if (!collected(u, s(goods(gid), "id"))) add("collects", o("owner", u, "goods_id", gid));
        drop("cart", recs::contains);
        r.msg = "已移入收藏";
        return null;
    }

    static Object collectList(Req r) {
        var l = cards(where(map(rows("collects", "owner", r.login()), c -> row("goods", "id", s(c, "goods_id"))), Objects::nonNull));
        Collections.reverse(l);
        boolean paged = r.p.containsKey("page");
        return o("goods_list", paged ? page(l, r.page()) : l, "page", r.page(), "page_total", paged ? pages(l.size()) : 1);
    }

    static Object claim(Req r) {
        String u = r.login();
        var c = need(row("coupons", "id", r.p("bid")), "优惠券");
        if (now() >= cEnd(c)) throw new Fail("400", "优惠券已过期");
        if (claimed(u, s(c, "id"))) throw new Fail("400", "您已经领取过该优惠券");
        add("user_coupons", o("owner", u, "bid", s(c, "id"), "used", 0));
        r.msg = "领取成功";
        return null;
    }

    /** The user's coupons of a tab: 0 usable, 1 used, 2 expired. */
    static Object couponList(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject uc : rows("user_coupons", "owner", r.login())) {
            var c = row("coupons", "id", s(uc, "bid"));
            if (c != null && (b(uc, "used") ? 1 : now() >= cEnd(c) ? 2 : 0) == num(r.id(), 0)) l.add(o("des", s(c, "name"), "id", s(c, "id"),
                    "money", s(c, "money"), "tp", d(c, "min") > 0 ? "满" + s(c, "min") + "可用" : "无门槛", "use_time", date(cEnd(c))));
        }
        return l;
    }

    static Object couponDetail(Req r) {
        var c = need(row("coupons", "id", r.id()), "优惠券");
        List<JsonObject> l = where(goodsUnder("0"), g -> covers(c, g)), cats = map(c.getAsJsonArray("cats"), e -> o("cat_id", e.getAsString(), "cat_name", catName(e.getAsString())));
        return o("goods_list", cards(page(l, r.page())), "cat_list", cats.isEmpty() ? List.of(o("cat_id", "0", "cat_name", "全场通用")) : cats, "page_total", pages(l.size()),
                "bonus", o("des", s(c, "name"), "use_time", date(epoch - 86400) + " 至 " + date(cEnd(c)), "money", s(c, "money"), "min_price", m(d(c, "min"))));
    }

    static Object activeDetail(Req r) {
        var a = need(row("actives", "id", r.id().replace(".0", "")), "活动");
        var l = where(map(a.getAsJsonArray("goods"), e -> row("goods", "id", e.getAsString())), g -> g != null && !b(g, "off"));
        var gifts = "gift".equals(s(a, "type")) ? List.of(gift(row("goods", "id", s(a, "gift")))) : List.of();
        String has = gifts.isEmpty() ? "0" : "1";
        return o("goods_list", cards(page(l, r.page())), "page_total", pages(l.size()),
                "grade", List.of(o("gift", gifts, "has_gift", has, "ke", i(a, "min"), "title", s(reduce(a), "title"))),
                "active", o("act_name", s(a, "name"), "end_time", time(aEnd(a)), "gift", gifts, "has_gift", has, "start_time", time(epoch - 86400)));
    }

    // ---- addresses

    static JsonObject address(JsonObject a) {
        var x = pick(a, "address", "address_id", "city", "consignee", "district", "mobile", "province", "is_default");
        String p = regionName(s(a, "province")), c = regionName(s(a, "city")), d = regionName(s(a, "district"));
        for (String k : x.keySet()) if (x.get(k).isJsonNull()) x.addProperty(k, "");
        x.addProperty("province_name", p);
        x.addProperty("city_name", c);
        x.addProperty("district_name", d);
        x.addProperty("region", (p + " " + c + " " + d).trim());
        return x;
    }

    static JsonObject ownAddress(Req r, String id) {
        var a = row("addresses", "address_id", id);
        if (a == null || !s(a, "owner").equals(r.owner())) throw new Fail("404", "地址不存在");
        return a;
    }

    /** Writes the checked request fields into the row; the first address, or one marked is_default "1", becomes the default. */
    static JsonObject saveAddress(Req r, JsonObject a) {
        for (Map.Entry<String, JsonElement> e : addressOf(r).entrySet()) a.add(e.getKey(), e.getValue());
        if (a.get("owner") == null) {
            a.addProperty("address_id", next());
            a.addProperty("owner", r.owner());
            add("addresses", a);
        }
        boolean def = "1".equals(r.p("is_default")) || defaultAddress(r.owner()) == a;
        if (def) for (JsonObject x : rows("addresses", "owner", r.owner())) x.addProperty("is_default", "0");
        a.addProperty("is_default", def ? "1" : "0");
        r.msg = "保存成功";
        return address(a);
    }

    static Object addressList(Req r) {
        var l = rows("addresses", "owner", r.owner());
        l.sort(Comparator.comparingInt(a -> "1".equals(s(a, "is_default")) ? 0 : 1));
        return map(l, ShopServer::address);
    }

    static Object delAddress(Req r) {
        JsonObject a = ownAddress(r, r.id()), d;
        drop("addresses", x -> x == a);
        if ((d = defaultAddress(r.owner())) != null) d.addProperty("is_default", "1");
        r.msg = "删除成功";
        return null;
    }

    // ---- sign-in

    static Set<String> signDays(String u) { return new HashSet<>(map(rows("signs", "owner", u), x -> s(x, "date"))); }

    static int streak(String u) {
        var days = signDays(u);
        LocalDate d = LocalDate.now().minusDays(days.contains(LocalDate.now().toString()) ? 0 : 1);
        int n = 0;
        for (; days.contains(d.toString()); d = d.minusDays(1)) n++;
        return n;
    }

    /** Daily sign-in: 5 points, 25 on every 7th day of a streak. */
    static Object sign(Req r) {
        String u = r.login(), today = LocalDate.now().toString();
        if (signDays(u).contains(today)) throw new Fail("400", "今天已经签到过了");
        add("signs", o("owner", u, "date", today));
        int n = streak(u), pts = n % 7 == 0 ? 25 : 5;
        var usr = user(u);
        usr.addProperty("pay_points", i(usr, "pay_points") + pts);
        r.msg = "签到成功，获得" + pts + "趣豆";
        return o("flag", 1, "img_url", img("sign"), "info", r.msg, "pay_point", pts, "pay_points", i(usr, "pay_points"), "reward", "", "sign_in_count_new", n);
    }

    static Object signInfo(Req r) {
        var days = r.user() == null ? Set.of() : signDays(r.user());
        return o("ad_info", o(), "is_sign_in", days.contains(LocalDate.now().toString()) ? 1 : 0, "sign_in_count_new", r.user() == null ? 0 : streak(r.user()),
                "date_list", map(List.of(-3, -2, -1, 0, 1, 2, 3), k -> {
                    LocalDate d = LocalDate.now().plusDays(k);
                    return o("date", d.getMonthValue() + "." + d.getDayOfMonth(), "flag", k == 3 ? "2" : "1", "gift_img", img("gift"), "is_sign", days.contains(d.toString()) ? "1" : "0");
                }),
                "reward_list", map(rows("rewards"), x -> o("cover_img", img("r" + s(x, "days")), "days", i(x, "days"), "flag", 4, "is_receive", 0,
                        "receive_url", "web/sign/reward/" + s(x, "days"), "reward_msg", "连续签到" + s(x, "days") + "天可领取", "title", s(x, "title"))),
                "bean_goods", map(rows("beans"), x -> o("cover_img", img("bean" + s(x, "id")), "id", i(x, "id"), "name", s(x, "name"), "pay_points", i(x, "pay_points"), "type", 1)),
                "product_recommendation", cards(limit(hot(), 6)), "sign_points_log_url", "web/sign/log", "sign_rules_url", "web/sign/rules", "today_key", 3);
    }

    static Object signTask(Req r) {
        var u = user(r.user() == null ? "" : r.user());
        int filled = (s(u, "other_name").isEmpty() ? 0 : 1) + (s(u, "birthday").isEmpty() ? 0 : 1) + (i(u, "sex") == 0 ? 0 : 1);
        return o("channel_show", 0, "today_task_list", List.of(), "novice_task_list", o(
                "bind_mobile", o("add_points", "10", "finish_percentage", s(u, "mobile_phone").isEmpty() ? 0 : 100, "task_name", "绑定手机号"),
                "user_base_info", o("add_points", "20", "finish_percentage", filled * 100 / 3, "task_name", "完善个人资料")));
    }

    // ---- dispatch table: api/<name>[/id...]

    static Object run(Req r) {
        return switch (r.seg[1]) {
            case "token" -> token(r);
            case "sign" -> sign(r);
            case "userSign" -> signInfo(r);
            case "userPointTask" -> signTask(r);
            case "getHome" -> home(r);
            case "getHome0" -> home0(r);
            case "getADsForId" -> ads(r);
            case "search" -> search(r);
            case "getCategory" -> catHome(r);
            case "getCategoryForId" -> catPage(r);
            case "getCategoryForFilter" -> catFilter(r);
            case "getCategoryForGoods" -> catGoods(r);
            case "getGoodsDetail" -> detail(r);
            case "commentList" -> commentList(r);
            case "addCart" -> addCart(r);
            case "getCarts" -> carts(r);
            case "cartCheck" -> cartCheck(r);
            case "cartModify" -> cartModify(r);
            case "cartDel" -> cartDel(r);
            case "getConfirmOrder" -> preConfirm(r);
            case "confirmOrder" -> confirm(r);
            case "getOrderBought" -> payEntity(order(r, r.id()));
            case "orderRePay" -> rePay(r);
            case "orderList" -> orderList(r);
            case "getOrderDetail" -> orderDetail(r);
            case "takeOrder" -> take(r);
            case "getLogistics" -> order(r, r.id()).get("logistics");
            case "orderComment" -> comment(r);
            case "putVip" -> vipPay(r, "vip", r.id(), db.getAsJsonObject("vip").get(r.id()));
            case "buyCourse" -> vipPay(r, "course", r.id() + "/" + (r.seg.length > 3 ? r.seg[3] : ""), db.getAsJsonObject("courses").get(r.id()));
            case "getUser" -> userHome(r);
            case "getUserInfo" -> userInfo(r);
            case "updateUserInfo" -> updateUser(r);
            case "bindPhone" -> bindPhone(r);
            case "feedBack" -> feedback(r);
            case "login" -> loginPhone(r);
            case "loginForAccount" -> loginAccount(r);
            case "loginForThree" -> loginThree(r);
            case "accessToken" -> accessToken(r);
            case "sendSms" -> sendSms(r);
            case "verifyCode" -> verifyCode(r);
            case "logout" -> logout(r);
            case "delAccount" -> delAccount(r);
            case "goodsCollect" -> collect(r);
            case "goodsCollectBatch" -> collectBatch(r);
            case "collectList" -> collectList(r);
            case "getBonus", "activeCenterGetBound" -> claim(r);
            case "bonusForType" -> couponList(r);
            case "boundDetail" -> couponDetail(r);
            case "activeDetail" -> activeDetail(r);
            case "getActiveHome" -> map(where(rows("actives"), a -> now() < aEnd(a)), a -> o("act_id", s(a, "id"), "name", s(a, "name"), "tag", s(a, "tag"), "expiry_at", aEnd(a)));
            case "addAddress" -> saveAddress(r, new JsonObject());
            case "updateAddress" -> saveAddress(r, ownAddress(r, r.p("address_id")));
            case "getAddressForId" -> address(ownAddress(r, r.id()));
            case "addressList" -> addressList(r);
            case "delAddress" -> delAddress(r);
            case "getProtocol" -> o("title", s(db.getAsJsonObject("pages"), "service/" + r.id()), "url", base + "web/service/" + r.id());
            case "uploadFile" -> o("url", img("upload" + r.login() + "_" + next()), "size", r.size);
            default -> throw new Fail("404", "接口不存在");
        };
    }
}

// Stand-in for the app's ranking server (XkService: AdminLoginIn, getRankList, getRankByID), which
// can't be had here. Serves accounts and rank lists from ranking_server.json on 127.0.0.1 only.
package com.xk.flash.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RankingServer {
    private final HttpServer http;
    private final JsonObject db;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private RankingServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(
                RankingServer.class.getResourceAsStream("ranking_server.json"), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/AdminLoginIn", ex -> reply(ex, login(ex)));
        http.createContext("/v1/manage/getRankList", ex -> reply(ex, rankList(ex)));
        http.createContext("/v1/manage/getRankByID", ex -> reply(ex, rankById(ex)));
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static RankingServer start(int port) throws IOException {
        return new RankingServer(port);
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0])).url());
    }

    private JsonObject login(HttpExchange ex) throws IOException {
        JsonObject user;
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            user = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        JsonObject out = new JsonObject();
        for (JsonElement a : db.getAsJsonArray("accounts")) {
            if (a.equals(user)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                out.addProperty("Code", 0);
                out.addProperty("Message", "login ok");
                out.addProperty("token", token);
                return out;
            }
        }
        out.addProperty("Code", 10001);
        out.addProperty("Message", "wrong username or password");
        return out;
    }

    private JsonObject rankList(HttpExchange ex) {
        JsonObject out = new JsonObject();
        String token = ex.getRequestHeaders().getFirst("token");
        if (token == null || !tokens.contains(token)) {
            out.addProperty("code", 20001);
            out.addProperty("message", "token invalid, please log in");
            return out;
        }
        Map<String, String> q = query(ex);
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<JsonObject> lists = new ArrayList<>();
        Map<String, Integer> byStatus = new HashMap<>();
        for (JsonElement e : db.getAsJsonArray("lists")) {
            lists.add(e.getAsJsonObject());
            byStatus.merge(e.getAsJsonObject().get("status").getAsString(), 1, Integer::sum);
        }
        Comparator<JsonObject> byTime = Comparator.comparing(o -> OffsetDateTime.parse(o.get("createTime").getAsString()).toInstant());
        lists.sort("asc".equals(q.get("order")) ? byTime : byTime.reversed());
        JsonArray data = new JsonArray();
        for (int i = Math.max(start, 0); i < lists.size() && data.size() < limit; i++) {
            JsonObject d = lists.get(i).deepCopy();
            d.remove("status");
            d.remove("rankings");
            data.add(d);
        }
        out.addProperty("code", 0);
        out.addProperty("message", "ok");
        out.add("data", data);
        out.addProperty("data_total", lists.size());
        out.addProperty("all_total", lists.size());
        out.addProperty("published_total", byStatus.getOrDefault("published", 0));
        out.addProperty("draft_total", byStatus.getOrDefault("draft", 0));
        out.addProperty("removed_total", byStatus.getOrDefault("removed", 0));
        return out;
    }

    private JsonObject rankById(HttpExchange ex) {
        JsonObject out = new JsonObject();
        String id = query(ex).get("id");
        for (JsonElement e : db.getAsJsonArray("lists")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                JsonObject d = e.getAsJsonObject().deepCopy();
                d.remove("status");
                out.addProperty("code", 0);
                out.add("data", d);
                out.addProperty("message", "ok");
                return out;
            }
        }
        out.addProperty("code", 40004);
        out.addProperty("message", "no rank list with id " + id);
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void reply(HttpExchange ex, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

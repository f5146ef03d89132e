// Stand-in for the game's web service (the server behind R.string.URL_SOODEX_SERVICE and
// URL_SOODEX_SERVICE_NP that WSMgr calls), which is not rebuilt here. A small HTTP server on this
// machine's loopback address: it keeps users and their data in memory while it runs and answers
// each WSMgr call in the JSON of utils/WSClass, from what the request sends and from its own clock
// (server date and time, GMT). It never reports Pro, except for a user that a test's own call
// sets. Requests are JSON objects POSTed to <service URL><call name>; every call sends "id" (user
// id, 0 if none), "pt" (player tag), "vc" (version code), "sv" (schema version) and "lg"
// (language); see the handlers below for the rest. It also serves the game's images that the app
// GETs from the same host: map pages (/maps/mapNN.png, NN 01-16) and the promo images of each game
// (/res/<game id>/<language>_ads.png and ic_launcher.png), each a plain placeholder PNG of one solid
// colour that it makes itself (a different colour per map page); other names get 404.
package com.valtetor.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GameServerStandIn {

    /**
     * What the server keeps of one user.
     */
    public static class User {
        public int id;
        public String player;
        public String nickname;
        public int coins;
        public String progress;
        /** Month records, one char per month, as the client's "spus_0332". */
        public String dcRecords = "";
        /** Day progress per month key (yyyymm). */
        public final Map<Integer, String> dcMonths = new HashMap<>();
        /** Month total per month key. */
        public final Map<Integer, Integer> dcTotals = new HashMap<>();
        public String weekCurrent, weekHistory, achievements, lastBasePlan;
        /** Purchases posted, each {code, token, sign, payload}. */
        public final List<String[]> purchases = new ArrayList<>();
        boolean pro;
    }

    private static HttpServer server;
    private static Map<Integer, User> users = new HashMap<>();
    private static int nextId = 1;
    private static int errorCode = 0;
    private static int releaseVersion = -1;
    private static String newPackageName;

    /**
     * Starts the server on the loopback address and the given port, with no users. Does nothing if
     * it is already running.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        users = new HashMap<>();
        nextId = 1;
        errorCode = 0;
        releaseVersion = -1;
        newPackageName = null;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GameServerStandIn::handle);
        server.start();
    }

    /**
     * Stops the server; what it kept is gone.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * For tests: the user the server keeps under this id, or null.
     */
    public static synchronized User getUser(int id) {
        return users.get(id);
    }

    /**
     * For tests only: makes the server report Pro for this user.
     */
    public static synchronized void setPro(int id, boolean pro) {
        users.get(id).pro = pro;
    }

    /**
     * For tests: every reply carries this error code and no body until it is set back to 0.
     */
    public static synchronized void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * For tests: the release version and new package name the header reports. By default the
     * header reports the schema version the client sends, i.e. no newer release.
     */
    public static synchronized void setRelease(int versionCode, String packageName) {
        releaseVersion = versionCode;
        newPackageName = packageName;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] png = image(path);
                if (png == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                return;
            }
            String call = path.substring(path.lastIndexOf('/') + 1);
            JsonObject request = JsonParser.parseString(readBody(exchange.getRequestBody())).getAsJsonObject();

            JsonObject reply = answer(call, request);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static final Pattern MAP = Pattern.compile("/maps/map(\\d\\d)\\.png");
    private static final Pattern PROMO = Pattern.compile("/res/\\d\\d/(ic_launcher|[A-Za-z-]+_ads)\\.png");

    /**
     * A placeholder PNG for a known image path, else null: a map page 40x120 (the bundled map's
     * size) in a colour of its own, a promo image 64x64 or 120x60 in one colour.
     */
    private static byte[] image(String path) throws IOException {
        Matcher map = MAP.matcher(path);
        BufferedImage image;
        if (map.matches() && Integer.parseInt(map.group(1)) >= 1 && Integer.parseInt(map.group(1)) <= 16) {
            image = new BufferedImage(40, 120, BufferedImage.TYPE_INT_RGB);
            fill(image, Color.HSBtoRGB(Integer.parseInt(map.group(1)) / 16f, 0.35f, 0.85f));
        } else if (PROMO.matcher(path).matches()) {
            image = path.endsWith("ic_launcher.png") ? new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
                    : new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
            fill(image, 0x3F51B5);
        } else {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void fill(BufferedImage image, int rgb) {
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, rgb);
    }

    private static synchronized JsonObject answer(String call, JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ec", errorCode);
        reply.add("H", header(request));
        if (errorCode != 0)
            return reply;

        JsonObject body = new JsonObject();
        User user;
        switch (call) {
            case "syncUser":
                // A handshake: header only.
                if (integer(request, "hs") == 1)
                    return reply;
                boolean created = find(request) == null;
                user = userFor(request);
                if (filled(request, "pt") && !"null".equals(string(request, "pt")))
                    user.player = string(request, "pt");
                if (string(request, "nn") != null)
                    user.nickname = string(request, "nn");
                mergeProgress(user, request);
                mergeDailyChallenge(user, request);
                if (filled(request, "swc"))
                    user.weekCurrent = string(request, "swc");
                if (filled(request, "swh"))
                    user.weekHistory = string(request, "swh");
                if (filled(request, "ap"))
                    user.achievements = string(request, "ap");

                int yearMonth = integer(request, "ym") > 0 ? integer(request, "ym") : Integer.parseInt(now("yyyyMM"));
                body.addProperty("id", user.id);
                body.addProperty("fs", created || integer(request, "fs") == 1 ? 1 : 0);
                body.addProperty("co", user.coins);
                body.addProperty("pr", user.pro ? 1 : 0);
                body.addProperty("gp", user.progress);
                body.addProperty("ym", yearMonth);
                body.addProperty("mp", user.dcMonths.get(yearMonth));
                body.addProperty("dct", user.dcRecords.isEmpty() ? null : user.dcRecords);
                body.addProperty("swc", user.weekCurrent);
                body.addProperty("swh", user.weekHistory);
                body.addProperty("ap", user.achievements);
                body.addProperty("bp", user.lastBasePlan);
                break;
            case "syncCoins":
                user = userFor(request);
                body.addProperty("id", user.id);
                body.addProperty("co", user.coins);
                break;
            case "syncGameProgress":
                user = userFor(request);
                mergeProgress(user, request);
                return reply;
            case "syncDailyChallenge":
                user = userFor(request);
                mergeDailyChallenge(user, request);
                body.addProperty("id", user.id);
                Integer total = user.dcTotals.get(integer(request, "ym"));
                body.addProperty("dcp", total == null ? 0 : total);
                break;
            case "newPurchase":
                // Recorded, not validated: the server grants nothing for it.
                user = find(request);
                if (user != null) {
                    user.purchases.add(new String[]{string(request, "code"), string(request, "token"), string(request, "sign"), string(request, "payload")});
                    user.lastBasePlan = string(request, "sign");
                }
                body.addProperty("pro", user != null && user.pro ? 1 : 0);
                body.addProperty("co", user != null ? user.coins : 0);
                break;
            case "deleteAccount":
                user = find(request);
                if (user != null)
                    users.remove(user.id);
                body.addProperty("re", user != null ? 1 : 0);
                break;
            default:
                return null;
        }
        reply.add("B", body);
        return reply;
    }

    private static JsonObject header(JsonObject request) {
        JsonObject header = new JsonObject();
        header.addProperty("sd", now("yyyyMMdd"));
        header.addProperty("st", now("HHmmss"));
        header.addProperty("vc", releaseVersion >= 0 ? releaseVersion : integer(request, "sv"));
        if (newPackageName != null)
            header.addProperty("npn", newPackageName);
        return header;
    }

    /**
     * The user named by the request's id, else the one of its player tag, else null.
     */
    private static User find(JsonObject request) {
        User user = users.get(integer(request, "id"));
        if (user == null && filled(request, "pt") && !"null".equals(string(request, "pt"))) {
            for (User u : users.values()) {
                if (string(request, "pt").equals(u.player))
                    return u;
            }
        }
        return user;
    }

    /**
     * The request's user, with the coin delta it sends added. A user the server does not know is
     * created with the coins and progress the client holds, under the id the client has if any
     * (the server forgets its users when it stops).
     */
    private static User userFor(JsonObject request) {
        User user = find(request);
        if (user == null) {
            user = new User();
            user.id = integer(request, "id") > 0 ? integer(request, "id") : nextId;
            nextId = Math.max(nextId, user.id + 1);
            user.coins = integer(request, "co");
            users.put(user.id, user);
        } else {
            user.coins += integer(request, "cd");
        }
        return user;
    }

    /**
     * Keeps the higher digit per level; index 0 is the client's leading character.
     */
    private static void mergeProgress(User user, JsonObject request) {
        String sent = string(request, "gp");
        if (sent == null)
            return;
        user.progress = user.progress == null ? sent : maxChars(sent, user.progress, 1);
    }

    private static void mergeDailyChallenge(User user, JsonObject request) {
        int yearMonth = integer(request, "ym");
        String days = string(request, "mp");
        if (yearMonth > 0 && days != null) {
            String kept = user.dcMonths.get(yearMonth);
            user.dcMonths.put(yearMonth, kept == null ? days : maxChars(days, kept, 1));
            Integer total = user.dcTotals.get(yearMonth);
            user.dcTotals.put(yearMonth, Math.max(total == null ? 0 : total, integer(request, "dt")));
        }
        String records = string(request, "dct");
        if (records != null)
            user.dcRecords = maxChars(records, user.dcRecords, 0);
    }

    /**
     * Per position the higher char, from position first on; the longer string's length.
     */
    private static String maxChars(String sent, String kept, int first) {
        StringBuilder merged = new StringBuilder(sent.length() >= kept.length() ? sent : kept);
        for (int i = first; i < Math.min(sent.length(), kept.length()); i++)
            merged.setCharAt(i, (char) Math.max(sent.charAt(i), kept.charAt(i)));
        if (first > 0 && sent.length() > 0)
            merged.setCharAt(0, sent.charAt(0));
        return merged.toString();
    }

    private static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static int integer(JsonObject request, String key) {
        JsonElement e = request.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String string(JsonObject request, String key) {
        JsonElement e = request.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean filled(JsonObject request, String key) {
        String value = string(request, key);
        return value != null && !value.isEmpty();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }
}

// Stand-in for the app's web service (sign-in, news, update information and files, GSM trackers and
// their commands) and for the flight simulator that takes exported tracks. A plain HTTP server on
// 127.0.0.1 that answers from the files in stubs/data; the app is pointed at it with the system
// property myflight.server (e.g. http://127.0.0.1:8080/).
package com.galsavel.myflight.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class WebServer {

    public static final String PROPERTY = "myflight.server";

    private static HttpServer server;
    private static File data;
    // token -> organisation, for the granted sign-ins only
    private static final Map<String, String> tokens = new HashMap<>();
    // tracker id -> {command, timeout} last received
    private static final Map<Integer, Integer[]> commands = new HashMap<>();
    private static final List<JsonObject> tracks = new ArrayList<>();

    /** Usage: WebServer [port] (0 or none: any free port). Prints the base address to give the app. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts the server once (port 0: any free port) and returns its base address. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            data = new File(System.getProperty("myflight.data", new File("stubs/data").isDirectory() ? "stubs/data" : "../stubs/data"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", WebServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * For tests and launchers, before the app's networking loads: serves where myflight.server
     * already points (its port), or else on a free port and points myflight.server there. Returns
     * the base address.
     */
    public static String startForApp() throws IOException {
        // Robolectric runs the app on a JVM that does not call itself Dalvik, so Retrofit would answer
        // on its own threads; it is made to take its Android platform (answers on the main looper),
        // as on a device.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, WebServer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // no Retrofit here
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        String base = System.getProperty(PROPERTY);
        if (base == null) {
            System.setProperty(PROPERTY, base = start(0));
        } else {
            try {
                start(URI.create(base).getPort());
            } catch (BindException e) {
                // already served there
            }
        }
        return base;
    }

    /** The last command (command, timeout) the app sent for a tracker, or null. */
    public static synchronized Integer[] lastCommand(int tracker) {
        return commands.get(tracker);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            boolean post = ex.getRequestMethod().equals("POST");
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> form = form(ex.getRequestURI().getRawQuery());
            if (post && !path.equals("track")) form.putAll(form(body));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String org = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;

            if (post && path.equals("login")) {
                reply(ex, 200, "application/json", login(form, base).toString());
            } else if (!post && path.startsWith("denied/")) {
                JsonObject account = account(path.substring(7), null);
                if (account == null || account.get("granted").getAsBoolean()) reply(ex, 404, "text/plain", "not found");
                else reply(ex, 200, "text/html", page("Access denied", "<p>" + esc(account.get("reason").getAsString()) + "</p>"));
            } else if (!post && path.equals("news")) {
                JsonArray news = new JsonArray();
                for (JsonElement e : read("news.json").getAsJsonArray()) {
                    JsonObject item = e.getAsJsonObject(), out = new JsonObject();
                    out.add("id", item.get("id"));
                    out.add("nombre", item.get("nombre"));
                    out.addProperty("urlimagen", base + "files/" + item.get("imagen").getAsString());
                    out.addProperty("urlinfo", base + "news/" + item.get("id").getAsInt());
                    news.add(out);
                }
                reply(ex, 200, "application/json", news.toString());
            } else if (!post && path.startsWith("news/")) {
                JsonObject item = null;
                for (JsonElement e : read("news.json").getAsJsonArray())
                    if (path.equals("news/" + e.getAsJsonObject().get("id").getAsInt())) item = e.getAsJsonObject();
                if (item == null) reply(ex, 404, "text/plain", "not found");
                else reply(ex, 200, "text/html", page(esc(item.get("nombre").getAsString()), "<img src=\"" + base + "files/"
                        + item.get("imagen").getAsString() + "\"><p>" + esc(item.get("texto").getAsString()) + "</p>"));
            } else if (!post && path.startsWith("files/")) {
                file(ex, path.substring(6));
            } else if (post && path.equals("track")) {
                tracks.add(new JsonParser().parse(body).getAsJsonObject());
                reply(ex, 200, "text/plain", "tracks/" + tracks.size() + "\n");
            } else if (!post && path.startsWith("tracks/")) {
                track(ex, path.substring(7));
            } else if (path.startsWith("api/") && org == null) {
                reply(ex, 401, "application/json", "false");
            } else if (!post && path.equals("api/updates")) {
                JsonObject updates = read("updates.json").getAsJsonObject();
                updates.addProperty("app_version_url", base + "files/" + updates.remove("app_file").getAsString());
                updates.addProperty("rts_firmware_url", base + "files/" + updates.remove("rts_firmware_file").getAsString());
                reply(ex, 200, "application/json", updates.toString());
            } else if (!post && path.equals("api/info")) {
                reply(ex, 200, "application/json", info(org, Integer.parseInt(form.get("days")), Integer.parseInt(form.get("positions"))).toString());
            } else if (post && path.equals("api/command")) {
                reply(ex, 200, "application/json", String.valueOf(command(org, form)));
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** Unknown organisation or wrong password: empty token. Denied: a token that opens nothing, and the page why. */
    private static JsonObject login(Map<String, String> form, String base) throws IOException {
        JsonObject account = account(form.get("organismo"), form.get("password")), out = new JsonObject();
        out.addProperty("token", account == null ? "" : UUID.randomUUID().toString());
        out.addProperty("granted", account != null && account.get("granted").getAsBoolean());
        out.addProperty("url", account == null || out.get("granted").getAsBoolean() ? "" : base + "denied/" + form.get("organismo"));
        if (out.get("granted").getAsBoolean()) tokens.put(out.get("token").getAsString(), form.get("organismo"));
        return out;
    }

    private static JsonObject account(String org, String password) throws IOException {
        for (JsonElement e : read("accounts.json").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("organismo").getAsString().equals(org) && (password == null || a.get("password").getAsString().equals(password))) return a;
        }
        return null;
    }

    /** The organisation's trackers, each with its fixes of the last days, newest first, at most positions of them. */
    private static JsonArray info(String org, int days, int positions) throws IOException {
        JsonObject file = read("trackers.json").getAsJsonObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (JsonElement e : file.getAsJsonArray("trackers")) {
            JsonObject tracker = e.getAsJsonObject();
            if (!tracker.get("organismo").getAsString().equals(org)) continue;
            List<JsonObject> fixes = new ArrayList<>();
            for (JsonElement p : tracker.getAsJsonArray("positions"))
                if (p.getAsJsonObject().get("minutes_ago").getAsLong() <= days * 1440L) fixes.add(p.getAsJsonObject());
            fixes.sort((a, b) -> Long.compare(a.get("minutes_ago").getAsLong(), b.get("minutes_ago").getAsLong()));
            JsonArray list = new JsonArray();
            for (JsonObject fix : fixes.subList(0, Math.min(positions, fixes.size()))) {
                JsonObject p = fix.deepCopy();
                p.addProperty("date", format.format(new Date(now - p.remove("minutes_ago").getAsLong() * 60000)));
                long wake = p.remove("wake_in").getAsLong();
                p.addProperty("waketime", wake > 0 ? now / 1000 + wake * 60 : 0);
                list.add(p);
            }
            Integer[] sent = commands.get(tracker.get("id").getAsInt());
            JsonObject item = new JsonObject();
            item.add("id", tracker.get("id"));
            item.add("cmd", sent == null ? tracker.get("cmd")
                    : new JsonPrimitive(String.format(file.getAsJsonObject("commands").get(String.valueOf(sent[0])).getAsString(), sent[1])));
            item.add("positions", list);
            out.add(item);
        }
        return out;
    }

    /** Recorded only for a tracker of the organisation and a command the trackers file names. */
    private static boolean command(String org, Map<String, String> form) throws IOException {
        JsonObject file = read("trackers.json").getAsJsonObject();
        if (form.get("id") == null || form.get("command") == null || !file.getAsJsonObject("commands").has(form.get("command"))) return false;
        for (JsonElement e : file.getAsJsonArray("trackers")) {
            JsonObject tracker = e.getAsJsonObject();
            if (tracker.get("id").getAsString().equals(form.get("id")) && tracker.get("organismo").getAsString().equals(org)) {
                commands.put(tracker.get("id").getAsInt(), new Integer[]{Integer.valueOf(form.get("command")),
                        form.get("timeout") == null ? null : Integer.valueOf(form.get("timeout"))});
                return true;
            }
        }
        return false;
    }

    private static void track(HttpExchange ex, String n) throws IOException {
        int i = n.matches("\\d+") ? Integer.parseInt(n) : 0;
        if (i < 1 || i > tracks.size()) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        JsonObject track = tracks.get(i - 1);
        StringBuilder rows = new StringBuilder("<table border=\"1\"><tr><th>longitude</th><th>latitude</th><th>altitude</th><th>time</th></tr>");
        for (JsonElement p : track.getAsJsonArray("track")) {
            rows.append("<tr>");
            for (JsonElement v : p.getAsJsonArray()) rows.append("<td>").append(esc(v.getAsString())).append("</td>");
            rows.append("</tr>");
        }
        reply(ex, 200, "text/html", page("Track " + esc(track.get("track_id").getAsString()), "<p>" + esc(track.get("login").getAsString().split("\\.")[0])
                + ", altitude offset " + esc(track.get("pitch_offset").getAsString()) + "</p>" + rows + "</table>"));
    }

    /** Only the files the news and update files name are served. */
    private static void file(HttpExchange ex, String name) throws IOException {
        boolean named = false;
        for (JsonElement e : read("news.json").getAsJsonArray()) named |= e.getAsJsonObject().get("imagen").getAsString().equals(name);
        JsonObject updates = read("updates.json").getAsJsonObject();
        named |= updates.get("app_file").getAsString().equals(name) || updates.get("rts_firmware_file").getAsString().equals(name);
        File f = new File(data, name);
        if (!named || !f.isFile()) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain";
        ex.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonElement read(String name) throws IOException {
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(data, name)), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r);
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

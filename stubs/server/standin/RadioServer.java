/*
 * Stand-in for the radio's servers, which can't be had here: the app's API (status, configuration,
 * images, push tokens), the accounts API (now playing, covers, buy links) and, through NewsApi,
 * LivefeedApi, SiteApi and VoteApi, the other endpoints the app calls. Plain HTTP on
 * localhost:18080, HTTPS on localhost:18443 with a self-signed certificate the build makes
 * (target/standin.p12). Every answer is computed from the data files in stubs/data and from the
 * request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioServer {
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 18443;
    public static final String BUNDLE_ID = "com.zenrano.airshow";

    /** The data folder; tests may point it at another one. */
    public File data;
    /** The configuration file served; the start command and tests may pick another one. */
    public File configuration;
    /** What the app sent, per application id: push tokens and the like. */
    public final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public RadioServer(File data, File configuration) {
        this.data = data;
        this.configuration = configuration;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        new RadioServer(data, new File(data, System.getProperty("standin.config", "configuration.json"))).start();
    }

    public RadioServer start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                // Form fields join the query's; any other body (multipart …) stays whole for the handler.
                ex.setAttribute("body", body);
                if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                    q.putAll(query(new String(body, StandardCharsets.UTF_8)));
                }
            }
            String[] p = path.substring(1).split("/");
            if (p.length == 4 && p[0].equals("api") && p[1].equals("app")) {
                app(ex, p[2], p[3], q);
            } else if (p.length > 2 && p[0].equals("site") && p[1].equals("api") && p[2].equals("livefeed")) {
                LivefeedApi.handle(this, ex, p, q);
            } else if (p[0].equals("site")) {
                SiteApi.handle(this, ex, p, q);
            } else if (p[0].equals("feeds") || (p.length > 4 && p[0].equals("api") && p[3].equals("rss"))) {
                NewsApi.handle(this, ex, p, q);
            } else if (p.length == 2 && p[0].equals("images") && p[1].endsWith(".png")) {
                send(ex, 200, "image/png", image(p[1].substring(0, p[1].length() - 4)));
            } else if (p[0].equals("platform") || p[0].equals("manager")) {
                VoteApi.handle(this, ex, p, q);
            } else if (p.length == 3 && p[0].equals("radio") && p[1].equals("accounts")) {
                accounts(ex, p[2], q);
            } else {
                text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, "{\"code\":\"error\"}");
        } finally {
            ex.close();
        }
    }

    /** /api/app/ID/{status|android|token}?key=KEY */
    private void app(HttpExchange ex, String id, String what, Map<String, String> q) throws Exception {
        JSONObject app = apps().optJSONObject(id);
        if (app == null) {
            text(ex, 404, "{\"code\":\"error\",\"message\":\"unknown application\"}");
        } else if (!app.getString("key").equals(q.get("key"))) {
            text(ex, 403, "{\"code\":\"error\",\"message\":\"bad key\"}");
        } else if (what.equals("status")) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            text(ex, 200, new JSONObject().put("status", app.getString("status"))
                    .put("dateDerniereMaj", f.format(new Date(configuration.lastModified()))).toString());
        } else if (what.equals("android")) {
            text(ex, 200, new String(Files.readAllBytes(configuration.toPath()), StandardCharsets.UTF_8));
        } else if (what.equals("token") && "POST".equals(ex.getRequestMethod()) && q.get("token") != null) {
            record(id, q);
            text(ex, 200, "{\"code\":\"success\"}");
        } else {
            text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
        }
    }

    /** /radio/accounts/{getcurrenttitle|getcover|getbuylinkitunes}?appid=ID&...[&hash=H] */
    private void accounts(HttpExchange ex, String method, Map<String, String> q) throws Exception {
        if (apps().optJSONObject(String.valueOf(q.get("appid"))) == null
                || (q.containsKey("hash") && !q.get("hash").equals(hourlyHash()))) {
            text(ex, 403, "{\"code\":\"error\",\"message\":\"forbidden\"}");
            return;
        }
        JSONObject track = null;
        if (method.equals("getcurrenttitle")) {
            track = onAir(q.get("flux_id"));
        } else {
            JSONArray all = playlist().optJSONArray(String.valueOf(q.get("flux_id")));
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject t = all.getJSONObject(i);
                if (t.getString("artist").equalsIgnoreCase(String.valueOf(q.get("artist")))
                        && t.getString("title").equalsIgnoreCase(String.valueOf(q.get("title")))) {
                    track = t;
                }
            }
        }
        JSONObject answer = new JSONObject();
        if (track == null) {
            answer.put("code", "error").put("message", "no result");
        } else if (method.equals("getcurrenttitle")) {
            answer.put("code", "success").put("results", new JSONObject().put("title", track.getString("title"))
                    .put("artist", track.getString("artist")).put("image", track.optString("image", "null"))
                    .put("url", track.has("buy") ? buyLink(track) : "null"));
        } else if (method.equals("getcover") && track.has("image")) {
            answer.put("code", "success").put("results", track.getString("image"));
        } else if (method.equals("getbuylinkitunes") && track.has("buy")) {
            answer.put("code", "success").put("results", buyLink(track));
        } else {
            answer.put("code", "error").put("message", "no result");
        }
        text(ex, 200, answer.toString());
    }

    private static String buyLink(JSONObject track) throws Exception {
        return "http://localhost:" + HTTP_PORT + "/store/" + track.getString("buy") + "?id=" + track.getString("buy");
    }

    /** The track on air now: the playlist of a stream loops over the day, each track its "duration" in seconds. */
    public JSONObject onAir(String fluxId) throws Exception {
        JSONArray tracks = playlist().optJSONArray(String.valueOf(fluxId));
        if (tracks == null || tracks.length() == 0) {
            return null;
        }
        long total = 0;
        for (int i = 0; i < tracks.length(); i++) {
            total += tracks.getJSONObject(i).getLong("duration");
        }
        long t = (System.currentTimeMillis() / 1000) % total;
        for (int i = 0; ; i++) {
            t -= tracks.getJSONObject(i).getLong("duration");
            if (t < 0) {
                return tracks.getJSONObject(i);
            }
        }
    }

    /** MD5 of the bundle id and the date-hour, as the app computes it. */
    static String hourlyHash() throws Exception {
        String s = BUNDLE_ID + new SimpleDateFormat("yyyy-MM-d-k").format(new Date());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A plain PNG, one solid colour a name; a pressed "_on" variant is the same colour, darker. */
    static byte[] image(String name) throws IOException {
        boolean on = name.endsWith("_on");
        int rgb = (on ? name.substring(0, name.length() - 3) : name).hashCode() & 0xFFFFFF | 0x404040;
        if (on) {
            rgb = (rgb >> 1) & 0x7F7F7F;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    synchronized void record(String id, Map<String, String> fields) {
        received.computeIfAbsent(id, k -> new ArrayList<>()).add(fields);
    }

    JSONObject apps() throws Exception {
        return json("apps.json");
    }

    private JSONObject playlist() throws Exception {
        return json("playlist.json");
    }

    JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}

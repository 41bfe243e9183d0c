/*
 * Stand-in for the app API's rss endpoint (API_URL/app/ID/rss/BASE64(feed)?key=...[&page=N]) and the sample feeds (/feeds/...), part of RadioServer.
 * The endpoint reads the RSS feed named by the Base64 path part and answers its items as the news list reads them:
 * {"total": N, "data": [{title, date, image, video, audio, content, url, author}]}, PAGE_SIZE items a page (page 1 without "page").
 * The feeds are the files of stubs/data/feeds; their media enclosures (/feeds/media/NAME) are served as tiny files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class NewsApi {
    static final int PAGE_SIZE = 10;
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";

    private NewsApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        if (path[0].equals("feeds")) {
            File feed = path.length == 2 ? new File(server.data, "feeds/" + path[1]) : null;
            byte[] media = path.length == 3 && path[1].equals("media") ? media(server, path[2]) : null;
            if (feed != null && feed.isFile()) {
                RadioServer.send(ex, 200, "application/rss+xml; charset=utf-8", Files.readAllBytes(feed.toPath()));
            } else if (media != null) {
                RadioServer.send(ex, 200, path[2].endsWith(".mp3") ? "audio/mpeg" : "video/mp4", media);
            } else {
                RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
            }
            return;
        }
        // /api/app/ID/rss/BASE64...: the Base64 text may hold '/', so it is every part after "rss".
        JSONObject app = server.apps().optJSONObject(path[2]);
        if (app == null) {
            RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"unknown application\"}");
            return;
        }
        if (!app.getString("key").equals(q.get("key"))) {
            RadioServer.text(ex, 403, "{\"code\":\"error\",\"message\":\"bad key\"}");
            return;
        }
        String feedUrl;
        int page;
        try {
            feedUrl = new String(Base64.getDecoder().decode(String.join("/", java.util.Arrays.copyOfRange(path, 4, path.length)).trim()), StandardCharsets.UTF_8);
            page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        } catch (IllegalArgumentException e) {
            RadioServer.text(ex, 400, "{\"code\":\"error\",\"message\":\"bad request\"}");
            return;
        }
        Map<String, String> request = new LinkedHashMap<>();
        request.put("feed", feedUrl);
        request.put("page", String.valueOf(page));
        server.record(path[2], request);
        List<JSONObject> items = items(read(server, feedUrl));
        if (items == null || page < 1) {
            RadioServer.text(ex, items == null ? 502 : 400, "{\"code\":\"error\",\"message\":\"" + (items == null ? "feed unreadable" : "bad page") + "\"}");
            return;
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            data.put(items.get(i));
        }
        RadioServer.text(ex, 200, new JSONObject().put("total", items.size()).put("data", data).toString());
    }

    /** The feed's bytes: this stand-in's own /feeds/ files are read from the data folder, other URLs fetched; null when unreadable. */
    private static byte[] read(RadioServer server, String feedUrl) {
        try {
            URL url = new URL(feedUrl);
            if (url.getHost().equals("localhost") && (url.getPort() == RadioServer.HTTP_PORT || url.getPort() == RadioServer.HTTPS_PORT)) {
                File f = new File(server.data, url.getPath().substring(1));
                return url.getPath().startsWith("/feeds/") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            }
            URLConnection c = url.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The RSS items as the app's JSON items, in the feed's order; null when it is no RSS. */
    private static List<JSONObject> items(byte[] rss) throws Exception {
        if (rss == null) {
            return null;
        }
        NodeList nodes;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            nodes = f.newDocumentBuilder().parse(new ByteArrayInputStream(rss)).getElementsByTagName("item");
        } catch (Exception e) {
            return null;
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            JSONObject json = new JSONObject();
            json.put("title", text(item, null, "title"));
            String date = text(item, null, "pubDate");
            try {
                json.put("date", date == null ? JSONObject.NULL : iso.format(rfc822.parse(date)));
            } catch (ParseException e) {
                json.put("date", JSONObject.NULL);
            }
            json.put("image", JSONObject.NULL).put("video", JSONObject.NULL).put("audio", JSONObject.NULL);
            for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "enclosure".equals(n.getLocalName())) {
                    String type = ((Element) n).getAttribute("type");
                    String kind = type.startsWith("image/") ? "image" : type.startsWith("video/") ? "video" : type.startsWith("audio/") ? "audio" : null;
                    if (kind != null && json.isNull(kind)) {
                        json.put(kind, ((Element) n).getAttribute("url"));
                    }
                }
            }
            String content = text(item, CONTENT_NS, "encoded");
            json.put("content", orNull(content != null ? content : text(item, null, "description")));
            json.put("url", orNull(text(item, null, "link")));
            String author = text(item, DC_NS, "creator");
            json.put("author", orNull(author != null ? author : text(item, null, "author")));
            items.add(json);
        }
        return items;
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /** The trimmed text of the item's first child element of that name (namespace null: none), or null. */
    private static String text(Element item, String ns, String name) {
        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName()) && (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI()))) {
                String t = n.getTextContent().trim();
                return t.isEmpty() ? null : t;
            }
        }
        return null;
    }

    /** A media file a feed of the data folder links to (/feeds/media/NAME): an MP3 of one second of silence, or a few bytes for other types. */
    private static byte[] media(RadioServer server, String name) throws Exception {
        File[] feeds = new File(server.data, "feeds").listFiles((d, n) -> n.endsWith(".xml"));
        boolean linked = false;
        for (File f : feeds == null ? new File[0] : feeds) {
            linked |= new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("/feeds/media/" + name + "\"");
        }
        if (!linked) {
            return null;
        }
        if (!name.endsWith(".mp3")) {
            return ("stand-in media " + name).getBytes(StandardCharsets.UTF_8);
        }
        // MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono, no side info: silence, 417 bytes and 26 ms each.
        byte[] mp3 = new byte[417 * 38];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0xC4;
        }
        return mp3;
    }
}

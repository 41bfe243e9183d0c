/*
 * Stand-in for the radio's web site (urlSiteRadio/...): its pages and its dedication and shoutout API, part of RadioServer.
 * Pages are the files of stubs/data/site; the API keys (…/apikey/KEY) map to applications in stubs/data/site/apikeys.json.
 * What the app sends is stored per application (server.received); a shoutout's bytes go to a file of the temp folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class SiteApi {
    private SiteApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        if (path.length == 6 && path[1].equals("api") && path[3].equals("add") && path[4].equals("apikey")
                && (path[2].equals("dedicaces") || path[2].equals("shoutout"))) {
            String appId = server.json("site/apikeys.json").optString(path[5], null);
            if (!"POST".equals(ex.getRequestMethod())) {
                RadioServer.text(ex, 405, "{\"code\":\"error\",\"message\":\"POST only\"}");
            } else if (appId == null || path[5].startsWith("_")) {
                RadioServer.text(ex, 403, "{\"code\":\"error\",\"message\":\"bad api key\"}");
            } else if (path[2].equals("dedicaces")) {
                dedicace(server, ex, appId, q);
            } else {
                shoutout(server, ex, appId);
            }
        } else {
            page(server, ex, path);
        }
    }

    /** Form fields nom (may be empty) and message (required). */
    private static void dedicace(RadioServer server, HttpExchange ex, String appId, Map<String, String> q) throws Exception {
        String message = q.get("message");
        if (message == null || message.trim().isEmpty()) {
            RadioServer.text(ex, 200, "{\"code\":\"error_message\",\"message\":\"empty message\"}");
            return;
        }
        Map<String, String> got = new LinkedHashMap<>();
        got.put("api", "dedicaces");
        got.put("nom", q.getOrDefault("nom", ""));
        got.put("message", message);
        server.record(appId, got);
        RadioServer.text(ex, 200, "{\"code\":\"success\"}");
    }

    /** Multipart body with a non-empty file part "fichier". */
    private static void shoutout(RadioServer server, HttpExchange ex, String appId) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[][] part = b < 0 ? null : part((byte[]) ex.getAttribute("body"), type.substring(b + 9).replace("\"", ""), "fichier");
        if (part == null || part[1].length == 0) {
            RadioServer.text(ex, 200, "{\"code\":\"error_fichier\",\"message\":\"no recording\"}");
            return;
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "standin-shoutouts");
        dir.mkdirs();
        File saved = File.createTempFile(appId + "-", ".m4a", dir);
        Files.write(saved.toPath(), part[1]);
        Map<String, String> got = new LinkedHashMap<>();
        got.put("api", "shoutout");
        got.put("fichier", new String(part[0], StandardCharsets.UTF_8));
        got.put("taille", String.valueOf(part[1].length));
        got.put("chemin", saved.getAbsolutePath());
        server.record(appId, got);
        RadioServer.text(ex, 200, "{\"code\":\"success\"}");
    }

    /** The named part of a multipart/form-data body: {file name, bytes}, or null. */
    private static byte[][] part(byte[] body, String boundary, String name) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delim.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                int f = headers.indexOf("filename=\"");
                String file = f < 0 ? "" : headers.substring(f + 10, headers.indexOf('"', f + 10));
                return new byte[][]{file.getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(body, headersEnd + 4, next)};
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The site's pages: files of stubs/data/site (index.html for the folder itself). */
    private static void page(RadioServer server, HttpExchange ex, String[] path) throws Exception {
        String name = path.length == 1 ? "index.html" : String.join("/", Arrays.copyOfRange(path, 1, path.length));
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".css") ? "text/css"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : null;
        File f = new File(new File(server.data, "site"), name);
        if (type == null || name.contains("..") || !f.isFile()) {
            RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
        } else {
            RadioServer.send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }
}

/*
 * Stand-in for the radio platform API (a radio's slug → its radio_id) and the manager API (votes on the track on air), reached over HTTPS, part of RadioServer.
 * Data: radios.json (slug → radio_id, name, flux_id of the stream whose playlist.json track is on air).
 *   GET  /platform/radio/SLUG                 → 200 the radio (radio_id, slug, name), 404 unknown slug
 *   POST /manager/radio/ID/track/vote {vote}  → 200 recorded (server.received under the radio_id), 429 that track already voted on from
 *                                               the same address, 404 radio unknown to the manager, 400 vote not 1 or -1
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class VoteApi {
    private VoteApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        JSONObject radios = server.json("radios.json");
        if (path.length == 3 && path[0].equals("platform") && path[1].equals("radio") && "GET".equals(ex.getRequestMethod())) {
            JSONObject radio = radios.optJSONObject(path[2]);
            if (radio == null) {
                notFound(ex);
            } else {
                RadioServer.text(ex, 200, new JSONObject().put("radio_id", radio.getLong("radio_id")).put("slug", path[2])
                        .put("name", radio.optString("name")).toString());
            }
        } else if (path.length == 5 && path[0].equals("manager") && path[1].equals("radio") && path[3].equals("track")
                && path[4].equals("vote") && "POST".equals(ex.getRequestMethod())) {
            vote(server, ex, radios, path[2]);
        } else {
            notFound(ex);
        }
    }

    private static void vote(RadioServer server, HttpExchange ex, JSONObject radios, String radioId) throws Exception {
        JSONObject radio = null;
        for (Iterator<String> it = radios.keys(); it.hasNext(); ) {
            JSONObject r = radios.optJSONObject(it.next());
            if (r != null && String.valueOf(r.optLong("radio_id")).equals(radioId)) {
                radio = r;
            }
        }
        JSONObject track = radio == null || !radio.has("flux_id") ? null : server.onAir(radio.getString("flux_id"));
        if (track == null) {
            RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"unknown radio\"}");
            return;
        }
        byte[] body = (byte[]) ex.getAttribute("body");
        int vote;
        try {
            vote = new JSONObject(new String(body, StandardCharsets.UTF_8)).getInt("vote");
        } catch (Exception e) {
            vote = 0;
        }
        if (vote != 1 && vote != -1) {
            RadioServer.text(ex, 400, "{\"code\":\"error\",\"message\":\"vote must be 1 or -1\"}");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("artist", track.getString("artist"));
        fields.put("title", track.getString("title"));
        fields.put("address", ex.getRemoteAddress().getAddress().getHostAddress());
        fields.put("vote", String.valueOf(vote));
        synchronized (server) {
            List<Map<String, String>> votes = server.received.get(radioId);
            for (int i = 0; votes != null && i < votes.size(); i++) {
                Map<String, String> v = votes.get(i);
                if (v.get("artist").equals(fields.get("artist")) && v.get("title").equals(fields.get("title"))
                        && v.get("address").equals(fields.get("address"))) {
                    RadioServer.text(ex, 429, "{\"code\":\"error\",\"message\":\"already voted\"}");
                    return;
                }
            }
            server.record(radioId, fields);
        }
        RadioServer.text(ex, 200, new JSONObject().put("code", "success").put("vote", vote).toString());
    }

    private static void notFound(HttpExchange ex) throws Exception {
        RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
    }
}

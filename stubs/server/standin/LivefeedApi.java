/*
 * Stand-in for the radio site's livefeed API (urlSiteRadio/api/livefeed/...), part of RadioServer:
 *   list:  /site/api/livefeed/list/apikey/KEY[/idstart/ID]  the items of stubs/data/livefeed.json (read on
 *          each request), newest first, only those newer than ID with /idstart/;
 *   vote:  /site/api/livefeed/vote/idlivefeeds/ID/reponse/N/apikey/KEY  counts answer N of poll ID.
 * A poll's results (resultat1..5) are computed from its "votes" in the data plus the votes received,
 * kept in memory per server. A wrong key gets 403, an unknown poll 404 with an "Error" message, a
 * wrong answer number an "Error" message, a closed poll (sondageactif 0) its own failure message.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LivefeedApi {
    /** Votes received, per server: poll id → answer number → count. */
    private static final Map<RadioServer, Map<String, Map<Integer, Integer>>> VOTES = new WeakHashMap<>();

    private LivefeedApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        // /site/api/livefeed/ACTION/name/value/name/value...
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 4; i + 1 < path.length; i += 2) {
            args.put(path[i], path[i + 1]);
        }
        String action = path.length > 3 ? path[3] : "";
        JSONObject data = server.json("livefeed.json");
        if (!action.equals("list") && !action.equals("vote")) {
            RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"Error: not found\"}");
        } else if (!data.getString("apikey").equals(args.get("apikey"))) {
            RadioServer.text(ex, 403, "{\"code\":\"error\",\"message\":\"Error: bad api key\"}");
        } else {
            Map<String, String> call = new HashMap<>(args);
            call.put("call", action);
            server.record("livefeed", call);
            if (action.equals("list")) {
                list(server, ex, data.getJSONArray("results"), args.get("idstart"));
            } else {
                vote(server, ex, data.getJSONArray("results"), args.get("idlivefeeds"), args.get("reponse"));
            }
        }
    }

    private static void list(RadioServer server, HttpExchange ex, JSONArray items, String idstart) throws Exception {
        long after = idstart == null ? Long.MIN_VALUE : Long.parseLong(idstart);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (Long.parseLong(item.getString("idlivefeeds")) > after) {
                rows.add(served(server, item));
            }
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong(b.optString("idlivefeeds")), Long.parseLong(a.optString("idlivefeeds"))));
        RadioServer.text(ex, 200, new JSONObject().put("code", "success").put("results", new JSONArray(rows)).toString());
    }

    private static void vote(RadioServer server, HttpExchange ex, JSONArray items, String id, String reponse) throws Exception {
        JSONObject poll = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("idlivefeeds").equals(id) && item.has("question")) {
                poll = item;
            }
        }
        int n = reponse != null && reponse.matches("[1-5]") ? Integer.parseInt(reponse) : 0;
        if (poll == null) {
            RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"Error: unknown survey\"}");
        } else if (!"1".equals(poll.optString("sondageactif"))) {
            RadioServer.text(ex, 200, "{\"code\":\"error\",\"message\":\"Survey closed\"}");
        } else if (n == 0 || poll.isNull("reponse" + n)) {
            RadioServer.text(ex, 200, "{\"code\":\"error\",\"message\":\"Error: invalid answer\"}");
        } else {
            synchronized (VOTES) {
                VOTES.computeIfAbsent(server, k -> new HashMap<>()).computeIfAbsent(id, k -> new HashMap<>()).merge(n, 1, Integer::sum);
            }
            RadioServer.text(ex, 200, "{\"code\":\"success\",\"message\":\"Vote saved\"}");
        }
    }

    /** The item as the API sends it: a poll's results "ANSWER : P% (N votes)" from its votes, the data's own "votes" left out. */
    private static JSONObject served(RadioServer server, JSONObject item) throws Exception {
        JSONObject row = new JSONObject(item.toString());
        JSONArray base = (JSONArray) row.remove("votes");
        if (row.has("question")) {
            int[] counts = new int[6];
            int total = 0;
            for (int n = 1; n <= 5 && !row.isNull("reponse" + n); n++) {
                counts[n] = (base == null ? 0 : base.optInt(n - 1)) + received(server, row.getString("idlivefeeds"), n);
                total += counts[n];
            }
            for (int n = 1; n <= 5 && !row.isNull("reponse" + n); n++) {
                int pct = total == 0 ? 0 : Math.round(100f * counts[n] / total);
                row.put("resultat" + n, row.getString("reponse" + n) + " : " + pct + "% (" + counts[n] + " votes)");
            }
        }
        return row;
    }

    private static int received(RadioServer server, String id, int n) {
        synchronized (VOTES) {
            Map<String, Map<Integer, Integer>> votes = VOTES.get(server);
            Map<Integer, Integer> poll = votes == null ? null : votes.get(id);
            return poll == null ? 0 : poll.getOrDefault(n, 0);
        }
    }
}

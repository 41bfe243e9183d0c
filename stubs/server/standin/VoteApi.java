/*
 * Stand-in for the radio platform API (a radio's slug → its radio_id) and the manager API (votes on the track on air), reached over HTTPS, part of RadioServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

final class VoteApi {
    private VoteApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
    }
}

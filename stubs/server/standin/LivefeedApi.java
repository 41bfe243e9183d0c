/*
 * Stand-in for the radio site's livefeed API (urlSiteRadio/api/livefeed/...), part of RadioServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

final class LivefeedApi {
    private LivefeedApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
    }
}

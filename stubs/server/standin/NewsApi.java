/*
 * Stand-in for the app API's rss endpoint (API_URL/app/ID/rss/BASE64(feed)?key=...) and the sample feeds (/feeds/...), part of RadioServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

final class NewsApi {
    private NewsApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
    }
}

/*
 * Stand-in for the radio's web site (urlSiteRadio/...): its pages and its dedication and shoutout API, part of RadioServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

final class SiteApi {
    private SiteApi() {}

    static void handle(RadioServer server, HttpExchange ex, String[] path, Map<String, String> q) throws Exception {
        RadioServer.text(ex, 404, "{\"code\":\"error\",\"message\":\"not found\"}");
    }
}

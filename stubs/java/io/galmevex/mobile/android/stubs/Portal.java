package io.galmevex.mobile.android.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's portal (https://mobile-api.vendor.example), a server that can't be had
 * here: a small working replacement written from PortalV2Service's calls. Each request bears the
 * access token that the identity service issued; GET /authorizations answers the permission names
 * of that token's account.
 */
final class Portal {

    void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        StandIns.Account account = authorization == null || !authorization.startsWith("Bearer ")
                ? null : StandIns.ACCESS_TOKENS.get(authorization.substring("Bearer ".length()));
        if (account == null) {
            StandIns.reply(exchange, 401, "text/plain", "no valid access token".getBytes(StandardCharsets.UTF_8));
        } else if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/authorizations")) {
            StandIns.replyJson(exchange, 200, account.permissions);
        } else {
            StandIns.reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}

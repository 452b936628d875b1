package io.galmevex.mobile.android.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the identity service (https://login.example), a sign-in service that can't be had
 * here: no more than lets the app's code run. /connect/authorize shows a sign-in page; the account's
 * name and password posted to it (or a refusal) redirect to the request's redirect_uri with a new
 * code (or error=access_denied) and the request's state. /connect/token exchanges that code, for
 * the registered client and a code_verifier that matches the request's code_challenge, for an
 * access token of that account and an ID token. /connect/endsession ends the sign-in of an ID token
 * that it issued and redirects to the client's registered redirect (with the request's state). Any
 * other request gets an OAuth error.
 */
final class IdentityService {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    private final Map<String, Grant> mCodes = new ConcurrentHashMap<>();
    /** The ID tokens of the sign-ins that have not ended, and the access token of each. */
    private final Map<String, String> mSignIns = new ConcurrentHashMap<>();

    private static final class Grant {
        final StandIns.Account account;
        final String redirectUri;
        final String challenge;
        final String method;

        Grant(StandIns.Account account, String redirectUri, String challenge, String method) {
            this.account = account;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.method = method;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/connect/authorize")) {
            authorize(exchange);
        } else if (path.equals("/connect/token") && exchange.getRequestMethod().equals("POST")) {
            token(exchange);
        } else if (path.equals("/connect/endsession")) {
            endSession(exchange);
        } else {
            error(exchange, 400, "invalid_request");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandIns.form(exchange.getRequestURI().getRawQuery());
        StandIns.Client client = StandIns.DATA.client;
        String redirectUri = query.get("redirect_uri");
        // Without a known client and its registered redirect, there is nowhere safe to redirect.
        if (!client.id.equals(query.get("client_id")) || !client.redirectUri.equals(redirectUri)) {
            error(exchange, 400, "unauthorized_client");
            return;
        }
        String state = query.get("state");
        if (!"code".equals(query.get("response_type"))) {
            redirect(exchange, redirectUri, "error", "unsupported_response_type", "state", state);
            return;
        }
        String challenge = query.get("code_challenge");
        String method = query.getOrDefault("code_challenge_method", "plain");
        if (challenge == null || !(method.equals("S256") || method.equals("plain"))) {
            redirect(exchange, redirectUri, "error", "invalid_request", "state", state);
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            page(exchange, "Sign in");
            return;
        }
        Map<String, String> form = StandIns.form(new String(StandIns.body(exchange), StandardCharsets.UTF_8));
        if (form.containsKey("deny")) {
            redirect(exchange, redirectUri, "error", "access_denied", "state", state);
            return;
        }
        StandIns.Account account = StandIns.account(form.get("username"));
        if (account == null || !account.password.equals(form.get("password"))) {
            page(exchange, "Wrong name or password");
            return;
        }
        String code = random();
        mCodes.put(code, new Grant(account, redirectUri, challenge, method));
        redirect(exchange, redirectUri, "code", code, "state", state);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandIns.form(new String(StandIns.body(exchange), StandardCharsets.UTF_8));
        StandIns.Client client = StandIns.DATA.client;
        if (!client.id.equals(form.get("client_id")) || !client.secret.equals(form.get("client_secret"))) {
            error(exchange, 401, "invalid_client");
            return;
        }
        if (!"authorization_code".equals(form.get("grant_type"))) {
            error(exchange, 400, "unsupported_grant_type");
            return;
        }
        // A code is good for one exchange only.
        Grant grant = mCodes.remove(String.valueOf(form.get("code")));
        if (grant == null || !grant.redirectUri.equals(form.get("redirect_uri"))
                || !grant.challenge.equals(challenge(form.get("code_verifier"), grant.method))) {
            error(exchange, 400, "invalid_grant");
            return;
        }
        String accessToken = random();
        StandIns.ACCESS_TOKENS.put(accessToken, grant.account);

        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://" + StandIns.IDENTITY_HOST);
        claims.put("sub", grant.account.name);
        claims.put("aud", client.id);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        // An unsigned token: the app reads its claims and checks no signature.
        String idToken = base64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + base64url(new com.google.gson.Gson().toJson(claims)) + ".";
        mSignIns.put(idToken, accessToken);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", accessToken);
        response.put("token_type", "Bearer");
        response.put("expires_in", 3600);
        response.put("id_token", idToken);
        StandIns.replyJson(exchange, 200, response);
    }

    private void endSession(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandIns.form(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("post_logout_redirect_uri");
        if (!StandIns.DATA.client.redirectUri.equals(redirectUri)) {
            error(exchange, 400, "invalid_request");
            return;
        }
        String accessToken = mSignIns.remove(String.valueOf(query.get("id_token_hint")));
        if (accessToken == null) {
            error(exchange, 400, "invalid_request");
            return;
        }
        StandIns.ACCESS_TOKENS.remove(accessToken);
        redirect(exchange, redirectUri, "state", query.get("state"));
    }

    private static String challenge(String verifier, String method) {
        if (verifier == null || method.equals("plain")) {
            return verifier;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return BASE64URL.encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Redirects to the URI with these parameters (name, value, ...), leaving out those without a value. */
    private static void redirect(HttpExchange exchange, String uri, String... params) throws IOException {
        StringBuilder location = new StringBuilder(uri);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                location.append(location.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        StandIns.reply(exchange, 302, "text/plain", new byte[0]);
    }

    private static void page(HttpExchange exchange, String title) throws IOException {
        String html = "<html><body><h1>" + title + "</h1><form method=\"post\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button>Sign in</button><button name=\"deny\">Cancel</button></form></body></html>";
        StandIns.reply(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String error) throws IOException {
        StandIns.replyJson(exchange, status, Map.of("error", error));
    }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return BASE64URL.encodeToString(bytes);
    }

    private static String base64url(String text) {
        return BASE64URL.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}

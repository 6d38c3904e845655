package stubserver;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in for Google's OAuth 2.0 server, which can't be had: its authorization endpoint (the page
 * where the user signs in and allows access; the app names it by the google_auth_uri setting) and its
 * token endpoint (google_token_uri, here StubServer's TLS port + google/oauth2/token). Accounts are
 * added by the test with the access token their Google Photos library answers to (GooglePhotosHandler)
 * and a refresh token. signIn() is the user signing in on the authorization page: it keeps a one-time
 * code with the request's client, redirect, PKCE challenge and nonce, and answers the redirect. The
 * token endpoint exchanges such a code (checking client, redirect and code_verifier) for the account's
 * tokens and an ID token naming its e-mail, or a refresh token for a fresh access token; anything
 * else is refused with Google's invalid_grant (HTTP 400).
 */
public class GoogleSignInHandler implements StubServer.Handler {

    /** A Google account: its current access token and its refresh token. */
    public static class Account {
        public final String email;
        public String accessToken;
        public final String refreshToken;

        Account(String email, String accessToken, String refreshToken) {
            this.email = email;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    /** What the user allowed on the authorization page, kept under the code handed to the app. */
    private static class Grant {
        Account account;
        String clientId;
        String redirectUri;
        String codeChallenge;
        String nonce;
        String scope;
    }

    public static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, Grant> CODES = new LinkedHashMap<>();

    public static synchronized void addAccount(String email, String accessToken, String refreshToken) {
        ACCOUNTS.put(email, new Account(email, accessToken, refreshToken));
    }

    /**
     * The user signs in on the authorization page (the app's authorization request URI) as this
     * account; Google reports these scopes granted (those the user allows there and any allowed
     * before). Answers the redirect back to the app.
     */
    public static synchronized String signIn(String authorizationUri, String email, Collection<String> allowedScopes) {
        Map<String, String> query = query(URI.create(authorizationUri).getRawQuery());
        Account account = ACCOUNTS.get(email);
        if (account == null || !"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))) {
            throw new IllegalArgumentException("Google refuses this sign-in: " + authorizationUri);
        }
        List<String> granted = new ArrayList<>(allowedScopes);
        Grant grant = new Grant();
        grant.account = account;
        grant.clientId = query.get("client_id");
        grant.redirectUri = query.get("redirect_uri");
        grant.codeChallenge = query.get("code_challenge");
        grant.nonce = query.get("nonce");
        grant.scope = String.join(" ", granted);
        String code = "code-" + (CODES.size() + 1);
        CODES.put(code, grant);
        return grant.redirectUri + "?state=" + encode(query.get("state")) + "&code=" + code + "&scope=" + encode(grant.scope);
    }

    @Override
    public void register(StubServer server) {
        synchronized (GoogleSignInHandler.class) {
            ACCOUNTS.clear();
            CODES.clear();
        }
        server.route("google/oauth2/token", GoogleSignInHandler::token);
    }

    private static synchronized Response token(Request request) {
        if ("authorization_code".equals(request.param("grant_type"))) {
            Grant grant = CODES.remove(String.valueOf(request.param("code")));
            if (grant == null || !grant.clientId.equals(request.param("client_id")) || !grant.redirectUri.equals(request.param("redirect_uri"))
                    || !grant.codeChallenge.equals(s256(request.param("code_verifier")))) {
                return invalidGrant();
            }
            Map<String, Object> answer = tokens(grant.account, grant.scope);
            answer.put("refresh_token", grant.account.refreshToken);
            answer.put("id_token", idToken(grant));
            return Response.json(200, answer);
        }
        if ("refresh_token".equals(request.param("grant_type"))) {
            for (Account account : ACCOUNTS.values()) {
                if (account.refreshToken.equals(request.param("refresh_token"))) {
                    return Response.json(200, tokens(account, request.params.getOrDefault("scope", "")));
                }
            }
        }
        return invalidGrant();
    }

    private static Map<String, Object> tokens(Account account, String scope) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", account.accessToken);
        answer.put("expires_in", 3599);
        answer.put("scope", scope);
        answer.put("token_type", "Bearer");
        return answer;
    }

    /** A JWT naming the account; its signature is a placeholder (the device does not check it). */
    private static String idToken(Grant grant) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://accounts.google.com");
        claims.put("aud", grant.clientId);
        claims.put("sub", "google-" + grant.account.email);
        claims.put("email", grant.account.email);
        claims.put("email_verified", true);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        if (grant.nonce != null) {
            claims.put("nonce", grant.nonce);
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(StubServer.GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString("stand-in".getBytes(StandardCharsets.UTF_8));
    }

    private static Response invalidGrant() {
        return Response.json(400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
    }

    private static String s256(String verifier) {
        if (verifier == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A URI's raw query (or a form) as its decoded fields. */
    static Map<String, String> query(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}

/*
 * Stand-in for the login service (not the real server; a sign-in service, kept plain) that the login SDK's
 * TobitLoginNetV2 (paths under /v2/) and TobitLoginNet (paths under /Login/) call. Its users come from a users file,
 * read again for each request: one user a line, "alias,password,personId,firstName,lastName,userId[,providerTokens]"
 * ('#' starts a comment), providerTokens being "Provider:token" entries split by spaces: the tokens the user's sign-in
 * providers would vouch for (the real service asks the provider). Tokens are unsigned JWTs (alg none) whose payload
 * carries the user's fields, the token type and the login type, so any token names a user of the file.
 *   POST v2/token, body tokenType 4: Basic alias:password, Bearer a provider token the file lists for the provider in
 *        X-Authorization-Provider, or Bearer a token of this server (login type from X-Authorization-Provider)
 *        -> long token (type 4; type 7 for the provider DeviceToken)
 *   POST v2/token, tokenType 1: Bearer long token -> short token, with Cache-Control: public, max-age=300
 *   POST v2/token, tokenType 5: Bearer short token -> id token
 *   GET  v2/token/renew: Bearer long token of type 4 -> new long token
 *   DELETE v2/token: Bearer a token of this server -> 200 {}; that token is refused from then on (no renew)
 *   POST Login/Renew {Alias, Password} and Login/RenewFB {WebToken}: -> {"WebToken": short token}
 * v2 answers are {"token": ...}. Every answer carries X-Request-Id; unknown credentials or tokens get 401.
 *
 * Start: java stubs/servers/LoginServer.java <port> <users file>   (e.g. stubs/servers/login-users.txt)
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("LoginServer on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Set<String> revoked = ConcurrentHashMap.newKeySet();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String provider = exchange.getRequestHeaders().getFirst("X-Authorization-Provider");
            List<String> lines = Files.readAllLines(users, StandardCharsets.UTF_8);
            String raw = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String bearer = revoked.contains(String.valueOf(field(claims(raw), "jti"))) ? "" : claims(raw);
            String tokenType = field(body, "tokenType");
            String answer = null;
            if (exchange.getRequestMethod().equals("DELETE") && path.endsWith("/v2/token")) {
                answer = user(lines, field(bearer, "personId"), null) != null && revoked.add(field(bearer, "jti")) ? "{}" : null;
            } else if (path.endsWith("/v2/token/renew") && "4".equals(field(bearer, "type"))) {
                answer = token("token", user(lines, field(bearer, "personId"), null), 4, field(bearer, "loginType"));
            } else if (path.endsWith("/v2/token") && "4".equals(tokenType) && auth.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                answer = token("token", user(lines, credentials[0], credentials[1]), 4, "Tobit");
            } else if (path.endsWith("/v2/token") && "4".equals(tokenType) && !raw.isEmpty()) {
                String loginType = provider == null ? "Tobit" : provider;
                String[] listed = listed(lines, loginType + ":" + raw);
                answer = token("token", listed != null ? listed : user(lines, field(bearer, "personId"), null), loginType.equals("DeviceToken") ? 7 : 4, loginType);
            } else if (path.endsWith("/v2/token") && "1".equals(tokenType) && String.valueOf(field(bearer, "type")).matches("[47]")) {
                exchange.getResponseHeaders().add("Cache-Control", "public, max-age=300");
                answer = token("token", user(lines, field(bearer, "personId"), null), 1, field(bearer, "loginType"));
            } else if (path.endsWith("/v2/token") && "5".equals(tokenType) && "1".equals(field(bearer, "type"))) {
                answer = token("token", user(lines, field(bearer, "personId"), null), 5, field(bearer, "loginType"));
            } else if (path.endsWith("/Login/Renew")) {
                answer = token("WebToken", user(lines, field(body, "Alias"), field(body, "Password")), 1, "Tobit");
            } else if (path.endsWith("/Login/RenewFB")) {
                String webToken = claims(String.valueOf(field(body, "WebToken")));
                answer = token("WebToken", user(lines, field(webToken, "personId"), null), 1, "Facebook");
            }
            byte[] bytes = (answer == null ? "{\"error\":\"unauthorized\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Request-Id", UUID.randomUUID().toString());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The user line whose alias and password match, or (password null) whose person id matches.
     */
    static String[] user(List<String> lines, String key, String password) {
        for (String line : lines) {
            String[] user = line.split(",", -1);
            if (line.startsWith("#") || user.length < 6) {
                continue;
            }
            if (password == null ? user[2].equals(key) : user[0].equals(key) && user[1].equals(password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user line whose provider tokens list the entry ("Provider:token").
     */
    static String[] listed(List<String> lines, String entry) {
        for (String line : lines) {
            String[] user = line.split(",", -1);
            if (!line.startsWith("#") && user.length > 6 && Arrays.asList(user[6].split(" ")).contains(entry)) {
                return user;
            }
        }
        return null;
    }

    /**
     * {"name": JWT} for the user, or null without a user.
     */
    static String token(String name, String[] user, int type, String loginType) {
        if (user == null) {
            return null;
        }
        String payload = String.format("{\"type\":%d,\"personId\":\"%s\",\"firstName\":\"%s\",\"lastName\":\"%s\",\"userId\":%s,"
                + "\"loginType\":\"%s\",\"jti\":\"%s\"}", type, user[2], user[3], user[4], user[5], loginType, UUID.randomUUID());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return "{\"" + name + "\":\"" + encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".\"}";
    }

    /**
     * The payload of a JWT, or "" when it is none.
     */
    static String claims(String jwt) {
        try {
            return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A string or number member of a flat JSON object, or null.
     */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }
}

/*
 * Request tokens, verifiers and access tokens are held only in memory maps, so they last as long
 * as this server; each verifier works once, because it is removed when exchanged.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter's server (it cannot be reached here): OAuth 1.0a request token, an
 * authorisation page that approves at once and redirects to the callback with a verifier, access
 * token, and the status update with media, which answers the posted status. Signatures are not
 * checked. twitter4j is pointed at it through its own system properties (see properties()).
 */
public class TwitterApi extends StubServer {
    private static final Pattern OAUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    private final List<String> statuses = new ArrayList<String>();
    private int lastId = 0;

    public TwitterApi() throws IOException {
        server.createContext("/oauth/request_token", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String token = "request" + nextId();
                callbacks.put(token, String.valueOf(oauthWithBody(exchange).get("oauth_callback")));
                // The token secret is just "secret" plus the token, unlike Twitter, which issues
                // random secrets.
                answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret" + token + "&oauth_callback_confirmed=true");
            }
        });
        server.createContext("/oauth/authorize", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String token = form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
                String callback = (token != null) ? callbacks.get(token) : null;
                if (callback == null) {
                    answer(exchange, 401, "text/plain", "unknown request token");
                    return;
                }
                String verifier = "verifier" + nextId();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                answer(exchange, 302, "text/plain", "");
            }
        });
        server.createContext("/oauth/access_token", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> oauth = oauthWithBody(exchange);
                String verifier = verifiers.remove(String.valueOf(oauth.get("oauth_token")));
                if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                    answer(exchange, 401, "text/plain", "invalid verifier");
                    return;
                }
                String token = "access" + nextId();
                accessTokens.put(token, "secret" + token);
                // Every access token belongs to the same user, id 1 named tester, unlike Twitter,
                // which answers for the user who approved.
                answer(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret" + token + "&user_id=1&screen_name=tester");
            }
        });
        server.createContext("/1.1/statuses/update_with_media.json", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (!accessTokens.containsKey(String.valueOf(oauth(exchange).get("oauth_token")))) {
                    answer(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                    return;
                }
                Map<String, String> parts = multipart(exchange);
                String status = parts.get("status");
                if (status == null || !parts.containsKey("media[]")) {
                    answer(exchange, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"status and media[] required\"}]}");
                    return;
                }
                synchronized (statuses) {
                    statuses.add(status);
                }
                String text = status.replace("\\", "\\\\").replace("\"", "\\\"");
                // Ids here are small counts shared with tokens and verifiers, and the answer
                // carries only id, text and user, unlike Twitter's full status object.
                answer(exchange, 200, "application/json", "{\"id\":" + nextId() + ",\"text\":\"" + text + "\",\"user\":{\"id\":1,\"screen_name\":\"tester\"}}");
            }
        });
        server.start();
    }

    /** The system properties that point twitter4j at this server. */
    public Map<String, String> properties() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("twitter4j.oauth.requestTokenURL", baseUrl() + "/oauth/request_token");
        properties.put("twitter4j.oauth.authorizationURL", baseUrl() + "/oauth/authorize");
        properties.put("twitter4j.oauth.accessTokenURL", baseUrl() + "/oauth/access_token");
        properties.put("twitter4j.restBaseURL", baseUrl() + "/1.1/");
        return properties;
    }

    /** The posted statuses, oldest first. */
    public List<String> statuses() {
        synchronized (statuses) {
            return new ArrayList<String>(statuses);
        }
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    /** The fields of the OAuth Authorization header, decoded. */
    private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = OAUTH_FIELD.matcher(header);
            while (m.find()) {
                fields.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return fields;
    }

    /** The OAuth fields of the header and of a form body, which may carry some of them. */
    private static Map<String, String> oauthWithBody(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(body(exchange), StandardCharsets.UTF_8));
        fields.putAll(oauth(exchange));
        return fields;
    }

    /** The parts of a multipart/form-data body by name, as UTF-8 text. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<String, String>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        if (at < 0) {
            return parts;
        }
        for (String part : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd > 0 && name.find() && name.start() < headerEnd) {
                String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
                parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }
}

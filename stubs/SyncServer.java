package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the shop's sync server, which can't be had here: a small working replacement of
 * the one endpoint that KccSyncWorker.submitMutation posts to, written from that caller, with the
 * JDK alone. Run it with `java stubs/SyncServer.java PORT [TOKEN]` and point the app at it with
 * -Dkcc.sync.url=http://127.0.0.1:PORT/?kcc_api=save_state.
 *
 * Each POST carries one record as a JSON object. Started with a token, the server answers 401 to a
 * request whose Authorization is not "Bearer TOKEN". A body that is not a JSON object gets 400 with
 * success false and an error. An idempotency_key it has already taken gets
 * {"idempotent_duplicate":true}; otherwise it keeps the state it was sent and answers
 * {"success":true}. It prints a line for each request.
 */
public class SyncServer implements HttpHandler {
    private final String token;
    private final Set<String> takenKeys = new HashSet<>();
    /** The shop's state as last sent. */
    private Object state;

    private SyncServer(String token) {
        this.token = token;
    }

    /** Serves on 127.0.0.1:port; a null token takes every request. */
    public static HttpServer start(int port, String token) throws IOException {
        // Replies go out at once instead of waiting on the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SyncServer(token));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Sync server on http://127.0.0.1:" + server.getAddress().getPort() + "/?kcc_api=save_state");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "{\"success\":false,\"error\":\"POST only\"}";
        } else if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "{\"success\":false,\"error\":\"unauthorized\"}";
        } else {
            Object record;
            try {
                record = new Json(body).document();
            } catch (IllegalArgumentException e) {
                record = null;
            }
            if (!(record instanceof Map)) {
                status = 400;
                reply = "{\"success\":false,\"error\":\"the body is not a JSON object\"}";
            } else {
                Object key = ((Map<?, ?>) record).get("idempotency_key");
                if (key instanceof String && !((String) key).isEmpty() && !takenKeys.add((String) key)) {
                    reply = "{\"idempotent_duplicate\":true}";
                } else {
                    state = ((Map<?, ?>) record).get("state");
                    reply = "{\"success\":true}";
                }
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + status + " " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads JSON text into maps, lists, strings, numbers, booleans and null; throws on anything else. */
    private static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            skipSpace();
            if (at != text.length()) throw new IllegalArgumentException("text after the value at " + at);
            return value;
        }

        private Object value() {
            skipSpace();
            if (at >= text.length()) throw new IllegalArgumentException("no value at " + at);
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (!consume('}')) {
                    do {
                        skipSpace();
                        if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("no key at " + at);
                        String key = string();
                        if (!consume(':')) throw new IllegalArgumentException("no ':' at " + at);
                        map.put(key, value());
                    } while (consume(','));
                    if (!consume('}')) throw new IllegalArgumentException("no '}' at " + at);
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (!consume(']')) {
                    do {
                        list.add(value());
                    } while (consume(','));
                    if (!consume(']')) throw new IllegalArgumentException("no ']' at " + at);
                }
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            try {
                return Double.valueOf(text.substring(start, at));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("no value at " + start);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            at++;
            while (at < text.length() && text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    if (at >= text.length()) break;
                    char e = text.charAt(at++);
                    if (e == 'u') {
                        if (at + 4 > text.length()) break;
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else {
                        int i = "\"\\/bfnrt".indexOf(e);
                        if (i < 0) throw new IllegalArgumentException("bad escape at " + at);
                        c = "\"\\/\b\f\n\r\t".charAt(i);
                    }
                }
                sb.append(c);
            }
            if (at >= text.length()) throw new IllegalArgumentException("unterminated string");
            at++;
            return sb.toString();
        }

        private boolean consume(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
